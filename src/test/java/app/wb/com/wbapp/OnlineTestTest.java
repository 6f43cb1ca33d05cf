package app.wb.com.wbapp;

import static app.wb.com.wbapp.Screens.clickRow;
import static app.wb.com.wbapp.Screens.next;
import static app.wb.com.wbapp.Screens.open;
import static app.wb.com.wbapp.Screens.rows;
import static app.wb.com.wbapp.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OnlineTestTest {

	@Before
	public void startServer() throws Exception {
		Screens.startServer();
	}

	private static OnlineTestQuestions questionList(String quizId, String quesCnt) throws Exception {
		return open(OnlineTestQuestions.class, new Intent().putExtra(OnlineTestStart.WB_QUIZ, quizId)
				.putExtra(OnlineTestStart.WB_QUES_CNT, quesCnt));
	}

	private static OnlineTestStartQuesAns answer(OnlineTestStartQuesAns screen, int optionId) throws Exception {
		((RadioButton) screen.findViewById(optionId)).setChecked(true);
		screen.findViewById(R.id.doneAnswerButton).performClick();
		return screen;
	}

	private static List<String> lastScore() throws Exception {
		List<String> lines = Files.readAllLines(Screens.SCORES);
		return Arrays.asList(lines.get(lines.size() - 1).split("\t"));
	}

	@Test
	public void takesAWholeTestAndRecordsTheScore() throws Exception {
		MainActivity main = open(MainActivity.class, null);
		clickRow(main, R.id.subjectTableScrollView, 2);
		OnlineTestStart start = next(main, OnlineTestStart.class);
		assertEquals("History", text(start, R.id.selSubjectTextView));
		assertEquals(Arrays.asList("→ 3 Questions"), rows(start, R.id.subjectTableScrollView));

		clickRow(start, R.id.subjectTableScrollView, 0);
		OnlineTestQuestions list = next(start, OnlineTestQuestions.class);
		assertEquals(Arrays.asList("→ Question 1", "→ Question 2", "→ Question 3"),
				rows(list, R.id.questionTableScrollView));

		clickRow(list, R.id.questionTableScrollView, 0);
		OnlineTestStartQuesAns first = next(list, OnlineTestStartQuesAns.class);
		assertEquals("Question No: 1 (Choose Correct Option)", text(first, R.id.questionOptionTextView));
		assertEquals("In which year did the Second World War end?", text(first, R.id.questionTextView));
		assertEquals("Correct Answer", text(answer(first, R.id.option2), R.id.answerStatusTextView));
		assertEquals("Go Next", text(first, R.id.doneAnswerButton));

		first.findViewById(R.id.doneAnswerButton).performClick();
		OnlineTestStartQuesAns second = next(first, OnlineTestStartQuesAns.class);
		assertEquals("Incorrect Answer. Correct Answer:1",
				text(answer(second, R.id.option3), R.id.answerStatusTextView));

		second.findViewById(R.id.doneAnswerButton).performClick();
		OnlineTestStartQuesAns third = next(second, OnlineTestStartQuesAns.class);
		third.findViewById(R.id.quesListButton).performClick();
		list = next(third, OnlineTestQuestions.class);
		assertEquals(Arrays.asList("→ Question 1 - Correct", "→ Question 2 - Incorrect", "→ Question 3 - Not Answered"),
				rows(list, R.id.questionTableScrollView));

		list.findViewById(R.id.finishTestButton).performClick();
		Screens.finishTasks();
		assertEquals("Score Percentage = 33%", text(list, R.id.scoreTextView));
		assertEquals(Arrays.asList("3", "33", "3"), lastScore());
		assertEquals("Try Another Test", text(list, R.id.finishTestButton));
		list.findViewById(R.id.finishTestButton).performClick();
		next(list, MainActivity.class);
	}

	@Test
	public void offersARowPerTenQuestionsAndOneForTheFullCount() throws Exception {
		OnlineTestStart start = open(OnlineTestStart.class, new Intent().putExtra(OnlineTestStart.WB_QUIZ, "1"));
		assertEquals(Arrays.asList("→ 10 Questions", "→ 12 Questions"), rows(start, R.id.subjectTableScrollView));

		clickRow(start, R.id.subjectTableScrollView, 0);
		OnlineTestQuestions list = next(start, OnlineTestQuestions.class);
		assertEquals("10", list.getIntent().getStringExtra(OnlineTestStart.WB_QUES_CNT));
		assertEquals(10, rows(list, R.id.questionTableScrollView).size());
		assertEquals(View.VISIBLE, list.findViewById(R.id.finishTestButton).getVisibility());
	}

	@Test
	public void hidesAMissingThirdAndFourthOption() throws Exception {
		OnlineTestQuestions list = questionList("2", "4");
		clickRow(list, R.id.questionTableScrollView, 0);
		OnlineTestStartQuesAns quesAns = next(list, OnlineTestStartQuesAns.class);
		assertEquals("True", text(quesAns, R.id.option1));
		assertEquals(View.VISIBLE, quesAns.findViewById(R.id.option2).getVisibility());
		assertEquals(View.INVISIBLE, quesAns.findViewById(R.id.option3).getVisibility());
		assertEquals(View.INVISIBLE, quesAns.findViewById(R.id.option4).getVisibility());

		clickRow(list, R.id.questionTableScrollView, 1);
		quesAns = next(list, OnlineTestStartQuesAns.class);
		assertEquals("Au", text(quesAns, R.id.option3));
		assertEquals(View.VISIBLE, quesAns.findViewById(R.id.option4).getVisibility());
	}

	@Test
	public void showsAnEarlierAnswerWithGoNextAtOnce() throws Exception {
		OnlineTestQuestions list = questionList("1", "10");
		clickRow(list, R.id.questionTableScrollView, 0);
		OnlineTestStartQuesAns quesAns = answer(next(list, OnlineTestStartQuesAns.class), R.id.option1);
		quesAns.findViewById(R.id.quesListButton).performClick();
		list = next(quesAns, OnlineTestQuestions.class);
		assertEquals("→ Question 1 - Incorrect", rows(list, R.id.questionTableScrollView).get(0));

		clickRow(list, R.id.questionTableScrollView, 0);
		quesAns = next(list, OnlineTestStartQuesAns.class);
		assertEquals("Incorrect Answer. Correct Answer:2", text(quesAns, R.id.answerStatusTextView));
		assertTrue(((RadioButton) quesAns.findViewById(R.id.option1)).isChecked());
		assertEquals("Go Next", text(quesAns, R.id.doneAnswerButton));
		quesAns.findViewById(R.id.doneAnswerButton).performClick();
		assertEquals("102", next(quesAns, OnlineTestStartQuesAns.class).getIntent().getStringExtra(OnlineTestQuestions.QUES_NO));
	}

	@Test
	public void goNextOnTheLastQuestionOpensTheList() throws Exception {
		OnlineTestQuestions list = questionList("3", "3");
		clickRow(list, R.id.questionTableScrollView, 2);
		OnlineTestStartQuesAns last = answer(next(list, OnlineTestStartQuesAns.class), R.id.option3);
		last.findViewById(R.id.doneAnswerButton).performClick();
		list = next(last, OnlineTestQuestions.class);
		assertEquals(Arrays.asList("→ Question 1 - Not Answered", "→ Question 2 - Not Answered", "→ Question 3 - Correct"),
				rows(list, R.id.questionTableScrollView));
	}

	@Test
	public void finishingWithoutAnswersScoresZero() throws Exception {
		OnlineTestQuestions list = questionList("2", "4");
		list.findViewById(R.id.finishTestButton).performClick();
		Screens.finishTasks();
		assertEquals("Score Percentage = 0%", text(list, R.id.scoreTextView));
		assertEquals(Arrays.asList("2", "0", "4"), lastScore());
		// the posted score leaves the shared client free for the next test's questions
		assertEquals(4, rows(questionList("2", "4"), R.id.questionTableScrollView).size());
	}

	@Test
	public void withoutANetworkEachScreenAlertsAndFetchesNothing() throws Exception {
		Screens.disconnect();
		Intent intent = new Intent().putExtra(OnlineTestStart.WB_QUIZ, "1")
				.putExtra(OnlineTestStart.WB_QUES_CNT, "10").putExtra(OnlineTestQuestions.QUES_NO, "101")
				.putParcelableArrayListExtra(OnlineTestQuestions.QUESTION_LIST,
						new ArrayList<Question>(Arrays.asList(new Question("101", "2", 0, 0))));
		for (Class<? extends Activity> screen : Arrays.asList(OnlineTestStart.class, OnlineTestQuestions.class,
				OnlineTestStartQuesAns.class)) {
			Activity activity = open(screen, intent);
			AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.internet_error), shadowOf(alert).getMessage().toString());
			assertEquals(activity.getString(R.string.app_name), shadowOf(alert).getTitle().toString());
			int table = screen == OnlineTestStart.class ? R.id.subjectTableScrollView : R.id.questionTableScrollView;
			assertEquals(0, rows(activity, table).size());
		}
	}
}
