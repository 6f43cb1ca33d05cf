package app.wb.com.wbapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric: launches the manifest's launcher screen and prints what
 * it shows. Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Screens.open(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch);
		System.out.println(launcher.getTitle() + " (" + launcher.getClass().getSimpleName() + ")");
		for (String subject : Screens.rows(launcher, R.id.subjectTableScrollView)) {
			System.out.println("  " + subject);
		}
	}
}
