/*
 * Shared base for the app's Robolectric tests. Each test gets a fresh temporary folder set as
 * external storage, builds MP3 files into it with mp3agic, launches the browser from the
 * manifest's launch intent, and opens the editor through the intent the browser starts. Scanning
 * and saving finish asynchronously, so the helpers poll the main looper until the progress view
 * hides or a new toast appears. The row helpers read the list through its adapter, so they see
 * what each row's views would show.
 */
package com.syvifen.mp3tag;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as its manifest joins it, on external storage in a folder of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * A new empty folder for every test, so files from one test never reach another; JUnit deletes
	 * it afterwards.
	 */
	@Rule
	public TemporaryFolder storage = new TemporaryFolder();
	File root;
	Application app;
	/**
	 * Set by editor() so a test can later drive the editor's lifecycle, such as pause and stop.
	 */
	ActivityController<TagEditor> editorController;

	/**
	 * Runs after the rule has created the folder, so getRoot() is valid here.
	 */
	@Before
	public void useStorage() {
		root = storage.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		app = RuntimeEnvironment.getApplication();
	}

	/** Writes ten silent MPEG-1 layer III frames with the tags given (null for none). */
	static File mp3(File file, ID3v1 v1, ID3v2 v2) throws Exception {
		// Each frame is 417 bytes. Only its first four bytes are set, to the same header in every
		// frame, and the rest stay zero. For 10 frames the buffer is 4170 bytes, with headers at
		// 0, 417, ..., 3753.
		byte[] frames = new byte[417 * 10];
		for (int i = 0; i < frames.length; i += 417) {
			frames[i] = (byte) 0xFF;
			frames[i + 1] = (byte) 0xFB;
			frames[i + 2] = (byte) 0x90;
			frames[i + 3] = 0x64;
		}
		// The untagged frames go to a separate .raw file because mp3agic saves to a new path and
		// refuses the one it read from; the .raw file is deleted once the tagged copy is written.
		File raw = new File(file.getPath() + ".raw");
		Files.write(raw.toPath(), frames);
		Mp3File mp3 = new Mp3File(raw.getPath(), true);
		if (v1 != null) mp3.setId3v1Tag(v1);
		if (v2 != null) mp3.setId3v2Tag(v2);
		mp3.save(file.getPath());
		raw.delete();
		return file;
	}

	/**
	 * Holds only title, artist and album; tests add other fields themselves.
	 */
	static ID3v2 v2(String title, String artist, String album) {
		ID3v2 tag = new ID3v24Tag();
		tag.setTitle(title);
		tag.setArtist(artist);
		tag.setAlbum(album);
		return tag;
	}

	/**
	 * Rereads the file from disk, so a test checks what was saved rather than what the editor
	 * holds.
	 */
	static Mp3File read(File file) throws Exception {
		return new Mp3File(file.getPath(), false);
	}

	FileBrowser browser() throws Exception {
		// The launch intent comes from the manifest, so FileBrowser receives the same intent a
		// real launch would give it.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		FileBrowser browser = Robolectric.buildActivity(FileBrowser.class, start).setup().get();
		// setup() returns once the activity is resumed, but the folder scan may still be running.
		waitScan(browser);
		return browser;
	}

	/** Taps the row named and opens the editor from the intent that the browser starts. */
	TagEditor editor(FileBrowser browser, String name) {
		// The browser only starts the editor. Robolectric records that intent instead of launching
		// it, so the editor is built from the intent here.
		tap(browser, rows(browser).indexOf(name));
		Intent intent = shadowOf(browser).getNextStartedActivity();
		editorController = Robolectric.buildActivity(TagEditor.class, intent).setup();
		return editorController.get();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
		// work handed back from background threads runs. The final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void waitScan(Activity activity) throws InterruptedException {
		View progress = activity.findViewById(R.id.ll_progress);
		// The progress layout is visible while a scan runs and gone once it ends.
		waitFor(() -> progress.getVisibility() == View.GONE);
	}

	/** Runs the action and waits for the toast that a save ends with. */
	static void waitToast(Runnable action) throws InterruptedException {
		// The count is taken first so that toasts from earlier steps do not end the wait.
		int shown = ShadowToast.shownToastCount();
		action.run();
		waitFor(() -> ShadowToast.shownToastCount() > shown);
	}

	/** The file names that the list shows. */
	static List<String> rows(Activity browser) {
		List<String> rows = new ArrayList<String>();
		// The limit of -1 keeps trailing empty fields, though only the first field, the file name,
		// is used.
		for (String row : rowTexts(browser)) rows.add(row.split("\\|", -1)[0]);
		return rows;
	}

	/** Each row as "file name|title|artist|album", as its views show it. */
	static List<String> rowTexts(Activity browser) {
		ListView list = browser.findViewById(R.id.filelist);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// A null convert view makes the adapter build a fresh row, so the texts come from
			// binding item i, not from a view on screen.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.item_filename) + "|" + text(row, R.id.item_title) + "|"
					+ text(row, R.id.item_artist) + "|" + text(row, R.id.item_album));
		}
		return rows;
	}

	/** Presses the Back key. */
	static void back(Activity activity) {
		// Calls onKeyDown directly, so only the activity's own key handling runs, without window
		// dispatch.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void tap(Activity browser, int position) {
		ListView list = browser.findViewById(R.id.filelist);
		// The position is passed as both the position and the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window, so the id must be unique on screen.
	 */
	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}
}
