/*
 * Shows one quiz question from a list passed in by Intent, fetches its text and options over HTTP,
 * grades the chosen option, and then moves to the next question or back to the list. onCreate
 * finds the running question in the parcelled list by its number and records its answer and the
 * following question's number. It then starts QuestionAnswerRetrieveTask, whose onPostExecute
 * feeds each JSON record to updateQuestion, which builds a row of radio buttons. The button
 * listener reads the checked option and stores the choice and its correctness in the shared
 * Question object, and the same list is forwarded on every navigation.
 */
package app.wb.com.wbapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMSDK;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineTestStartQuesAns extends ActionBarActivity {
	
	/**
	 * Thirty seconds in milliseconds, used by getHttpClient for the connect, socket read and
	 * connection-pool wait timeouts.
	 */
	public static final int HTTP_TIMEOUT = 30 * 1000;
	public static final String EMPTY_STRING = "";
	/**
	 * The base address can be overridden by the quiz.server system property, and the question
	 * number is appended as is, so question 7 is fetched with quesNo=7.
	 */
	public static final String wbSubjectsURL = System.getProperty("quiz.server", "http://www.quiz.example") + "/online_test_ws.php?quesNo=";
	/**
	 * One client shared by every instance of this activity, built lazily by getHttpClient.
	 */
	private static HttpClient mHttpClient;
	
	private TextView selSubjectTextView;
	private TextView questionOptionTextView;
	private TextView answerStatusTextView;
	
	private TableLayout questionTableScrollView;
	private Button doneAnswerButton;
	private Button quesListButton;
	
	/**
	 * The element of questions whose number matches quesNo; its choice and status fields are
	 * written on answering and travel with the list.
	 */
	private Question runningQuestion;
	
	/**
	 * Reassigned by insertQuesAnsInScrollView each time a row is inflated and read by the answer
	 * listener, which therefore relies on a row having been built.
	 */
	RadioButton option1Radio;
	RadioButton option2Radio;
	RadioButton option3Radio;
	RadioButton option4Radio;
	
	private static final String QUESTION = "Question ";
	private static final String CORRECT_ANSWER = "Correct Answer";
	private static final String WRONG_ANSWER = "Incorrect Answer";
	private static final String DONE = "Done";
	private static final String GO_NEXT = "Go Next";
	
	String quizId;
	String subject;
	String quesNo;
	/**
	 * One-based position of the running question, so list index 2 gives 3; it stays 0 if no
	 * element matches quesNo.
	 */
	int quesIndex;
	
	String nextQuesNo;
	/**
	 * One-based position of the following question, for example 4 when quesIndex is 3; it is left
	 * at 0 when the running question is last.
	 */
	int nextQuesIndex;
	
	/**
	 * Correct option number held as text and parsed with Integer.parseInt when grading.
	 */
	String answer;
	
	ArrayList<Question> questions;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        MMSDK.initialize(this);
        setContentView(R.layout.activity_online_test_start_ques_ans);
        
        // Set up the ad
        MMAdView adView = (MMAdView) findViewById(R.id.adView);
        adView.setId(MMSDK.getDefaultAdId());
        adView.getAd();
	    
	    Intent intent = getIntent();
	    
	    quizId = intent.getStringExtra(OnlineTestStart.WB_QUIZ);
		subject = intent.getStringExtra(OnlineTestStart.WB_SUBJECT);
	    quesNo = intent.getStringExtra(OnlineTestQuestions.QUES_NO);
        
        selSubjectTextView = (TextView) findViewById(R.id.selSubjectTextView);
        questionOptionTextView = (TextView) findViewById(R.id.questionOptionTextView);
        
        selSubjectTextView.setText(subject);
        
        questions = intent.getParcelableArrayListExtra(OnlineTestQuestions.QUESTION_LIST);
        
        // Linear search for the passed question number; the loop breaks at the first match, so
        // with duplicate numbers the earliest element wins.
        for(int index = 0;index < questions.size();index ++) {
        	Question qu = questions.get(index);
        	if(!qu.getQuesNo().equals(quesNo)) {
        		continue;
        	}
        	
        	runningQuestion = qu;
        	
        	quesIndex = index + 1;
        	
        	answer = qu.getAnswer();
        	nextQuesNo = null;
        	
        	// Only a later element yields a next question, so for the last element nextQuesNo
        	// stays null, which the answer listener reads as a return to the list.
        	if(questions.size() > index + 1) {
        		nextQuesIndex = quesIndex + 1;
        		qu = questions.get(index + 1);
            	nextQuesNo = qu.getQuesNo();
        	}
        	
        	break;
        }
        
        questionOptionTextView.setText("Question No: "+quesIndex+" (Choose Correct Option)");  
        
        questionTableScrollView = (TableLayout) findViewById(R.id.questionTableScrollView);
        
        doneAnswerButton = (Button) findViewById(R.id.doneAnswerButton);
        doneAnswerButton.setOnClickListener(new QuestionAnsweredListener());
        
        quesListButton = (Button) findViewById(R.id.quesListButton);
        quesListButton.setOnClickListener(new ViewQuestionListListener());
        
        // Clears old rows before the fetch adds the question row.
        questionTableScrollView.removeAllViewsInLayout();

        // Without an active connection only a dialog is shown and no request is made, so no
        // question row appears.
        if (!isNetworkAvailable()) {
        	new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.app_name))
					.setMessage(getResources().getString(R.string.internet_error)).setPositiveButton("OK", null).show();
        } else {
        	new QuestionAnswerRetrieveTask().execute();
        }
        
	}
	
	/**
	 * Drops the record when no question number was passed in; otherwise it adds one row.
	 */
	private void updateQuestion(String question, String option1, String option2, String option3, String option4) {
		if (quesNo != null) {
			insertQuesAnsInScrollView(question, option1, option2, option3, option4);
		}
	}
	
	/**
	 * Inflates one question row, fills in the question and options as HTML, and re-checks any
	 * option stored earlier in runningQuestion; if one was chosen, it also shows the stored result
	 * and switches the button to its next-question label.
	 */
	private void insertQuesAnsInScrollView(String question, String option1, String option2, String option3, String option4) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View newSubjectRow = layoutInflater.inflate(R.layout.question_option_row, null);
		TextView questionTextView = (TextView) newSubjectRow.findViewById(R.id.questionTextView);
		questionTextView.setText(Html.fromHtml(question));
		
		int runningQuesChoosedOpt = runningQuestion.getChoosedOption();
		
		option1Radio = (RadioButton) newSubjectRow.findViewById(R.id.option1);
		option1Radio.setText(Html.fromHtml(option1));
		if(runningQuesChoosedOpt == 1) {
			option1Radio.setChecked(true);
		}
		option2Radio = (RadioButton) newSubjectRow.findViewById(R.id.option2);
		option2Radio.setText(Html.fromHtml(option2));
		if(runningQuesChoosedOpt == 2) {
			option2Radio.setChecked(true);
		}
		option3Radio = (RadioButton) newSubjectRow.findViewById(R.id.option3);
		// Option 3 is hidden when it is null, blank or the literal text null, and a hidden button
		// is never checked; INVISIBLE keeps its space in the row.
		if (option3 == null || option3.trim().length() == 0 || option3.equals("null")) {
			option3Radio.setVisibility(View.INVISIBLE);
		} else {
			option3Radio.setVisibility(View.VISIBLE);
			option3Radio.setText(Html.fromHtml(option3));
			if(runningQuesChoosedOpt == 3) {
				option3Radio.setChecked(true);
			}
		}
		
		option4Radio = (RadioButton) newSubjectRow.findViewById(R.id.option4);
		if (option4 == null || option4.trim().length() == 0 || option4.equals("null")) {
			option4Radio.setVisibility(View.INVISIBLE);
		} else {
			option4Radio.setVisibility(View.VISIBLE);
			option4Radio.setText(Html.fromHtml(option4));
			if(runningQuesChoosedOpt == 4) {
				option4Radio.setChecked(true);
			}
		}
		
		// A stored choice above 0 means the question was answered before this screen opened, so
		// the stored status is shown and not recomputed.
		if(runningQuesChoosedOpt > 0) {
			String s = runningQuestion.getCorrectStatus() == 1 ?
					 CORRECT_ANSWER : (WRONG_ANSWER+". Correct Answer:"+answer);
			answerStatusTextView = (TextView) findViewById(R.id.answerStatusTextView);
			answerStatusTextView.setText(s);
		}
		
		// Index 0 puts the newest row at the top of the table.
		questionTableScrollView.addView(newSubjectRow, 0);
		if(runningQuesChoosedOpt > 0) {
			doneAnswerButton.setText(GO_NEXT);
		}
		doneAnswerButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Creates the shared client on first call with all three timeouts set to HTTP_TIMEOUT; later
	 * calls return the same instance without any locking.
	 */
	private static HttpClient getHttpClient() {
		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient();
			final HttpParams params = mHttpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
			ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
		}
		return mHttpClient;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_online_test_start_ques_ans, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // Settings opens MainActivity, while exit first asks for confirmation and then starts
        // MainActivity with CLEAR_TOP and an EXIT extra set to true.
        if (id == R.id.action_settings) {
        	Intent intent = new Intent(this, MainActivity.class);
        	startActivity(intent);
        } else if (id == R.id.action_exit) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.exit_subject);
	    	// Here the negative button carries the exit label and the positive button carries
	    	// cancel.
	    	builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getApplicationContext(), MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXIT", true);
					startActivity(intent);
				}
			});
	    	builder.setPositiveButton(R.string.cancel, null);
	    	builder.setMessage(R.string.exit_message);
	    	AlertDialog alertDialog = builder.create();
	    	alertDialog.show();
	    }

        // Both branches still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Drives the single button in two modes chosen by its label: while it reads Done it grades the
     * choice, and otherwise it navigates.
     */
    class QuestionAnsweredListener implements View.OnClickListener {
		public QuestionAnsweredListener() {
		
		}
		
		public void onClick(View view) {
			if (DONE.equals(doneAnswerButton.getText())) {
				String status = WRONG_ANSWER;
				// Stays 0 when no radio button is checked, so an empty choice grades as wrong
				// unless answer is 0.
				int choosedOption = 0;
				if(option1Radio.isChecked()) {
					choosedOption = 1;
				} else if(option2Radio.isChecked()) {
					choosedOption = 2;
				} else if(option3Radio.isChecked()) {
					choosedOption = 3;
				} else if(option4Radio.isChecked()) {
					choosedOption = 4;
				}
				
				// With answer 2 and option 2 checked the status is Correct Answer; with option 4
				// checked it becomes Incorrect Answer. Correct Answer:2.
				if(Integer.parseInt(answer) == choosedOption) {
					status = CORRECT_ANSWER;
				} else {
					status += ". Correct Answer:"+answer;
				}
				
				// runningQuestion is the same object held in questions, so these writes reach the
				// list that is forwarded below.
				runningQuestion.setChoosedOption(choosedOption);
				runningQuestion.setCorrectStatus(status.equals(CORRECT_ANSWER) ? 1 : 0);
				
				answerStatusTextView = (TextView) findViewById(R.id.answerStatusTextView);
				answerStatusTextView.setText(status);
			
				doneAnswerButton.setText(GO_NEXT);
			} else {
				Intent intent;
				// If a following question exists, this same activity is started again for it;
				// after the last question, the list screen is opened with the total count.
				if(nextQuesNo != null) {
					intent = new Intent().setClass(getBaseContext(), OnlineTestStartQuesAns.class);
		        	intent.putExtra(OnlineTestQuestions.QUES_NO, nextQuesNo);
				} else {
					intent = new Intent().setClass(getBaseContext(), OnlineTestQuestions.class);
		        	intent.putExtra(OnlineTestStart.WB_QUES_CNT, ""+questions.size());
				}
	        	
		        intent.putExtra(OnlineTestStart.WB_QUIZ, quizId);
		        intent.putExtra(OnlineTestStart.WB_SUBJECT, subject);
		        // nextQuesIndex is sent on both paths and is 0 when there is no following
		        // question.
		        intent.putExtra(OnlineTestQuestions.QUES_INDEX, nextQuesIndex);
		        intent.putParcelableArrayListExtra(OnlineTestQuestions.QUESTION_LIST, questions);
		        
				startActivity(intent);
			}
		}
	}
    
    /**
     * Fetches the running question's text and options: the progress dialog opens on the UI thread,
     * the download runs in the background, and parsing and row building run back on the UI thread.
     */
    private class QuestionAnswerRetrieveTask extends AsyncTask<String, String, String> {
    	private ProgressDialog progress;
    	/**
    	 * Stays null when the request or the read fails, and onPostExecute shows that as the
    	 * network error dialog.
    	 */
    	String result = null;
    	
    	protected void onPreExecute() {
    		progress = ProgressDialog.show(OnlineTestStartQuesAns.this, "Please wait...", "Retrieving data ...", true);
    	}
    	
		@Override
		protected String doInBackground(String... arg0) {
			HttpClient client = getHttpClient();
			HttpGet request = new HttpGet();

			// fetch results from the server
			try {
				// A bad URI is only printed, and execution continues to the request below.
				String reqUrl = wbSubjectsURL+quesNo;
				request.setURI(new URI(reqUrl));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			
			InputStream inputStream = null;
			try {
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();

				// Lines are read as UTF-8 and rejoined with a newline after each one, so the
				// parser gets the body with its line breaks plus a trailing one.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder theStringBuilder = new StringBuilder();
			
				String line = null;
				while ((line = reader.readLine()) != null) {
					theStringBuilder.append(line + "\n");
				}
				result = theStringBuilder.toString();
			} catch (Exception e) {
				if (progress != null) {
					progress.dismiss();
				}
				e.printStackTrace();
			} finally {
				// The stream is closed on every path, and any error while closing is ignored.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception squish) {
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// nothing was retrieved, e.g. the request failed
				if (result == null) {
					new AlertDialog.Builder(OnlineTestStartQuesAns.this).setTitle(getResources().getString(R.string.app_name))
							.setMessage(getResources().getString(R.string.internet_error)).setPositiveButton("OK", null).show();
					return;
				}
				// The expected shape is an array of arrays of objects, each holding question and
				// option1 to option4, and every object adds one row. A missing key or a different
				// shape throws JSONException, which is only printed, and any rows already added
				// are kept.
				JSONArray subjectArray = new JSONArray(result);
				for (int i = 0; i < subjectArray.length(); i++) {
					JSONArray subJSONArray = subjectArray.getJSONArray(i);
					for (int j = 0; j < subJSONArray.length(); j++) {
						JSONObject jsonObject = subJSONArray.getJSONObject(j);
						String question = jsonObject.getString("question");
						String option1 = jsonObject.getString("option1");
						String option2 = jsonObject.getString("option2");
						String option3 = jsonObject.getString("option3");
						String option4 = jsonObject.getString("option4");
						updateQuestion(question, option1, option2, option3, option4);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// The dialog is dismissed on every path: after success, after a parse error, and
				// after a null result.
				if (progress != null) {
					progress.dismiss();
				}
			}
		}

	}
    
    /**
     * Returns to the question list with the same extras as the answer listener's last-question
     * path, including any answers recorded on this screen.
     */
    class ViewQuestionListListener implements View.OnClickListener {
		public ViewQuestionListListener() {
		
		}
		
		public void onClick(View view) {
			Intent intent = new Intent().setClass(getBaseContext(), OnlineTestQuestions.class);
        	intent.putExtra(OnlineTestStart.WB_QUES_CNT, ""+questions.size());
	        intent.putExtra(OnlineTestStart.WB_QUIZ, quizId);
	        intent.putExtra(OnlineTestStart.WB_SUBJECT, subject);
	        intent.putExtra(OnlineTestQuestions.QUES_INDEX, nextQuesIndex);
	        intent.putParcelableArrayListExtra(OnlineTestQuestions.QUESTION_LIST, questions);
	        
			startActivity(intent);
		}
	}
    
    /**
     * Start and stop are reported to the analytics tracker so that it brackets the time this
     * screen is visible.
     */
    public void onStart(){
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	public void onStop(){
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * True only when an active network exists and reports itself connected; a null active network
	 * counts as offline.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
