/*
 * Drives FileBrowser over files built in the test's storage folder. It covers what the list shows
 * and which icons rows get, moving between folders with taps and Back, and switching and keeping
 * the sort order. It also covers the About dialog, handing a file to TagEditor and rescanning once
 * it reports a save, and returning to the root on mount broadcasts. Each test launches through
 * browser(), which waits for the first scan, and calls waitScan again after anything that starts a
 * new one.
 */
package com.syvifen.mp3tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.mpatric.mp3agic.ID3v1Tag;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class FileBrowserTest extends AppTestBase {
	@Test
	public void browseListsFoldersAndMp3FilesWithTheirTags() throws Exception {
		new File(root, "Sub").mkdir();
		mp3(new File(root, "a.mp3"), null, v2("Title A", "Artist A", "Album A"));
		ID3v1Tag v1 = new ID3v1Tag();
		v1.setTitle("Title B");
		v1.setArtist("Artist B");
		v1.setAlbum("Album B");
		// b.MP3 has only an ID3v1 tag and an upper-case extension, yet its row still shows the v1
		// fields.
		mp3(new File(root, "b.MP3"), v1, null);
		mp3(new File(root, "c.mp3"), null, null);
		// short.mp3 is ten zero bytes and not valid MP3, yet it is still listed with blank tags.
		// notes.txt has the same bytes, so only its name keeps it out of the list.
		Files.write(new File(root, "short.mp3").toPath(), new byte[10]);
		Files.write(new File(root, "notes.txt").toPath(), new byte[10]);

		FileBrowser browser = browser();

		assertEquals(root.getPath(), text(browser, R.id.textview_path));
		// Folders come first under the default order, and a file without tags shows empty fields,
		// giving rows such as "c.mp3|||".
		assertEquals(Arrays.asList("Sub|||", "a.mp3|Title A|Artist A|Album A", "b.MP3|Title B|Artist B|Album B",
				"c.mp3|||", "short.mp3|||"), rowTexts(browser));
		assertEquals(R.drawable.folder, icon(browser, 0));
		assertEquals(R.drawable.songs, icon(browser, 1));
	}

	@Test
	public void navigateOpensFoldersAndGoesBack() throws Exception {
		File sub = new File(root, "Sub");
		new File(sub, "Deep").mkdirs();
		FileBrowser browser = browser();

		tap(browser, 0);
		// Checked before waiting: the tap starts a scan and shows the progress layout at once.
		assertEquals(View.VISIBLE, browser.findViewById(R.id.ll_progress).getVisibility());
		waitScan(browser);
		String backTo = browser.getString(R.string.backto);
		// Below the storage root the list opens with two rows, one back to the root path and one
		// up a level, so Deep sits at index 2.
		assertEquals(Arrays.asList(backTo + root.getPath(), backTo + "../", "Deep"), rows(browser));
		assertEquals(R.drawable.sdcard, icon(browser, 0));
		assertEquals(R.drawable.back, icon(browser, 1));

		tap(browser, 2);
		waitScan(browser);
		assertEquals(new File(sub, "Deep").getPath(), text(browser, R.id.textview_path));
		// In a subfolder, Back climbs one level instead of leaving.
		back(browser);
		waitScan(browser);
		assertEquals(sub.getPath(), text(browser, R.id.textview_path));
		// Row 0 jumps straight to the storage root.
		tap(browser, 0);
		waitScan(browser);
		assertEquals(root.getPath(), text(browser, R.id.textview_path));
		assertFalse(browser.isFinishing());
		// At the root, Back finishes the activity.
		back(browser);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void sortIsOfferedSwitchedAndKeptForTheNextLaunch() throws Exception {
		new File(root, "Zed").mkdir();
		mp3(new File(root, "a.mp3"), null, null);
		FileBrowser browser = browser();
		// Folders-first is the default, and the menu offers only the other order.
		assertEquals(Arrays.asList("Zed", "a.mp3"), rows(browser));
		Menu menu = menu(browser);
		assertTrue(menu.findItem(R.id.menu_sort_by_file).isVisible());
		assertFalse(menu.findItem(R.id.menu_sort_by_folder).isVisible());

		browser.onOptionsItemSelected(menu.findItem(R.id.menu_sort_by_file));
		assertEquals(Arrays.asList("a.mp3", "Zed"), rows(browser));
		menu = menu(browser);
		assertFalse(menu.findItem(R.id.menu_sort_by_file).isVisible());
		assertTrue(menu.findItem(R.id.menu_sort_by_folder).isVisible());
		// A browser launched afresh keeps file-first order, so the choice outlives the activity
		// that made it.
		assertEquals(Arrays.asList("a.mp3", "Zed"), rows(browser()));

		// In file-first order row 1 is Zed, so this opens that folder. Right after the tap, before
		// Zed's scan finishes, neither sort item is shown.
		tap(browser, 1);
		menu = menu(browser);
		assertFalse(menu.findItem(R.id.menu_sort_by_file).isVisible());
		assertFalse(menu.findItem(R.id.menu_sort_by_folder).isVisible());
		waitScan(browser);
		browser.onOptionsItemSelected(menu(browser).findItem(R.id.menu_sort_by_folder));
		// Switching back to folders-first is kept for a new launch in the same way.
		assertEquals(Arrays.asList("Zed", "a.mp3"), rows(browser()));
	}

	@Test
	public void aboutShowsTheNameAndVersionOnBothScreens() throws Exception {
		mp3(new File(root, "a.mp3"), null, null);
		FileBrowser browser = browser();
		browser.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
		assertAbout();

		TagEditor editor = editor(browser, "a.mp3");
		// The editor's menu keeps both sort items hidden.
		Menu menu = menu(editor);
		assertFalse(menu.findItem(R.id.menu_sort_by_file).isVisible());
		assertFalse(menu.findItem(R.id.menu_sort_by_folder).isVisible());
		editor.onOptionsItemSelected(menu.findItem(R.id.menu_about));
		assertAbout();
	}

	@Test
	public void editingAFileRescansTheFolderWhenTheEditorSaved() throws Exception {
		mp3(new File(root, "a.mp3"), null, v2("Old", "Artist", "Album"));
		mp3(new File(root, "b.mp3"), null, null);
		new File(root, "Sub").mkdir();
		FileBrowser browser = browser();
		// The rows are Sub, a.mp3 and b.mp3, so row 1 is a.mp3.
		tap(browser, 1);
		// The editor is started for a result, carrying the chosen path and the names of the
		// folder's MP3 files in list order, without Sub.
		Intent started = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(TagEditor.class.getName(), started.getComponent().getClassName());
		assertEquals(new File(root, "a.mp3").getPath(), started.getStringExtra("path"));
		assertEquals(Arrays.asList("a.mp3", "b.mp3"), started.getStringArrayListExtra("myfiles"));

		// editor() taps a second time and builds the editor from that new intent.
		TagEditor editor = editor(browser, "a.mp3");
		((EditText) editor.findViewById(R.id.edittext_title)).setText("New");
		waitToast(() -> editor.findViewById(R.id.button_save).performClick());
		editor.findViewById(R.id.button_cancel).performClick();
		// Robolectric does not pass results back by itself, so the editor's result is handed to
		// the browser against the first intent.
		shadowOf(browser).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitScan(browser);
		// The result makes the browser rescan, and row 1 now shows the saved title.
		assertEquals("a.mp3|New|Artist|Album", rowTexts(browser).get(1));
	}

	@Test
	public void mountingOrUnmountingRescansTheStorageRoot() throws Exception {
		new File(root, "Sub").mkdir();
		FileBrowser browser = browser();
		// Both actions must take the browser from a subfolder back to the root.
		for (String action : new String[] {Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED}) {
			tap(browser, rows(browser).indexOf("Sub"));
			waitScan(browser);
			assertEquals(new File(root, "Sub").getPath(), text(browser, R.id.textview_path));
			// The broadcast's data is a file URI of the storage root.
			app.sendBroadcast(new Intent(action, Uri.parse("file://" + root)));
			// Idling delivers the broadcast to the browser before waiting for the scan it starts.
			ShadowLooper.idleMainLooper();
			waitScan(browser);
			assertEquals(root.getPath(), text(browser, R.id.textview_path));
		}
	}

	/**
	 * Calls create and then prepare, as the framework does, so item visibility reflects the
	 * activity's current state.
	 */
	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static int icon(Activity browser, int position) {
		ListView list = browser.findViewById(R.id.filelist);
		View row = list.getAdapter().getView(position, null, list);
		// getCreatedFromResId gives the resource id the icon drawable was loaded from, so icons
		// are compared by resource.
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	void assertAbout() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected text is the app name, " v1.0.5", a line break, then the about message.
		assertEquals(app.getString(R.string.app_name) + " v1.0.5\n" + app.getString(R.string.about_msg),
				shadowOf(dialog).getMessage().toString());
	}
}
