/*
 * Runs the app rather than checking it. It sets the folder named by the storage system property as
 * external storage and starts whatever activity the manifest's launch intent names. It then waits
 * for the scan and prints the shown path followed by one line per list item.
 */
package com.syvifen.mp3tag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start under its host: runs the manifest's launcher activity on the folder given as
 * -Dstorage=FOLDER and prints what the browser lists. Run with: mvn -B -q test -Dtest=Launch
 * -Dstorage=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		// Without -Dstorage, getProperty returns null and Paths.get fails, so the run stops here.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")).toAbsolutePath());
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is looked up by name, so the manifest, not this code, picks the activity.
		Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, intent).setup().get();
		View progress = activity.findViewById(R.id.ll_progress);
		// Waits for up to 1000 polls of 10 ms but, unlike waitFor, asserts nothing, so once time
		// runs out it prints whatever is listed.
		for (int i = 0; i < 1000 && progress.getVisibility() != View.GONE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(((TextView) activity.findViewById(R.id.textview_path)).getText());
		ListView list = activity.findViewById(R.id.filelist);
		for (int i = 0; i < list.getCount(); i++) {
			// Reads the adapter's items directly and prints their fields rather than the row
			// views.
			ItemClass item = (ItemClass) list.getItemAtPosition(i);
			System.out.println(item.filename + " | " + item.title + " | " + item.artist + " | " + item.album);
		}
	}
}
