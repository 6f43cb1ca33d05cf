package app.wb.com.wbapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMSDK;

/**
 * The launcher: lists the subjects kept in res, and a tap opens OnlineTestStart for that quiz.
 * Started with the extra EXIT = true (the Exit menu's intent) it finishes at once, so the app closes.
 */
public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
			return;
		}
		MMSDK.initialize(this);
		setContentView(R.layout.activity_main);

		MMAdView adView = (MMAdView) findViewById(R.id.adView);
		adView.setId(MMSDK.getDefaultAdId());
		adView.getAd();

		String[] subjects = getResources().getStringArray(R.array.subjects);
		String[] quizIds = getResources().getStringArray(R.array.quiz_ids);
		TableLayout subjectTableScrollView = (TableLayout) findViewById(R.id.subjectTableScrollView);
		for (int i = 0; i < subjects.length; i++) {
			View newSubjectRow = getLayoutInflater().inflate(R.layout.subject_row, null);
			TextView subjectTextView = (TextView) newSubjectRow.findViewById(R.id.subjectTextView);
			subjectTextView.setText(subjects[i]);
			subjectTextView.setOnClickListener(new GoOnlineTestStartListener(quizIds[i], subjects[i]));
			subjectTableScrollView.addView(newSubjectRow, i);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	class GoOnlineTestStartListener implements View.OnClickListener {

		String quizId;
		String subject;

		public GoOnlineTestStartListener(String quizId, String subject) {
			this.quizId = quizId;
			this.subject = subject;
		}

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(MainActivity.this, OnlineTestStart.class);
			intent.putExtra(OnlineTestStart.WB_QUIZ, quizId);
			intent.putExtra(OnlineTestStart.WB_SUBJECT, subject);
			startActivity(intent);
		}
	}
}
