/*
 * Lists the folders and MP3 files of one directory on external storage, starting at the storage
 * root, and opens a tag editor for a picked file. Each directory change goes through
 * getFileDirProgress, which shows a progress view and runs getFileDir on a new thread; that builds
 * tempitems under the activity's lock, reading ID3v2 or else ID3v1 artist, album and title, then
 * posts mUpdateResults to the main thread. mUpdateResults copies the rows into myitems, which the
 * list adapter reads, and the MP3 names into myfiles, which go to the editor. The sort mode is
 * kept in shared preferences, and a media mount or unmount broadcast rescans the root.
 */
package com.syvifen.mp3tag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileBrowser extends Activity 
{
	/**
	 * Name of the shared preferences file and the key under which the sort mode is stored.
	 */
	private static final String SETTINGS 			= "SETTINGS" ;
	private static final String INSTALL_SORT		= "INSTALL_SORT" ;

	/**
	 * Rows on screen; the adapter keeps a reference to this same list, so it is cleared and
	 * refilled in place, never replaced.
	 */
	private ArrayList<ItemClass> myitems = new ArrayList<ItemClass>() ;
	/**
	 * Built fresh by each background scan and copied into myitems on the main thread.
	 */
	private ArrayList<ItemClass> tempitems = null;
	/**
	 * Names of the MP3 files in the current directory, in display order, passed to the tag editor.
	 */
	private ArrayList<String> myfiles = new ArrayList<String>() ;

	/**
	 * Root of browsing: the back key finishes the activity here, and the "back to" entries are
	 * left out here.
	 */
	private String 	externalStoragePath	= Environment.getExternalStorageDirectory().getPath() ;
	private String 	nowPath				= externalStoragePath ;
	/**
	 * Parent of the last scanned directory, set by getFileDir from File.getParent.
	 */
	private String 	backPath 			= "" ;
	private ListView 		filelist		= null ;
	private LinearLayout    ll_progress     = null;
	sdcardReceiver			m_Receiver		= null ;
	Comparator<ItemClass>	byFolder		= new DirAlphaComparator() ;
	Comparator<ItemClass>	byFile			= new AlphaDirComparator() ;
	/**
	 * False lists directories before files, true lists files before directories; read from
	 * preferences in onCreate.
	 */
	private boolean			sortByFile		= false ;
	private MP3ListAdapter    mp3listadapter    = null;
	/**
	 * Created on the main thread, so runnables posted to it run on the main thread.
	 */
	final Handler mHandler = new Handler();
	// Create runnable for posting
	final Runnable mUpdateResults = new Runnable() 
	{
		// Runs on the main thread after a scan finishes.
		public void run() 
		{
			ll_progress.setVisibility(View.GONE);
			// Holds the lock that getFileDir fills tempitems under, so a later scan can't change
			// the list while it is copied.
			synchronized (FileBrowser.this)
			{
				myitems.clear() ;
				myfiles.clear() ;
				// Copying in order keeps myfiles in the same order as the MP3 rows in myitems.
				for(int i = 0 ; i < tempitems.size() ; i++)
				{
					myitems.add(tempitems.get(i)) ;
					if(tempitems.get(i).isMP3)
						myfiles.add(tempitems.get(i).filename) ;
				}
			}
			updateResultsInUi();
		}
	};

	//================================================
	// AdapterView.OnItemClickListener
	//================================================
	private AdapterView.OnItemClickListener Item_listener = new AdapterView.OnItemClickListener()
	{
		// position indexes myitems; the root and "../" entries have directory paths, so tapping
		// them rescans rather than opening the editor.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			String tempPath = myitems.get(position).path ;
			File checkStatus = new File(tempPath) ;
			if(checkStatus.isDirectory() == true)
			{
				getFileDirProgress(tempPath);
			}
			else
			{
				gotoEditorPage(tempPath) ;
			}
		}
	} ;
	//================================================

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		AdView adView = (AdView) this.findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// Must run before the first scan so that scan sorts by the saved mode.
		loadSettings() ;

		filelist = (ListView) findViewById(R.id.filelist);
		filelist.setOnItemClickListener(Item_listener) ;
		((TextView)findViewById(R.id.textview_path)).setText(externalStoragePath) ;
		// ll_progress is looked up inside getFileDirProgress, so this call must come before
		// anything that reads ll_progress.
		getFileDirProgress(nowPath);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Filter by intent which you want to receive
		IntentFilter mReceiverIntentFilter = new IntentFilter();
		// Any mount or unmount broadcast rescans the root, see sdcardReceiver.
		mReceiverIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mReceiverIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

		// Media broadcasts carry a file URI for the mount point, and a filter without a data
		// scheme would not match intents that carry data.
		mReceiverIntentFilter.addDataScheme("file");
		mReceiverIntentFilter.addDataAuthority("*", null);

		//register Broad Cast Receiver
		m_Receiver = new sdcardReceiver();
		registerReceiver(m_Receiver, mReceiverIntentFilter);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		try{
			// Paired with the registration in onStart; the catch covers a receiver that is not
			// registered.
			unregisterReceiver(m_Receiver);
		}
		catch(IllegalArgumentException be)
		{}		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	//===================================
	// override event
	//===================================
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = false ;

		// Only the first press acts, so holding the key does not climb several levels.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{

			// At the root the activity closes; elsewhere the parent is scanned, e.g. from
			// "/root/Music/Rock" to "/root/Music".
			if(nowPath.equals(externalStoragePath) == true)
			{
				finish() ;
			}
			else
			{
				getFileDirProgress(backPath) ;
			}

			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	//===========================================
	// Create Menu
	//===========================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mp3list_options_menu, menu);
		return true;
	}
	//===========================================

	//===========================================
	// Option Item Selected
	//===========================================
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// While a scan runs both sort items are hidden; otherwise only the one that switches to
		// the other mode is shown.
		if(ll_progress.getVisibility() == View.GONE) {
			menu.findItem(R.id.menu_sort_by_file).setVisible(!sortByFile);
			menu.findItem(R.id.menu_sort_by_folder).setVisible(sortByFile);
		} else {
			menu.findItem(R.id.menu_sort_by_file).setVisible(false);
			menu.findItem(R.id.menu_sort_by_folder).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_sort_by_folder:
			sortByFile = false ;
			// The root and "../" rows have no file, so both comparators keep them first, and
			// because the sort is stable, comparing them with each other as equal keeps their
			// order.
			Collections.sort(myitems, byFolder);
			updateResultsInUi() ;
			saveSettings() ;
			break;
		case R.id.menu_sort_by_file:
			sortByFile = true ;
			Collections.sort(myitems, byFile);
			updateResultsInUi() ;
			saveSettings() ;
			break;
		case R.id.menu_about:
			openAboutUsDialog();
			break ;
		}
		return super.onOptionsItemSelected(item);
	}
	//===========================================


	//================================================
	// override Activity function
	//================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request code 1 is the one gotoEditorPage uses; the list is rescanned only when the
		// editor returns "res" as true, so edited tags show.
		if ( requestCode == 1)
		{
			if(data != null)
			{
				if(data.getExtras().getBoolean("res") == true)
				{
					getFileDirProgress(nowPath);
				}
			}
		}
	}
	//================================================

	//===================================
	// Setting Store
	//===================================
	private  void saveSettings()
	{
		SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
		// commit writes synchronously, so the mode is stored before this returns.
		settings.edit().putBoolean(INSTALL_SORT, sortByFile).commit();
	}
	//========================

	//========================
	private  void loadSettings()
	{
		SharedPreferences settings = getSharedPreferences(SETTINGS, MODE_PRIVATE);
		// Defaults to false, directories first, on first run.
		sortByFile = settings.getBoolean(INSTALL_SORT, false) ;
	}
	//===================================

	//===================================
	// Open About Dialog
	//===================================
	private void openAboutUsDialog()
	{
		String versionNo = "";

		PackageInfo pInfo = null;
		try {
			// If the lookup fails, pInfo stays null and the dialog shows no version.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e1) {
		}

		if(pInfo != null)
		{
			versionNo = "v"+pInfo.versionName;
		}

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.icon)
		.setTitle(getString(R.string.about))
		.setMessage(getString(R.string.app_name) + " " + versionNo + "\n" + getString(R.string.about_msg))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show() ;
	}
	//===================================

	//===================================
	// Functions
	//===================================
	private void updateResultsInUi() 
	{
		((TextView)findViewById(R.id.textview_path)).setText(nowPath) ;
		// The first call creates the adapter over myitems; later calls only notify, since the
		// adapter already holds the same list.
		if(mp3listadapter != null)
		{
			mp3listadapter.notifyDataSetChanged();
		}
		else
		{
			mp3listadapter = new MP3ListAdapter(this, myitems);
			filelist.setAdapter(mp3listadapter);
		}
	}
	//============================== 

	//============================== 
	private void getFileDirProgress(final String Path) 
	{
		ll_progress = (LinearLayout) findViewById(R.id.ll_progress);
		ll_progress.setVisibility(View.VISIBLE);
		// Each call starts its own thread; overlapping scans run one at a time on the lock in
		// getFileDir, and each posts its own update.
		Thread thread =  new Thread()
		{
			public void run() 
			{
				try {
					getFileDir(Path);
					// Posted only if the scan returned without throwing; otherwise the progress
					// view stays shown.
					mHandler.post(mUpdateResults);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		thread.start();        	
	}
	//============================== 

	//============================== 
	private void getFileDir(String filePath) 
	{
		// Same lock mUpdateResults holds while copying, so a scan never changes tempitems
		// mid-copy.
		synchronized (this) 
		{
			tempitems = new ArrayList<ItemClass>();
			ItemClass temp ;
			File f = new File(filePath);
			// listFiles returns null when the path is not a readable directory; then only the back
			// entries are added.
			File[] files = f.listFiles();
			// Set here on the scan thread, before the results are posted.
			nowPath = filePath;
			backPath = f.getParent();

			if ( null != files ) 
			{
				for (int i = 0; i < files.length; i++) 
				{
					temp = new ItemClass() ;

					File file = files[i];
					if (!file.isDirectory()) 
					{
						// Only names ending in ".mp3", in any case, are listed; other files are
						// skipped and no row is added.
						if (getExtName(file).equals("mp3") == false)
						{
							continue ;
						}
						try 
						{
							Mp3File mp3file = new Mp3File(file.getPath(), false);

							// ID3v2 is preferred over ID3v1; with neither, the tag fields stay
							// empty strings.
							if(mp3file.hasId3v2Tag())
							{
								ID3v2 id3v2tag = mp3file.getId3v2Tag();
								temp.artist = id3v2tag.getArtist() ;
								temp.album = id3v2tag.getAlbum() ;
								temp.title = id3v2tag.getTitle() ;
							}
							else if(mp3file.hasId3v1Tag())
							{
								ID3v1 id3v1tag = mp3file.getId3v1Tag();
								temp.artist = id3v1tag.getArtist() ;
								temp.album = id3v1tag.getAlbum() ;
								temp.title = id3v1tag.getTitle() ;
							}
						} 
						catch (UnsupportedTagException e) {
							e.printStackTrace();
						} catch (InvalidDataException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						temp.icon = getResources().getDrawable(R.drawable.songs) ;
						// Only MP3 rows get a length; folders and back entries keep -1, which the
						// adapter uses to blank the tag text.
						temp.lsize = file.length() ;
						temp.isMP3 = true ;
					} 
					else 
					{
						temp.icon = getResources().getDrawable(R.drawable.folder) ;
					}

					temp.filename = file.getName();
					temp.path = file.getPath();
					temp.file = file;
					tempitems.add(temp);
				}
			}

			// Sorting happens before the back entries are inserted, so they always land at
			// positions 0 and 1.
			if(sortByFile == true)
			{
				Collections.sort(tempitems, byFile);
			}
			else
			{
				Collections.sort(tempitems, byFolder);
			}

			// Below the root, a shortcut to the root goes at position 0 and one to the parent at
			// position 1; neither has a file set.
			if (!filePath.equals(externalStoragePath)) 
			{
				ItemClass temp1 = new ItemClass() ;
				temp1.filename =  getString(R.string.backto) + externalStoragePath;
				temp1.path = externalStoragePath;
				temp1.icon = getResources().getDrawable(R.drawable.sdcard) ;
				tempitems.add(0, temp1);

				ItemClass temp2 = new ItemClass() ;
				temp2.filename =  getString(R.string.backto) + "../";
				temp2.path = f.getParent();
				temp2.icon = getResources().getDrawable(R.drawable.back) ;

				tempitems.add(1, temp2);
			}
		}
	}
	//============================== 

	//============================== 
	private String getExtName(File f) 
	{
		String fName = f.getName();
		// lastIndexOf returns -1 when there is no dot, so the whole name is taken: "README" gives
		// "readme", and "a.b.MP3" gives "mp3".
		return fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
	}
	//============================== 

	//============================== 
	private void gotoEditorPage(String path) 
	{
		// The editor gets the chosen path and the MP3 names of this folder; request code 1 ties
		// its result to onActivityResult.
		Intent intent = new Intent(FileBrowser.this, TagEditor.class);
		Bundle bundle = new Bundle();
		bundle.putString("path",  path);
		bundle.putStringArrayList("myfiles", myfiles);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}
	//============================== 

	//============================== 
	public class sdcardReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try
			{
				String strAction = intent.getAction();

				if (strAction.equals(Intent.ACTION_MEDIA_MOUNTED)) 
				{
				} 
				else if (strAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)) 
				{
				}
				getFileDirProgress(externalStoragePath);
			}
			catch (Exception ex) 
			{
			}
		}
	}
	//============================== 
}
