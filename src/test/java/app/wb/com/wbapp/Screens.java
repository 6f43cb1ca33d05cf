package app.wb.com.wbapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import quizserver.QuizServer;

/** Opens the screens as the app joins them, against the stub quiz server. */
final class Screens {

	static final Path SCORES = Paths.get("target/scores.tsv");

	/** Starts the stub quiz server once for the run and points the app's URLs at it. */
	static synchronized void startServer() throws IOException {
		if (System.getProperty("quiz.server") == null) {
			QuizServer server = new QuizServer(0, Paths.get("stubs/server/questions.tsv"), SCORES);
			System.setProperty("quiz.server", "http://localhost:" + server.getPort());
		}
	}

	static void disconnect() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		finishTasks();
		return activity;
	}

	/** Opens the screen that from started last, which must be of the class screen. */
	static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	/** Waits for the AsyncTasks started so far, then runs their onPostExecute. */
	static void finishTasks() throws Exception {
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		done.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> rows(Activity activity, int tableId) {
		TableLayout table = activity.findViewById(tableId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			rows.add(rowText(table, i).getText().toString().trim());
		}
		return rows;
	}

	static void clickRow(Activity activity, int tableId, int index) {
		rowText(activity.findViewById(tableId), index).performClick();
	}

	private static TextView rowText(TableLayout table, int index) {
		return (TextView) ((ViewGroup) table.getChildAt(index)).getChildAt(0);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
