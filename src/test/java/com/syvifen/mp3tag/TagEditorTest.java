/*
 * Drives TagEditor, opened from the browser, over MP3 files built for each test. It covers which
 * tag fills the fields, saving into a new ID3v2.3 tag, and failed and empty saves. It also covers
 * moving between files with prompts for unsaved edits, the charset wizard, and the result and
 * rescan request sent on leaving. Saves end in a toast, so each one is wrapped in waitToast.
 * Results and broadcasts are read from Robolectric's shadows once the editor is finished or
 * stopped.
 */
package com.syvifen.mp3tag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class TagEditorTest extends AppTestBase {
	@Test
	public void showsTheId3v2TagThenTheId3v1TagThenBlanks() throws Exception {
		ID3v2 tag = v2("Title A", "Artist A", "Album A");
		tag.setTrack("3");
		// Genre 17 is expected to show as Rock, and 8 below as Jazz.
		tag.setGenre(17);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7×5 PNG cover, so a shown bitmap 7 wide proves it came from the tag.
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		tag.setAlbumImage(png.toByteArray(), "image/png");
		mp3(new File(root, "a.mp3"), null, tag);
		ID3v1Tag v1 = new ID3v1Tag();
		v1.setTitle("Title B");
		v1.setArtist("Artist B");
		v1.setAlbum("Album B");
		v1.setTrack("4");
		v1.setGenre(8);
		mp3(new File(root, "b.mp3"), v1, null);
		mp3(new File(root, "c.mp3"), null, null);

		TagEditor editor = editor(browser(), "a.mp3");
		assertFields(editor, "a.mp3", "Title A", "Artist A", "Album A", "3", "Rock");
		ImageView art = editor.findViewById(R.id.imageview_albumart);
		assertEquals(7, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
		// Next moves through the folder's files in list order.
		editor.findViewById(R.id.button_next).performClick();
		assertFields(editor, "b.mp3", "Title B", "Artist B", "Album B", "4", "Jazz");
		editor.findViewById(R.id.button_next).performClick();
		// A file with no tags gives empty fields, the last entry of the genre list and the
		// placeholder cover.
		assertFields(editor, "c.mp3", "", "", "", "", ID3v1Genres.GENRES[ID3v1Genres.GENRES.length - 1]);
		assertEquals(R.drawable.albumart_mp_unknown, shadowOf(art.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void saveWritesTheFieldsAndGenreIntoANewId3v23Tag() throws Exception {
		File file = mp3(new File(root, "a.mp3"), null, null);
		TagEditor editor = editor(browser(), "a.mp3");
		edit(editor, "Title", "Artist", "Album", "5");
		Spinner genre = editor.findViewById(R.id.spinnner_genre);
		// The genre is chosen by its place in the editor's own list, not by an ID3 genre number.
		genre.setSelection(Arrays.asList(editor.myID3v1Genres).indexOf("Blues"));

		waitToast(() -> editor.findViewById(R.id.button_save).performClick());

		assertEquals(editor.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		ID3v2 saved = read(file).getId3v2Tag();
		// The tag written is version 2.3 although the file had none, and Blues is stored as genre
		// 0.
		assertEquals("3.0", saved.getVersion());
		assertEquals(Arrays.asList("Title", "Artist", "Album", "5", 0),
				Arrays.asList(saved.getTitle(), saved.getArtist(), saved.getAlbum(), saved.getTrack(), saved.getGenre()));
		// Only a.mp3 remains, so saving leaves no extra file beside it.
		assertEquals(Arrays.asList("a.mp3"), Arrays.asList(root.list()));
	}

	@Test
	public void saveThatFailsSaysSo() throws Exception {
		File broken = new File(root, "b.mp3");
		// Three bytes are not a readable MP3, so the save fails.
		Files.write(broken.toPath(), new byte[] {1, 2, 3});
		TagEditor editor = editor(browser(), "b.mp3");
		edit(editor, "Title", "", "", "");

		waitToast(() -> editor.findViewById(R.id.button_save).performClick());

		assertEquals(editor.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		// The failed save leaves the file exactly as it was, byte for byte.
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(broken.toPath()));
	}

	@Test
	public void saveWithNothingChangedWritesNothing() throws Exception {
		File file = mp3(new File(root, "a.mp3"), null, v2("Title", "Artist", "Album"));
		byte[] before = Files.readAllBytes(file.toPath());
		TagEditor editor = editor(browser(), "a.mp3");

		// Save still ends in a toast when nothing has changed.
		waitToast(() -> editor.findViewById(R.id.button_save).performClick());
		editor.findViewById(R.id.button_cancel).performClick();
		// Pause and stop are run so that a broadcast sent during these lifecycle steps would be
		// caught below.
		editorController.pause().stop();

		assertArrayEquals(before, Files.readAllBytes(file.toPath()));
		// The default of true makes a missing extra fail too, so res must be present and false.
		assertFalse(shadowOf(editor).getResultIntent().getBooleanExtra("res", true));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void previousAndNextAskToSaveChangesBeforeMoving() throws Exception {
		mp3(new File(root, "a.mp3"), null, v2("A", "", ""));
		File b = mp3(new File(root, "b.mp3"), null, v2("B", "", ""));
		File c = mp3(new File(root, "c.mp3"), null, v2("C", "", ""));
		TagEditor editor = editor(browser(), "b.mp3");

		edit(editor, "B2", "", "", "");
		editor.findViewById(R.id.button_next).performClick();
		// Moving with unsaved edits opens a dialog with the changes message.
		assertEquals(editor.getString(R.string.changes), shadowOf(latestDialog()).getMessage().toString());
		// The negative button drops the edit: the editor moves on and b.mp3 keeps the title B.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling lets work queued by the click run before the fields are read.
		ShadowLooper.idleMainLooper();
		assertEquals("C", text(editor, R.id.edittext_title));
		assertEquals("B", read(b).getId3v2Tag().getTitle());

		edit(editor, "C2", "", "", "");
		editor.findViewById(R.id.button_prev).performClick();
		// The positive button saves c.mp3 first, ending in a toast, then moves back to b.mp3.
		waitToast(() -> latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		assertEquals("C2", read(c).getId3v2Tag().getTitle());
		assertEquals("b.mp3", text(editor, R.id.textview_file));
		assertEquals("B", text(editor, R.id.edittext_title));
	}

	@Test
	public void previousAndNextStopAtTheEnds() throws Exception {
		mp3(new File(root, "a.mp3"), null, v2("A", "", ""));
		mp3(new File(root, "b.mp3"), null, v2("B", "", ""));
		TagEditor editor = editor(browser(), "a.mp3");
		String noMore = editor.getString(R.string.no_more_mp3);

		// At the first file, Previous only shows the no-more toast and stays put.
		editor.findViewById(R.id.button_prev).performClick();
		assertEquals(noMore, ShadowToast.getTextOfLatestToast());
		assertEquals("A", text(editor, R.id.edittext_title));
		editor.findViewById(R.id.button_next).performClick();
		assertEquals("B", text(editor, R.id.edittext_title));
		// Clears the earlier no-more toast so the next check sees a new one.
		ShadowToast.reset();
		editor.findViewById(R.id.button_next).performClick();
		assertEquals(noMore, ShadowToast.getTextOfLatestToast());
		assertEquals("B", text(editor, R.id.edittext_title));
	}

	@Test
	public void charsetWizardRedecodesTheLoadedText() throws Exception {
		// Each value is stored as its GBK bytes read one per character as ISO-8859-1, the form
		// that mis-decoded text takes.
		mp3(new File(root, "a.mp3"), null, v2(garbled("中文", "GBK"), garbled("歌手", "GBK"), garbled("专辑", "GBK")));
		TagEditor editor = editor(browser(), "a.mp3");
		// The focus is on artist, so the wizard's choices are built from the artist text.
		editor.findViewById(R.id.edittext_artist).requestFocus();

		editor.findViewById(R.id.button_globe).performClick();
		AlertDialog wizard = latestDialog();
		// Five charsets are offered. Entry 0 reads the bytes as GBK and gives back the artist;
		// entry 1 reads them as BIG5.
		assertEquals(5, wizard.getListView().getCount());
		assertEquals(Arrays.asList("歌手", new String(garbled("歌手", "GBK").getBytes("ISO-8859-1"), "BIG5")),
				Arrays.asList(wizard.getListView().getItemAtPosition(0), wizard.getListView().getItemAtPosition(1)));
		// Choosing an entry re-decodes all three fields, not only the focused one.
		shadowOf(wizard).clickOnItem(0);

		assertEquals(Arrays.asList("中文", "歌手", "专辑"), Arrays.asList(text(editor, R.id.edittext_title),
				text(editor, R.id.edittext_artist), text(editor, R.id.edittext_album)));
	}

	@Test
	public void leavingReturnsWhetherItSavedAndAskForAMediaRescan() throws Exception {
		mp3(new File(root, "a.mp3"), null, v2("Title", "Artist", "Album"));
		TagEditor editor = editor(browser(), "a.mp3");
		edit(editor, "New", "Artist", "Album", "");
		waitToast(() -> editor.findViewById(R.id.button_save).performClick());

		back(editor);
		assertTrue(editor.isFinishing());
		// After a save, leaving reports RESULT_OK with res set to true.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("res", false));
		editorController.pause().stop();
		// The rescan broadcast targets a file URI of the folder holding the file, not the file
		// itself.
		Intent rescan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, rescan.getAction());
		assertEquals("file://" + root.getPath(), rescan.getDataString());
	}

	static String garbled(String text, String charset) throws Exception {
		// ISO-8859-1 maps every byte to exactly one character, so getBytes("ISO-8859-1") recovers
		// the original bytes.
		return new String(text.getBytes(charset), "ISO-8859-1");
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void edit(Activity editor, String title, String artist, String album, String track) {
		((EditText) editor.findViewById(R.id.edittext_title)).setText(title);
		((EditText) editor.findViewById(R.id.edittext_artist)).setText(artist);
		((EditText) editor.findViewById(R.id.edittext_album)).setText(album);
		((EditText) editor.findViewById(R.id.edittext_track)).setText(track);
	}

	static void assertFields(Activity editor, String file, String title, String artist, String album, String track,
			String genre) {
		// Comparing two lists reports all six values at once when any of them differs.
		assertEquals(Arrays.asList(file, title, artist, album, track, genre), Arrays.asList(
				text(editor, R.id.textview_file), text(editor, R.id.edittext_title), text(editor, R.id.edittext_artist),
				text(editor, R.id.edittext_album), text(editor, R.id.edittext_track),
				((Spinner) editor.findViewById(R.id.spinnner_genre)).getSelectedItem().toString()));
	}
}
