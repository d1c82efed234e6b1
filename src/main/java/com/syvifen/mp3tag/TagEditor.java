/*
 * Shows and edits the ID3 tags of one MP3 at a time: title, artist, album, track, genre and album
 * art. The files come from a list of names in one folder, and the user can step to the previous or
 * next file. showInfo loads a tag into the widgets and into the baseline fields, and hasModify
 * compares the widgets with that baseline. saveInfo writes an ID3v2 tag through a temporary file
 * and then resets the baseline. saveInfoProgress runs saveInfo on a worker thread and posts a
 * Runnable back through mHandler to toast and, for saves started by navigation, to move on. The
 * saved flag goes back to the caller as extra "res" and makes onStop request a media rescan.
 */
package com.syvifen.mp3tag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Genres;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class TagEditor extends Activity {
	public final static String CHARSET_ISO_8859_1 = "ISO-8859-1";
	public final static String CHARSET_GBK = "GBK";
	public final static String CHARSET_BIG5 = "BIG5";
	public final static String CHARSET_SJIS = "Shift_JIS";
	public final static String CHARSET_EUC_KR = "EUC-KR";
	public final static String CHARSET_UTF_16 = "UTF-16";

	/**
	 * The wizard's choice plus one indexes this array. Entry 0, ISO-8859-1, is only the byte
	 * source and is never offered, so choice 0 maps to GBK and choice 4 maps to UTF-16.
	 */
	private static final String[] characterSets = {
		CHARSET_ISO_8859_1, CHARSET_GBK, CHARSET_BIG5, CHARSET_SJIS, CHARSET_EUC_KR, CHARSET_UTF_16
	};

	/**
	 * A sorted copy of ID3v1Genres.GENRES that backs the spinner, so spinner positions index this
	 * array and not GENRES.
	 */
	String[] myID3v1Genres;
	private TextView textview_file = null;
	private EditText edittext_title = null;
	private EditText edittext_artist = null;
	private EditText edittext_album = null;
	private EditText edittext_track = null;
	private Spinner spinnner_genre = null;
	private ImageView imageview_albumart = null;

	/**
	 * Baseline of the values last loaded or saved; hasModify compares the edit fields against
	 * these.
	 */
	private String title = "";
	private String artist = "";
	private String album = "";
	private String track = "";
	/**
	 * genre is an index into ID3v1Genres.GENRES, and my_genre is the position of the same name in
	 * the sorted myID3v1Genres.
	 */
	private int genre;
	private int my_genre;

	private String path = "";
	/**
	 * Bare file names in folder; navigation rebuilds path as folder + "/" + name.
	 */
	private ArrayList<String> myfiles = null;
	/**
	 * Stays -1 unless onCreate finds the file name of path in myfiles.
	 */
	private int index = -1;
	private String folder = "";
	/**
	 * Set after a write and never cleared; returned as "res" and read by onStop.
	 */
	private boolean saved = false;

	/**
	 * Created on the UI thread together with the activity, so runnables that the save thread posts
	 * here run on the UI thread.
	 */
	final Handler mHandler = new Handler();
	
	// Create runnable for posting
	final Runnable mSaveFinished = new Runnable() {
		public void run() {
			Toast.makeText(TagEditor.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
		}
	};
	final Runnable mSaveFailed = new Runnable() {
		public void run() {
			Toast.makeText(TagEditor.this, getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Runs after a save started from the prevFile prompt; the baseline now matches the fields, so
	 * prevFile moves on without asking again.
	 */
	final Runnable mSaveFinishedPrev = new Runnable() {
		public void run() {
			Toast.makeText(TagEditor.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
			prevFile();
		}
	};
	/**
	 * The next-file counterpart of mSaveFinishedPrev: after a successful save, nextFile finds no
	 * changes and advances.
	 */
	final Runnable mSaveFinishedNext = new Runnable() {
		public void run() {
			Toast.makeText(TagEditor.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
			nextFile();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editor);

		AdView adView = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Expects extras "path" (the full path of the file to open) and "myfiles" (names in the
		// same folder).
		Bundle bundle = getIntent().getExtras();
		path = bundle.getString("path");
		myfiles = bundle.getStringArrayList("myfiles");
		// folder is everything before the last slash: /sdcard/Music/a.mp3 gives folder
		// /sdcard/Music and name a.mp3, which the loop looks up in myfiles.
		folder = path.substring(0, path.lastIndexOf("/"));
		for (int i=0; i< myfiles.size(); i++) {
			if (myfiles.get(i).equals(path.substring(path.lastIndexOf("/")+1))) {
				index = i;
				break;
			}
		}

		textview_file = (TextView) findViewById(R.id.textview_file);
		ImageButton button_globe = (ImageButton)findViewById(R.id.button_globe);
		button_globe.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				languageWizard();
			}
		});
		edittext_title = (EditText) findViewById(R.id.edittext_title);
		edittext_artist = (EditText) findViewById(R.id.edittext_artist);
		edittext_album = (EditText) findViewById(R.id.edittext_album);
		edittext_track = (EditText) findViewById(R.id.edittext_track);
		// Sorts a copy so GENRES keeps its order, whose indexes are the genre numbers stored in
		// tags.
		myID3v1Genres = new String[ID3v1Genres.GENRES.length];
		System.arraycopy(ID3v1Genres.GENRES, 0, myID3v1Genres, 0, ID3v1Genres.GENRES.length);
		Arrays.sort(myID3v1Genres);
		spinnner_genre = (Spinner) findViewById(R.id.spinnner_genre);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, myID3v1Genres);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnner_genre.setAdapter(adapter);
		imageview_albumart = (ImageView) findViewById(R.id.imageview_albumart);
		imageview_albumart.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) {}});

		Button button_prev = (Button) findViewById(R.id.button_prev);
		button_prev.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) { prevFile(); }});
		Button button_next = (Button) findViewById(R.id.button_next);
		button_next.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) { nextFile(); }});
		Button button_save = (Button) findViewById(R.id.button_save);
		// Action 0 saves and stays on the current file.
		button_save.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) { saveInfoProgress(0); }});
		Button button_cancel = (Button) findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Reports whether any file was written during this visit.
				setResult(RESULT_OK, new Intent().putExtra("res", saved));
				TagEditor.this.finish();
			}
		});

		showInfo();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mp3list_options_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) { 
		// The menu resource is shared; its sort items don't apply here and are hidden.
		menu.findItem(R.id.menu_sort_by_file).setVisible(false);
		menu.findItem(R.id.menu_sort_by_folder).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_about:
	    	openAboutUsDialog();
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        // Only the first press of Back finishes with the result; repeat events fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			setResult(RESULT_OK, new Intent().putExtra("res", saved));
        	TagEditor.this.finish();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
	
	@Override
    protected void onStop() {
        // The rescan is requested only after at least one write.
        if (saved) rescanMedia();
		super.onStop();
    }

	public void rescanMedia() {
		// Broadcasts a scan request for the root of external storage rather than for the edited
		// file.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
	}
	
	private void openAboutUsDialog() {
		PackageInfo pInfo = null;
		String versionNo = "";
		try {
			// If the package lookup fails, pInfo stays null and the version is left out of the
			// message.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {}
		if (pInfo != null) {
			versionNo = "v"+pInfo.versionName;
		}
		new AlertDialog.Builder(TagEditor.this)
	    .setIcon(R.drawable.icon)
	    .setTitle(getString(R.string.about))
	    .setMessage(getString(R.string.app_name)+" "+versionNo+"\n"+getString(R.string.about_msg))
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { }
	    }).show();    
	}

	private void showInfo() {
		// Shows myfiles.get(index), so index must already point at the entry for path.
		textview_file.setText(myfiles.get(index));
		try {
			Mp3File mp3file = new Mp3File(path, false);
			// An ID3v2 tag wins when both tag versions exist; any read error is shown as a file
			// with no tag.
			if (mp3file.hasId3v2Tag()) {
				getID3v2Info(mp3file.getId3v2Tag());
			} else if (mp3file.hasId3v1Tag()) {
				getID3v1Info(mp3file.getId3v1Tag());
			} else {
				noID3Info();
			}
		}
		catch (UnsupportedTagException e) { e.printStackTrace(); noID3Info(); }
		catch (InvalidDataException e) { e.printStackTrace(); noID3Info(); }
		catch (IOException e) { e.printStackTrace(); noID3Info(); }
	}

	/**
	 * Null tag fields become "" so the baseline equals the empty text shown and hasModify stays
	 * false until the user types.
	 */
	private void getID3v2Info(ID3v2 id3v2tag) {
		title = id3v2tag.getTitle();
		if (title == null) title = "";
		edittext_title.setText(title);
		artist = id3v2tag.getArtist();
		if (artist == null) artist = "";
		edittext_artist.setText(artist);
		album = id3v2tag.getAlbum();
		if (album == null) album = "";
		edittext_album.setText(album);
		track = id3v2tag.getTrack();
		if (track == null) track = "";
		edittext_track.setText(track);
		genre = id3v2tag.getGenre();
		// Out-of-range genre numbers, including -1 for none, fall back to the last GENRES index:
		// with a list of length N, 200 becomes N-1.
		if (genre==-1 || genre>ID3v1Genres.GENRES.length-1) genre = ID3v1Genres.GENRES.length-1;
		// Finds the genre's name in the sorted copy to get the spinner position, and records it as
		// my_genre for hasModify.
		for (int i=0; i<myID3v1Genres.length; i++) {
	    	if (myID3v1Genres[i].equals(ID3v1Genres.GENRES[genre])) {
	    		my_genre = i;
	    		spinnner_genre.setSelection(my_genre);
	    		break;
	    	}
	    }
		// Raw image bytes from the tag are decoded for display; without an image the placeholder
		// is shown.
		byte[] b = id3v2tag.getAlbumImage();
		if (b!=null) {
			imageview_albumart.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));
		} else {
			imageview_albumart.setImageDrawable(getResources().getDrawable(R.drawable.albumart_mp_unknown));
		}
	}

	/**
	 * ID3v1 holds no album art, so the unknown-art placeholder is shown.
	 */
	private void getID3v1Info(ID3v1 id3v1tag) {
		title = id3v1tag.getTitle();
		if (title == null) title = "";
		edittext_title.setText(title);
		artist = id3v1tag.getArtist();
		if (artist == null) artist = "";
		edittext_artist.setText(artist);
		album = id3v1tag.getAlbum();
		if (album == null) album = "";
		edittext_album.setText(album);
		track = id3v1tag.getTrack();
		if (track == null) track = "";
		edittext_track.setText(track);
		genre = id3v1tag.getGenre();
		// Same clamping and sorted-position lookup as for ID3v2 tags.
		if (genre==-1 || genre>ID3v1Genres.GENRES.length-1) genre = ID3v1Genres.GENRES.length-1;
		for (int i=0; i<myID3v1Genres.length; i++) {
	    	if (myID3v1Genres[i].equals(ID3v1Genres.GENRES[genre])) {
	    		my_genre = i;
	    		spinnner_genre.setSelection(my_genre);
	    		break;
	    	}
	    }
		imageview_albumart.setImageDrawable(getResources().getDrawable(R.drawable.albumart_mp_unknown));
	}

	private void noID3Info() {
		title = "";
		edittext_title.setText(title);
		artist = "";
		edittext_artist.setText(artist);
		album = "";
		edittext_album.setText(album);
		track = "";
		edittext_track.setText(track);
		// As for an unknown genre in a tag, genre is the last GENRES index and the spinner shows
		// that entry's position in the sorted copy.
		genre = ID3v1Genres.GENRES.length-1;
		my_genre = Arrays.asList(myID3v1Genres).indexOf(ID3v1Genres.GENRES[genre]);
    	spinnner_genre.setSelection(my_genre);
		imageview_albumart.setImageDrawable(getResources().getDrawable(R.drawable.albumart_mp_unknown));
	}

	/**
	 * Offers to reinterpret mis-decoded text in another charset. Encoding to ISO-8859-1 turns each
	 * char below 256 back into one byte, and those bytes are decoded as GBK, Big5, Shift_JIS and
	 * EUC-KR for the preview list.
	 */
	private void languageWizard(){
		byte[] b = {};
		byte[] bu_16 = {};
		String strGBK = "";
		String strBIG5 = "";
		String strSJIS = "";
		String strEUC_KR = "";
		String strUTF_16 = "";
		try {
			// Re-decode the focused field's raw bytes with each candidate charset
			if (edittext_title.hasFocus()) {
				b = title.getBytes(CHARSET_ISO_8859_1);
				bu_16 = title.getBytes(CHARSET_UTF_16);
			} else if (edittext_artist.hasFocus()) {
				b = artist.getBytes(CHARSET_ISO_8859_1);
				bu_16 = artist.getBytes(CHARSET_UTF_16);
			} else if (edittext_album.hasFocus()) {
				b = album.getBytes(CHARSET_ISO_8859_1);
				bu_16 = album.getBytes(CHARSET_UTF_16);
			} else {
				b = title.getBytes(CHARSET_ISO_8859_1);
				bu_16 = title.getBytes(CHARSET_UTF_16);
			}
			strGBK = new String(b, CHARSET_GBK);
			strBIG5 = new String(b, CHARSET_BIG5);
			strSJIS = new String(b, CHARSET_SJIS);
			strEUC_KR = new String(b, CHARSET_EUC_KR);
			// The UTF-16 option encodes and decodes with the same charset, so its preview is the
			// stored text itself.
			strUTF_16 = new String(bu_16, CHARSET_UTF_16);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String[] options = {
			strGBK, strBIG5, strSJIS, strEUC_KR, strUTF_16
		};
		new AlertDialog.Builder(this)
		.setIcon(R.drawable.wizard)
		.setTitle(R.string.correcting_garbled)
		.setSingleChoiceItems(options, -1,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// The chosen charset is applied to the baseline title, artist and album, not
					// to the text being edited, and to all three fields whatever had focus. The
					// baseline stays as it was, so hasModify then reports the change and a save
					// writes it.
					if (characterSets[whichButton+1].equals(CHARSET_UTF_16)) {
						edittext_title.setText(new String(title.getBytes(CHARSET_UTF_16), characterSets[whichButton+1]));
						edittext_artist.setText(new String(artist.getBytes(CHARSET_UTF_16), characterSets[whichButton+1]));
						edittext_album.setText(new String(album.getBytes(CHARSET_UTF_16), characterSets[whichButton+1]));
					} else {
						edittext_title.setText(new String(title.getBytes(CHARSET_ISO_8859_1), characterSets[whichButton+1]));
						edittext_artist.setText(new String(artist.getBytes(CHARSET_ISO_8859_1), characterSets[whichButton+1]));
						edittext_album.setText(new String(album.getBytes(CHARSET_ISO_8859_1), characterSets[whichButton+1]));
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				dialog.dismiss();
				// Closes the soft keyboard that any of the three fields may have opened.
				InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(edittext_title.getWindowToken(), 0);
				mgr.hideSoftInputFromWindow(edittext_artist.getWindowToken(), 0);
				mgr.hideSoftInputFromWindow(edittext_album.getWindowToken(), 0);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {}
		})
		.show();    
	}

	private void prevFile() {
		// At the first file the user only gets a toast.
		if (index-1>=0) {
			if (hasModify()) {
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.attention)
				.setMessage(R.string.changes)
				.setPositiveButton(R.string.save,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Saves first; on success mSaveFinishedPrev calls prevFile again, and on
						// failure the editor stays on this file.
						saveInfoProgress(-1);
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel discards the edits and moves anyway; showInfo reloads the new
						// baseline.
						index--;
						path = folder+"/"+myfiles.get(index);
						showInfo();
					}
				})
				.show();
			} else {
				index--;
				path = folder+"/"+myfiles.get(index);
				showInfo();
			}
		} else {
			Toast.makeText(TagEditor.this, getString(R.string.no_more_mp3), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void nextFile() {
		if (index+1<myfiles.size()) {
			if (hasModify()) {
				new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.attention)
				.setMessage(R.string.changes)
				.setPositiveButton(R.string.save,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						saveInfoProgress(1);
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel discards the edits and steps forward; showInfo reloads the
						// baseline from the next file.
						index++;
						path = folder+"/"+myfiles.get(index);
						showInfo();
					}
				})
				.show();
			} else {
				index++;
				path = folder+"/"+myfiles.get(index);
				showInfo();
			}
		} else {
			Toast.makeText(TagEditor.this, getString(R.string.no_more_mp3), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The first differing field returns true. ArrayAdapter uses the position as the item id, so
	 * the spinner's id is compared with my_genre.
	 */
	private boolean hasModify() {
		boolean b = false;
		if (!edittext_title.getText().toString().equals(title)) {
			b = true;
		} else if (!edittext_artist.getText().toString().equals(artist)) {
			b = true;
		} else if (!edittext_album.getText().toString().equals(album)) {
			b = true;
		} else if (!edittext_track.getText().toString().equals(track)) {
			b = true;
		} else if ((int)spinnner_genre.getSelectedItemId() != my_genre) {
			b = true;
		}
		return b;
	}

	private void saveInfoProgress(final int action) {
		// An indeterminate progress dialog with an empty title, shown until the worker thread's
		// finally block.
		final ProgressDialog pd = ProgressDialog.show(this, "", getString(R.string.saving), true);
		// saveInfo runs off the UI thread. The toast and any move to another file are posted back
		// through mHandler. The dialog is dismissed in finally. If saving threw, only the failure
		// toast is posted, and the editor stays on the file.
		new Thread() {
			public void run() {
				boolean ok = false;
				try {
					saveInfo();
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					pd.dismiss();
					if (!ok) {
						mHandler.post(mSaveFailed);
					} else if (action < 0) {
						mHandler.post(mSaveFinishedPrev);
					} else if (action > 0) {
						mHandler.post(mSaveFinishedNext);
					} else {
						mHandler.post(mSaveFinished);
					}
				}
			}
		}.start();
	}

	private void saveInfo() {
		// If nothing changed, no file is written, yet saveInfoProgress still posts the saved toast
		// and any move.
		if (hasModify()) {
			try {
				Mp3File mp3file = new Mp3File(path, true);
				ID3v2 id3v2tag;
				// An existing ID3v2 tag is edited in place; otherwise a new ID3v2.3 tag is
				// attached, and any ID3v1 tag is left as read.
				if (mp3file.hasId3v2Tag()) {
					id3v2tag = mp3file.getId3v2Tag();
				} else {
	        		// mp3 does not have an ID3v2 tag, let's create one..
	        		id3v2tag = new ID3v23Tag();
	        		mp3file.setId3v2Tag(id3v2tag);
				}

				id3v2tag.setTitle(edittext_title.getText().toString());
				id3v2tag.setArtist(edittext_artist.getText().toString());
				id3v2tag.setAlbum(edittext_album.getText().toString());
				id3v2tag.setTrack(edittext_track.getText().toString());
				// Turns the sorted spinner position back into a GENRES index by matching names,
				// because tags store the GENRES index.
				my_genre = (int)spinnner_genre.getSelectedItemId();
			    for (int i=0; i<ID3v1Genres.GENRES.length; i++) {
			    	if (ID3v1Genres.GENRES[i].equals(myID3v1Genres[my_genre])) {
			    		genre = i;
			    		id3v2tag.setGenre(genre);
			    		break;
			    	}
			    }

				// The temporary file keeps the base name with a .tmp suffix in the same folder:
				// /sdcard/Music/a.mp3 is saved to /sdcard/Music/a.tmp. The file name needs an
				// extension for this substring.
				String fileName = path.substring(path.lastIndexOf("/")+1, path.lastIndexOf("."));
				String tmpPath = folder+"/"+fileName+".tmp";
	        	mp3file.save(tmpPath);
				File sourceFile = new File(path);
				File tmpFile = new File(tmpPath);
				// A failed rename leaves the edits in the temporary file, so the save fails.
				if (!tmpFile.renameTo(sourceFile)) {
					throw new IOException("Cannot rename " + tmpPath + " to " + path);
				}

				// The baseline is updated only after the rename succeeds, so a failed save still
				// shows the edits as unsaved.
				title = edittext_title.getText().toString();
				artist = edittext_artist.getText().toString();
				album = edittext_album.getText().toString();
				track = edittext_track.getText().toString();
				saved = true;
			}
			catch (UnsupportedTagException e) { throw new RuntimeException(e); }
			catch (InvalidDataException e) { throw new RuntimeException(e); }
			catch (IOException e) { throw new RuntimeException(e); }
			catch (NotSupportedException e) { throw new RuntimeException(e); }
		}
	}

	/**
	 * Opens f in another app chosen by its extension; FLAG_ACTIVITY_NEW_TASK starts it in a task
	 * of its own.
	 */
	private void openFile(File f) {     
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);        
		startActivity(intent);
	}

	private String getMIMEType(File f) {
		String type="";
		String end = getExtName(f);
		if (end.equals("m4a") ||
			end.equals("mp3") ||
			end.equals("mid") ||
			end.equals("xmf") ||
			end.equals("ogg") ||
			end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") ||
				   end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") ||
				   end.equals("gif") ||
				   end.equals("png") ||
				   end.equals("jpeg") ||
				   end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type="*";
		}
		if (end.equals("apk")) {
			// the apk type is already complete
		} else {
			type += "/*";
		}
		return type;
	}

	/**
	 * With no dot in the name, lastIndexOf gives -1, so the whole name is returned, lowercased.
	 */
	private String getExtName(File f) {
		String fName = f.getName();
		return fName.substring(fName.lastIndexOf(".")+1,fName.length()).toLowerCase();
	}

}
