/*
 * Follows the own-music path: a long press on the music icon opens a chooser, whose first item
 * asks for audio through ACTION_GET_CONTENT. The returned content URI is then copied into the
 * app's storage. The test answers with a three-byte file served through the app's FileProvider and
 * checks the copy under BGM_0, the saved message and that music keeps playing. Neutral in the
 * music dialog clears the choice to an empty string.
 */
package com.meldatia.app.puja;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class OwnMusicTest extends PujaTestBase {

	@Test
	public void ownMusicForAnIdolIsCopiedAndPlayedAndResetToTheDefault() throws Exception {
		launch(true);
		// Music is started first, so the test can see that it keeps playing across the change.
		click(R.id.icon_music);
		activity.findViewById(R.id.icon_music).performLongClick();
		((GridView)shadowOf(dialog()).getView()).performItemClick(null, 0, 0);
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("audio/*", pick.intent.getType());

		File song = new File(activity.getFilesDir(), "TEMP/song.mp3");
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), new byte[] { 1, 2, 3 });
		Uri uri = FileProvider.getUriForFile(activity, "com.meldatia.app.puja.fileprovider", song);
		// Delivers the result to the activity as the answer to the pick it started.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		File copy = new File(prefs().getString("BGM_0", ""));
		// The copy is named after idol 0, and its length of 3 shows all the bytes came across.
		assertEquals("0.mp3", copy.getName());
		assertEquals(3, copy.length());
		waitFor(() -> shows("Music saved for this idol"));
		MediaPlayer music = ReflectionHelpers.getField(activity, "bgmPlayer");
		assertTrue("still playing, now the own music", music.isPlaying());

		activity.showBgmDialog();
		press(BUTTON_NEUTRAL);
		// The default "x" tells a key that was removed apart from one set to an empty string.
		assertEquals("", prefs().getString("BGM_0", "x"));
	}
}
