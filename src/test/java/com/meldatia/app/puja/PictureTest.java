/*
 * Tests changing the idol's picture: a long press opens a chooser, a gallery or camera intent
 * brings a picture back, and a crop dialog rotates, crops and saves it. The saved picture and its
 * icon are stored as paths in IMAGE_0 and ICON_0. The helpers wait for the crop dialog as a new
 * dialog that replaces the chooser, because the picture is loaded and the dialog shown after work
 * that waitFor has to let arrive. IS_FULL_CROP remembers whether the whole picture was kept, and
 * it decides where the next crop starts.
 */
package com.meldatia.app.puja;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import com.meldatia.lib.panacrop.CropImageView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class PictureTest extends PujaTestBase {

	/** Opens the image chooser with a long press on the idol and picks the item at position. */
	IntentForResult choose(int position, int expectedItems) {
		// The long press is called directly with a null event, and it opens the chooser.
		activity.new IdolGestureListener().onLongPress(null);
		GridView choices = (GridView)shadowOf(dialog()).getView();
		// The chooser has two items, or three when the device reports a camera.
		assertEquals(expectedItems, choices.getAdapter().getCount());
		choices.performItemClick(null, position, position);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	AlertDialog cropDialog(Intent pick, Intent result) {
		AlertDialog chooser = dialog();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
		// The crop dialog is recognised as a showing dialog that isn't the chooser.
		waitFor(() -> dialog() != chooser && dialog().isShowing());
		return dialog();
	}

	Bitmap idolBitmap() {
		return ((BitmapDrawable)((ImageView)activity.findViewById(R.id.idol_image)).getDrawable()).getBitmap();
	}

	@Test
	public void aGalleryPictureIsRotatedCroppedSavedShownAndReset() throws Exception {
		launch(true);
		IntentForResult pick = choose(0, 2);
		AlertDialog crop = cropDialog(pick.intent, new Intent().setData(Uri.fromFile(picture("p.jpg", 300, 200))));
		CropImageView view = crop.findViewById(R.id.crop_view);
		crop.findViewById(R.id.crop_rotate_right).performClick();
		// Rotating right turns the 300 × 200 picture into 200 × 300.
		assertEquals(new Rect(0, 0, 200, 300), view.getWholeImageRect());
		crop.findViewById(R.id.crop_ok).performClick();
		idle();

		assertFalse(crop.isShowing());
		// Cropping only part of the picture stores IS_FULL_CROP as false.
		assertFalse(prefs().getBoolean("IS_FULL_CROP", true));
		assertEquals(160, idolBitmap().getWidth());
		assertEquals(240, idolBitmap().getHeight());
		String icon = prefs().getString("ICON_0", "");
		assertTrue(new File(prefs().getString("IMAGE_0", "")).exists() && new File(icon).exists());
		assertTrue(icon.contains("/PUJA/"));
		assertEquals("the idol grid shows the saved icon", icon, activity.getIconPaths()[0]);
		assertNotSame(null, activity.loadIconDrawable());

		activity.new IdolGestureListener().onLongPress(null);
		// Neutral in the chooser deletes the saved files and the key, and the built-in
		// idol_image_00 comes back.
		press(BUTTON_NEUTRAL);
		assertFalse(new File(icon).exists() || prefs().contains("IMAGE_0"));
		assertEquals(R.drawable.idol_image_00,
				shadowOf(((ImageView)activity.findViewById(R.id.idol_image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aCameraPhotoCroppedWholeIsFittedInsideTheStageAndRemembered() throws Exception {
		// With a camera feature reported, the chooser gains a third item, and position 1 takes a
		// photo.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		launch(true);
		IntentForResult capture = choose(1, 3);
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.meldatia.app.puja.fileprovider", output.getAuthority());
		// The camera writes into the EXTRA_OUTPUT URI of the app's FileProvider, so the test
		// writes a 2000 × 1000 JPEG there. The result then comes back with null data.
		try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
			out.write(Files.readAllBytes(picture("big.jpg", 2000, 1000).toPath()));
		}
		AlertDialog crop = cropDialog(capture.intent, null);
		CropImageView view = crop.findViewById(R.id.crop_view);
		view.setCropRect(view.getWholeImageRect());
		crop.findViewById(R.id.crop_ok).performClick();
		idle();
		assertTrue(prefs().getBoolean("IS_FULL_CROP", false));
		// A whole-picture crop is fitted into the screen width by the screen height minus 7/16 of
		// the width. At 1080 px wide that takes off 472 (1080 × 7 / 16 = 472.5, cut down). The 2:1
		// picture gives a width of min(maxWidth, 2 × maxHeight) and half that as height.
		int maxWidth = PujaActivity.screenWidth, maxHeight = PujaActivity.screenHeight - maxWidth * 7 / 16;
		assertEquals(Math.min(maxWidth, maxHeight * 2), idolBitmap().getWidth());
		assertEquals(idolBitmap().getWidth() / 2, idolBitmap().getHeight());

		Bitmap saved = idolBitmap();
		crop = cropDialog(choose(0, 3).intent, new Intent().setData(Uri.fromFile(picture("p.jpg", 300, 200))));
		view = crop.findViewById(R.id.crop_view);
		// Because the last crop kept the whole picture, the next dialog starts with it all
		// selected.
		assertEquals("starts on the whole picture", view.getWholeImageRect(), view.getCropRect());
		crop.findViewById(R.id.crop_reset).performClick();
		// Reset insets the crop by a tenth on each side: on 300 × 200 that is 30 and 20 px.
		assertEquals(new Rect(30, 20, 270, 180), view.getCropRect());
		crop.findViewById(R.id.dialog_close).performClick();
		assertFalse(crop.isShowing());
		// Closing the dialog without OK keeps the same bitmap object on the idol.
		assertEquals("cancel keeps the picture", saved, idolBitmap());
	}
}
