/*
 * Checks the main room screen: what first and returning launches show, how pausing and resuming
 * deal with time away and sounds, loss of audio focus, storage permission, activity results,
 * cleaning of the sort order, name fallbacks, the idol layout arithmetic and pasting. Several
 * tests call package-private members directly. They also set the static screen size so the layout
 * numbers are fixed and not taken from the emulated display.
 */
package com.meldatia.app.puja;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends PujaTestBase {

	@Test
	public void opensTheRoomWithTheSelectedIdol() {
		prefs().edit().putInt("IDOL", 4).commit();
		launch(true);
		ImageView idol = activity.findViewById(R.id.idol_image);
		// IDOL 4 selects the bundled drawable idol_image_04.
		assertEquals(R.drawable.idol_image_04, shadowOf(idol.getDrawable()).getCreatedFromResId());
		assertTrue(visible(R.id.demo_offer));
		assertFalse(visible(R.id.list_panel));
		assertEquals(1, prefs().getInt("RUN_COUNT", 0));

		// The first activity is destroyed before the second launch, so only one is alive and
		// RUN_COUNT counts both.
		controller.pause().stop().destroy();
		launch(false);
		assertTrue("returning users land on the idol grid", visible(R.id.list_panel));
		assertFalse(visible(R.id.demo_offer));
		assertEquals(2, prefs().getInt("RUN_COUNT", 0));
	}

	@Test
	public void comingBackAfterHalfAnHourStartsOnTheGridAndLeavingStopsTheSounds() {
		launch(true);
		click(R.id.icon_bell);
		controller.pause();
		// Pausing releases the bell player and sets the field back to null.
		assertNull("leaving stops the bell", activity.bellPlayer);

		// 29 minutes away keeps the screen as it was, and 31 minutes sends the user to the grid
		// and removes the key, so the limit lies between the two.
		prefs().edit().putLong("USER_LEFT_TIME", System.currentTimeMillis() - 29 * 60000L).commit();
		controller.resume();
		assertFalse(visible(R.id.list_panel));

		controller.pause();
		prefs().edit().putLong("USER_LEFT_TIME", System.currentTimeMillis() - 31 * 60000L).commit();
		controller.resume();
		assertTrue(visible(R.id.list_panel));
		assertFalse(prefs().contains("USER_LEFT_TIME"));
	}

	@Test
	public void losingAudioFocusStopsBellConchAndMusic() {
		launch(true);
		click(R.id.icon_bell);
		click(R.id.icon_conch);
		click(R.id.icon_music);
		MediaPlayer music = ReflectionHelpers.getField(activity, "bgmPlayer");
		assertTrue(music.isPlaying());

		AudioManager audio = activity.getSystemService(AudioManager.class);
		// Robolectric keeps the last audio focus request, and calling its listener with a
		// transient loss stops all three sounds.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertNull(activity.bellPlayer);
		assertNull(activity.conchPlayer);
		assertFalse(music.isPlaying());
	}

	@Test
	public void aSavedIdolPictureWaitingForStorageAccessLoadsOnceGranted() throws Exception {
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PUJA/IMAGE_0.jpg");
		prefs().edit().putString("IMAGE_0", saved.getPath()).commit();
		// The stored picture needs storage access, so with the permission denied the launch asks
		// for it instead of loading.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
		launch(true);
		assertEquals(READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		saved.getParentFile().mkdirs();
		// The file is only put in place now, so what loads after the grant is this 60 × 80
		// picture.
		picture("x.jpg", 60, 80).renameTo(saved);
		shadowOf(activity).grantPermissions(READ_EXTERNAL_STORAGE);
		// Request code 100 and a result of 0, the value of PERMISSION_GRANTED, make the activity
		// load the waiting picture.
		activity.onRequestPermissionsResult(100, new String[] { READ_EXTERNAL_STORAGE }, new int[] { 0 });
		assertEquals(60, activity.bitmapWidth);
		assertEquals(80, activity.bitmapHeight);
	}

	@Test
	public void olderPickResultsGoOn() throws Exception {
		launch(true);
		File song = picture("song.jpg", 10, 10);
		// Code 600 with RESULT_OK copies the picked file, whatever its content, and stores the
		// copy's path in BGM_0.
		activity.onActivityResult(600, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
		assertTrue(new File(prefs().getString("BGM_0", "")).exists());

		// A cancelled pick with null data under code 500 has to be ignored. The OK one that
		// follows later shows a dialog, so waitFor lets work from other threads arrive.
		activity.onActivityResult(500, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(500, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("p.jpg", 100, 100))));
		waitFor(() -> dialog() != null && dialog().isShowing());
	}

	@Test
	public void sortOrderIsCleanedAndNamesFallBackOnBlanks() {
		launch(true);
		// "x", the second "3" and "40", which is out of range, are dropped. The missing idols
		// follow in ascending order, giving 3,0,1,2,4,… with 36 entries, and the cleaned list is
		// written back.
		prefs().edit().putString("SORTED_LIST", "3,x,3,40").commit();
		activity.loadSortOrder();
		assertEquals("3", activity.sortedIdols.get(0));
		assertEquals(36, activity.sortedIdols.size());
		assertEquals("0", activity.sortedIdols.get(1));
		assertTrue(prefs().getString("SORTED_LIST", "").startsWith("3,0,1,2,4,"));

		// A name of only spaces and an empty description fall back to the built-in texts, while a
		// non-blank name is returned as stored.
		prefs().edit().putString("NAME_2", "  ").putString("DESC_2", "").putString("NAME_3", "Lakshmi Devi").commit();
		assertEquals("Vishnu", activity.getIdolName(2));
		assertEquals(PujaActivity.idolDescriptions[2], activity.getDescription(2));
		assertEquals("Lakshmi Devi", activity.getIdolName(3));
	}

	@Test
	public void idolIsFittedBelowTheTopBar() {
		launch(true);
		Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		// 400 × 200 into 180 × 180 is limited by width, giving 180 × 90. Into 180 × 45 it is
		// limited by height, giving 90 × 45.
		assertArrayEquals(new int[] { 180, 90 }, activity.computeFitSize(wide, 180, 180));
		assertArrayEquals(new int[] { 90, 45 }, activity.computeFitSize(wide, 180, 45));

		// Fixing the screen size and bottom offset makes the layout results exact. The stage comes
		// out 135 px taller than the idol.
		PujaActivity.screenWidth = 1080;
		PujaActivity.screenHeight = 1800;
		activity.bottomOffset = 101;
		activity.layoutIdolFrame(0);
		assertEquals(1080, activity.imageWidth);
		activity.layoutIdolFrame(56);
		assertEquals(968, activity.imageHeight);
		activity.bitmapHeight = 2;
		activity.layoutIdolFrame(0);
		assertEquals(613, activity.imageWidth);
		assertEquals(1227, activity.imageHeight);
		assertEquals(1227 + 135, activity.findViewById(R.id.stage).getLayoutParams().height);
	}

	@Test
	public void pasteGoesInAtTheCursor() {
		launch(true);
		EditText text = new EditText(activity);
		text.setText("abc");
		text.setSelection(1);
		// "XY" goes in at cursor 1, and the cursor ends after it at 3.
		activity.insertTextAtCursor(text, "XY");
		assertEquals("aXYbc", text.getText().toString());
		assertEquals(3, text.getSelectionStart());
	}
}
