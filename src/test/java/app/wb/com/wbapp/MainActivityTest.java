package app.wb.com.wbapp;

import static app.wb.com.wbapp.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.millennialmedia.android.MMSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void startServer() throws Exception {
		Screens.startServer();
	}

	@Test
	public void listsTheSubjectsAndOpensTheTappedOne() throws Exception {
		MainActivity main = open(MainActivity.class, null);
		assertEquals(Arrays.asList("General Knowledge", "Science", "History"),
				Screens.rows(main, R.id.subjectTableScrollView));

		Screens.clickRow(main, R.id.subjectTableScrollView, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(OnlineTestStart.class.getName(), intent.getComponent().getClassName());
		assertEquals("2", intent.getStringExtra(OnlineTestStart.WB_QUIZ));
		assertEquals("Science", intent.getStringExtra(OnlineTestStart.WB_SUBJECT));
	}

	@Test
	public void settingsOpensTheLauncherAndExitClosesTheApp() throws Exception {
		OnlineTestStart start = open(OnlineTestStart.class, new Intent().putExtra(OnlineTestStart.WB_QUIZ, "2"));
		start.onCreateOptionsMenu(new RoboMenu(start));
		start.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Intent settings = shadowOf(start).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(open(MainActivity.class, settings).findViewById(R.id.subjectTableScrollView) != null);

		// the question screen asks first, then sends the same Exit intent as the other screens
		OnlineTestStartQuesAns quesAns = open(OnlineTestStartQuesAns.class,
				new Intent().putParcelableArrayListExtra(OnlineTestQuestions.QUESTION_LIST, new ArrayList<Question>()));
		quesAns.onCreateOptionsMenu(new RoboMenu(quesAns));
		quesAns.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
		assertNull(shadowOf(quesAns).getNextStartedActivity());
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.finishTasks();

		Intent exit = shadowOf(quesAns).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("EXIT", false));
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(open(MainActivity.class, exit).isFinishing());
	}

	@Test
	public void eachScreenShowsAnAdAndReportsStartAndStop() throws Exception {
		// without a network the screens fetch nothing, which leaves just the ad and analytics calls
		Screens.disconnect();
		Intent intent = new Intent().putParcelableArrayListExtra(OnlineTestQuestions.QUESTION_LIST, new ArrayList<Question>());
		for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, OnlineTestStart.class,
				OnlineTestQuestions.class, OnlineTestStartQuesAns.class)) {
			ShadowLog.clear();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
			assertTrue(controller.get().findViewById(MMSDK.getDefaultAdId()).getBackground() instanceof ColorDrawable);
			controller.stop();
			String name = screen.getSimpleName();
			assertEquals(Arrays.asList("initialize " + name, "getAd " + name), messages("MMSDK"));
			assertEquals(Arrays.asList("activityStart " + name, "activityStop " + name), messages("EasyTracker"));
		}
	}

	private static List<String> messages(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}
}
