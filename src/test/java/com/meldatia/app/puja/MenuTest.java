/*
 * Walks the twelve-item "more" menu and the dialogs and panels it opens, checking titles, visible
 * panels and the intents the activity starts. item reopens the menu on each call and idles the
 * looper, so work posted by the click has run before the check. started takes the next started
 * intent off Robolectric's queue, so each call uses one up. On a fresh launch idol 0 is Ganesha,
 * whose name the dialog titles include.
 */
package com.meldatia.app.puja;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

public class MenuTest extends PujaTestBase {

	GridView openMenu() {
		click(R.id.icon_more);
		assertTrue(visible(R.id.menu_panel));
		return activity.findViewById(R.id.menu_grid);
	}

	void item(int position) {
		// The click passes a null view, and the position doubles as the item id.
		openMenu().performItemClick(null, position, position);
		idle();
	}

	String dialogTitle() {
		return shadowOf(dialog()).getTitle().toString();
	}

	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theMoreMenuOpensEachOfItsItems() {
		launch(true);
		assertEquals(12, openMenu().getAdapter().getCount());
		item(0);
		assertTrue(visible(R.id.list_panel));
		activity.closeList(null);
		item(2);
		assertTrue(visible(R.id.info_panel));
		item(3);
		assertEquals("Change picture Ganesha", dialogTitle());
		item(4);
		assertEquals("Change music : Ganesha", dialogTitle());
		item(5);
		assertEquals("Rename : Ganesha", dialogTitle());
		item(6);
		assertEquals("Edit description : Ganesha", dialogTitle());
		item(7);
		assertTrue(visible(R.id.help_panel));
		item(8);
		assertEquals(Intent.ACTION_CHOOSER, started().getAction());
		item(9);
		// Item 9 asks first, and positive then opens the more-apps URL from the string resources.
		press(BUTTON_POSITIVE);
		assertEquals(Uri.parse(activity.getString(R.string.more_apps_url)), started().getData());
		item(10);
		// Without Pro, item 10 ends in this message, which may come later from another thread, so
		// the test waits for it.
		waitFor(() -> shows("Something went wrong. Please try again."));
		item(11);
		assertFalse(visible(R.id.menu_panel));
		// Item 11 closes the menu, and onCreateOptionsMenu(null) opens the panel again and returns
		// true.
		assertTrue(activity.onCreateOptionsMenu(null));
		assertTrue(visible(R.id.menu_panel));
	}

	@Test
	public void proUsersGetTheWebLinkInPlaceOfTheProItem() {
		ownPro();
		launch(true);
		item(10);
		// With Pro owned, item 10 opens the web page instead.
		assertEquals(Uri.parse("https://puja.example/"), started().getData());
	}

	@Test
	public void renamesAndDescribesAnIdolResetsEitherAndShowsItsInfo() {
		launch(true);
		activity.showNameDialog();
		// The reset button stays hidden until a name has been changed.
		assertEquals("no reset before a change", View.GONE, dialog().getButton(BUTTON_NEUTRAL).getVisibility());
		((EditText)shadowOf(dialog()).getView()).setText("  ");
		// A name of only spaces is refused and nothing is stored.
		press(BUTTON_POSITIVE);
		assertFalse("a blank name is not stored", prefs().contains("NAME_0"));
		activity.showNameDialog();
		((EditText)shadowOf(dialog()).getView()).setText(" Vinayaka ");
		press(BUTTON_POSITIVE);
		// The name is stored trimmed of its surrounding spaces.
		assertEquals("Vinayaka", activity.getIdolName(0));

		activity.showDescriptionDialog();
		((EditText)shadowOf(dialog()).getView()).setText("Lord of beginnings");
		press(BUTTON_POSITIVE);
		activity.showInfo();
		String info = ((TextView)activity.findViewById(R.id.info_text)).getText().toString();
		// The info text is the name, a blank line, the description and a final newline.
		assertEquals("Vinayaka\n\nLord of beginnings\n", info);

		activity.showNameDialog();
		// Neutral resets the name, and in the next dialog the description, to the built-in texts.
		press(BUTTON_NEUTRAL);
		activity.showDescriptionDialog();
		press(BUTTON_NEUTRAL);
		assertEquals("Ganesha", activity.getIdolName(0));
		assertEquals(PujaActivity.idolDescriptions[0], activity.getDescription(0));
	}

	@Test
	public void helpShowsItsPicturesAndClosesOrStartsTheDemo() {
		launch(true);
		click(R.id.icon_help);
		assertTrue(visible(R.id.help_panel));
		Spanned help = (Spanned)((TextView)activity.findViewById(R.id.help_text)).getText();
		// The help text carries its pictures as more than ten ImageSpans.
		assertTrue(help.getSpans(0, help.length(), ImageSpan.class).length > 10);
		activity.closeHelp(null);
		assertFalse(visible(R.id.help_panel));
		click(R.id.icon_help);
		// Starting the demo closes help and sets demoMode.
		click(R.id.help_demo);
		assertFalse(visible(R.id.help_panel));
		assertTrue(activity.demoMode);
	}

	@Test
	public void sharesTheAppWithItsPicture() throws Exception {
		launch(true);
		activity.shareApp();
		// shareApp starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT.
		Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
		Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.meldatia.app.puja.fileprovider", picture.getAuthority());
		// The picture goes out through the app's FileProvider authority, and the content URI must
		// open for reading.
		assertNotNull(activity.getContentResolver().openInputStream(picture));
	}
}
