/*
 * Shows the questions of a chosen quiz, lets the user open each one, and reports a final score.
 * onCreate reads the quiz id, subject and question count from the launching intent.
 * QuestionListRetrieveTask then fetches question ids and answers as JSON and adds one clickable
 * row per question. Each row launches OnlineTestStartQuesAns with a question list. When a question
 * list arrives in this activity's own intent, rows show Correct, Incorrect or Not Answered.
 * FinishTestListener computes a percentage from that list, shows it, and FinishTestTask posts it
 * to the server.
 */
package app.wb.com.wbapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMSDK;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineTestQuestions extends ActionBarActivity {
	
	/**
	 * Prefix for each row label; the row number is the index plus one, so index 0 reads as
	 * Question 1.
	 */
	private static final String QUESTION = "Question ";

	public static final String QUES_NO         = "com.wb.app.QUESNO";
	public static final String ANSWER_NO       = "com.wb.app.ANSWERNO";
	public static final String QUES_INDEX      = "com.wb.app.QUESINDEX"; 
	public static final String QUESTION_LIST   = "quesList";

	/**
	 * Thirty seconds in milliseconds, applied in getHttpClient to connecting, socket reads and
	 * waiting for a pooled connection.
	 */
	public static final int HTTP_TIMEOUT = 30 * 1000;
	
	/**
	 * The base address comes from the quiz.server system property when it is set, otherwise from
	 * the built-in default. QuestionListRetrieveTask appends the question count here, then
	 * wbSubjectsURL2, then the quiz id.
	 */
	public static final String wbSubjectsURL1 	 = System.getProperty("quiz.server", "http://www.quizsite.example") + "/online_test_start_ws.php?cnt_ques=";
	public static final String wbSubjectsURL2 	 = "&quiz=";
	public static final String wbFinishTestURL	 = System.getProperty("quiz.server", "http://www.quizsite.example") + "/online_test_finish_ws.php";
	public static final String EMPTY_STRING 	 = "";
	
	
	/**
	 * Static, so one lazily built client is shared by every instance of this activity and by its
	 * tasks.
	 */
	private static HttpClient mHttpClient;
	private TextView selSubjectTextView;
	private TableLayout questionTableScrollView;
	private Button finishTestButton;

	/**
	 * Filled by QuestionListRetrieveTask with one entry per fetched question; its size is the
	 * divisor for the score.
	 */
	public  ArrayList<Question>  questions;
	/**
	 * List received under QUESTION_LIST, the same key used when launching OnlineTestStartQuesAns.
	 * When it is null or empty, row labels carry no status and the score is 0.
	 */
	public  ArrayList<Question>  intentQuestions ;
	String quizId;
	String subject;
	String quesCnt;
	
	/**
	 * When activity is created, this method is invoked.
	 * Initialization of UI components and beans and variables are done here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMSDK.initialize(this);
		setContentView(R.layout.activity_online_test_questions);
		MMAdView adView = (MMAdView) findViewById(R.id.adView);

		// give the ad view its default id and request an ad
        adView.setId(MMSDK.getDefaultAdId());
        adView.getAd();
        // Created before the fetch starts, so onPostExecute can append to it.
        questions = new ArrayList<Question>( );
        
		Intent intent = getIntent();
		quizId  = intent.getStringExtra(OnlineTestStart.WB_QUIZ);
		subject = intent.getStringExtra(OnlineTestStart.WB_SUBJECT);
		quesCnt = intent.getStringExtra(OnlineTestStart.WB_QUES_CNT);
		selSubjectTextView = (TextView) findViewById(R.id.selSubjectTextView);
		selSubjectTextView.setText(subject);
		intentQuestions = intent.getParcelableArrayListExtra(OnlineTestQuestions.QUESTION_LIST);
		questionTableScrollView = (TableLayout)findViewById(R.id.questionTableScrollView);
		questionTableScrollView.removeAllViewsInLayout();
		// When offline, only the dialog appears and no fetch runs, so no question rows are added.
		if(!isNetworkAvailable()) {
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.app_name))
			.setMessage(getResources().getString(R.string.internet_error))
			.setPositiveButton("OK", null)
			.show();
		}else{
			new QuestionListRetrieveTask().execute();
		}
		
		// Assigned after execute() but still before any row is inserted. onPostExecute runs on the
		// main thread only after onCreate returns, and insertSubjectInScrollView uses this field.
		finishTestButton = (Button)findViewById(R.id.finishTestButton);
		finishTestButton.setOnClickListener(new FinishTestListener());
	}
	
	
    /**
     * A null question id is skipped; any other id gets its row.
     */
    private void updatedSubjectList( String quesNo, String answer, int arrIndex) {
        if(quesNo != null){
        	insertSubjectInScrollView(quesNo, answer, arrIndex);
        }
    }
	private void insertSubjectInScrollView( String quesNo, String answer, int arrIndex ) {
		LayoutInflater layoutInflater = (LayoutInflater)
        		this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View newSubjectRow = layoutInflater.inflate(R.layout.question_no_row, null);
        
        TextView newSubjectTextView = (TextView) newSubjectRow.findViewById(R.id.questionNoTextView);
        String quesNoStatus = QUESTION + (arrIndex+1);
        // Status is read from the received list at the row's index. A chosen option above zero
        // counts as answered; a correct status of 1 then gives Correct, and any other value gives
        // Incorrect.
        if(this.intentQuestions != null && this.intentQuestions.size() > 0) {
        	Question intentQuestion = this.intentQuestions.get(arrIndex);
        	if(intentQuestion.getChoosedOption() > 0) {
        		quesNoStatus = quesNoStatus + " - " + (intentQuestion.getCorrectStatus() == 1 ? "Correct" : "Incorrect");
        	} else {
        		quesNoStatus = quesNoStatus + " - Not Answered";
        	}
        }
        newSubjectTextView.setText(Html.fromHtml(" &#8594; "+quesNoStatus));
        // Each row gets its own listener holding that row's question id, answer and index.
        newSubjectTextView.setOnClickListener(new GoOnlineTestStartListener(quesNo, answer, arrIndex));
        // Made visible as soon as the first row exists.
        finishTestButton.setVisibility(View.VISIBLE);
        // The row's position in the table follows arrIndex rather than the order of arrival.
        questionTableScrollView.addView(newSubjectRow, arrIndex);
	}
	
	/**
	 * Builds the shared client on first use and applies HTTP_TIMEOUT to connecting, reading and
	 * pool waits; later calls return the same instance.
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
		getMenuInflater().inflate(R.menu.menu_online_test_questions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Settings returns to MainActivity. Exit also goes there, but clears the activities above
		// it and sets the EXIT extra. Both branches still fall through to the superclass.
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} else if (id == R.id.action_exit) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the stop call in onStop, so the tracker records the span while this screen
		// is started.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);


	}
	
	/**
	 * False when there is no active network or when the active one is not connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
			= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	
	/**
	 * Opens one question in OnlineTestStartQuesAns; the index lets that screen find the question
	 * within the list passed along.
	 */
	class GoOnlineTestStartListener implements Button.OnClickListener {
		String quesNo;
		String answer;
		int quesIndex;
		
		public GoOnlineTestStartListener(String quesNo, String answer, int quesIndex) {
			this.quesNo   = quesNo;
			this.answer   = answer;
			this.quesIndex = quesIndex;
		}
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent().setClass(getBaseContext(), OnlineTestStartQuesAns.class);
		      
		    intent.putExtra(OnlineTestStart.WB_QUIZ, quizId);
		    intent.putExtra(OnlineTestStart.WB_SUBJECT, subject);
		    intent.putExtra(OnlineTestQuestions.QUES_NO, quesNo);
		    intent.putExtra(OnlineTestQuestions.QUES_INDEX, quesIndex);
		    
		    // The received list is forwarded when present, so earlier answers travel on; otherwise
		    // the freshly fetched list is sent.
		    if(intentQuestions != null && intentQuestions.size() > 0) {
		    	intent.putParcelableArrayListExtra(OnlineTestQuestions.QUESTION_LIST, intentQuestions);
		    }else{
		    	intent.putParcelableArrayListExtra(OnlineTestQuestions.QUESTION_LIST, questions);
		    }
		    
		    startActivity(intent);
		}
	}

	class FinishTestListener implements Button.OnClickListener {
		
		public FinishTestListener() {
		}
		
		@Override
		public void onClick(View view) {
			// Score stays 0 when no answered list exists, so 0 is also the value posted.
			int score =0;
			String scoreString;
			// The button text doubles as state: the first press scores the test and relabels the
			// button, and a later press goes to MainActivity.
			if("Finish Test".equals(finishTestButton.getText())) {
				int totalQuestions = questions.size();
				if(intentQuestions != null && intentQuestions.size() > 0) {
					int noOfcorrectAnswer=0;
					for(Question question : intentQuestions) {
						if(question.getCorrectStatus() == 1) {
							noOfcorrectAnswer++;
						}
					}
					// Integer percentage, truncated down. For example, 7 correct of 10 questions
					// gives 70, and 2 of 3 gives 66.
					score = noOfcorrectAnswer*100/totalQuestions;
					scoreString	="Score Percentage = " + score +"%";	
				} else {
					scoreString	="Score Percentage = 0%";	
				}
				
				TextView scoreTextView = (TextView) findViewById(R.id.scoreTextView);
			    scoreTextView.setText(scoreString);
			    finishTestButton.setText("Try Another Test");
			    // The score is passed as a string, and the upload runs off the main thread.
			    new FinishTestTask(""+score).execute();
			} else {
				Intent intent = new Intent(OnlineTestQuestions.this, MainActivity.class);
				startActivity(intent);
			}
			
		}
	}
	
	/**
	 * Fetches the question list while a non-cancelable progress dialog is shown. doInBackground
	 * returns the raw body, or null on failure, and onPostExecute parses it and builds the rows.
	 */
	private class QuestionListRetrieveTask
	extends AsyncTask<String, String, String> {
		String result = null ;
		private ProgressDialog progress;
		@Override
		protected void onPreExecute() {
		    progress = ProgressDialog.show(OnlineTestQuestions.this, "Please wait...", "Retrieving data ...", true);
		}

		@Override
		protected String doInBackground(String... passing) {
			
			HttpClient client = getHttpClient();
			HttpGet request = new HttpGet();
			try {
				// For example, a count of 20 and quiz 5 produce the start page address ending in
				// cnt_ques=20&quiz=5.
				String reqUrl = wbSubjectsURL1 + quesCnt + wbSubjectsURL2 + quizId;
				request.setURI(new URI(reqUrl));	
			} catch( URISyntaxException e) {
				e.printStackTrace();
			}
			InputStream inputStream = null;	
			
			try {
				HttpResponse response = client.execute(request);
				final HttpEntity ent = response.getEntity();
				inputStream =ent.getContent();
				
				// The body is decoded as UTF-8 and rebuilt line by line, with a newline after each
				// line.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder theStringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    theStringBuilder.append(line + "\n");
                }
                result = theStringBuilder.toString();
			} catch(Exception e) {
				// On any failure result stays null, which onPostExecute turns into the internet
				// error dialog.
				if (progress != null) {
			         progress.dismiss();
				}
				e.printStackTrace();
			} finally {
				// Errors from closing are ignored, including the one thrown when the stream was
				// never opened.
				try{inputStream.close();} catch(Exception ignore){}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// nothing was retrieved
				if (result == null) {
					new AlertDialog.Builder(OnlineTestQuestions.this).setTitle(getResources().getString(R.string.app_name))
							.setMessage(getResources().getString(R.string.internet_error)).setPositiveButton("OK", null).show();
					return;
				}
				// Expects an outer array of arrays, each inner element an object with quesId and
				// answer strings. A JSON error stops the loop but keeps the rows already added.
				JSONArray subjectArray = new JSONArray(result);
				
				for(int i=0; i<subjectArray.length(); i++) {
					
					JSONArray subJSONArray = subjectArray.getJSONArray(i);
					for(int j=0; j<subJSONArray.length(); j++) {
						JSONObject jsonObject  = subJSONArray.getJSONObject(j);
						String quesNo          = jsonObject.getString("quesId");
						String answer          = jsonObject.getString("answer");
						OnlineTestQuestions.this.questions.add(new Question(quesNo, answer, 0, 0));
						// Rows are positioned and numbered by the outer index i.
						updatedSubjectList(quesNo, answer, i);
						
					}
				}
			} catch(JSONException jsonException) {
				jsonException.printStackTrace();
			} finally {
				// The dialog is dismissed on every path, including the early return for a null
				// result.
				if (progress != null) {
			         progress.dismiss();
			    }
			}
		}
	}
	/**
	 * Posts the quiz id, score and question count as a form body to the finish page. The reply is
	 * consumed but not examined, and nothing happens once the task finishes.
	 */
	private class FinishTestTask extends AsyncTask<String, String, String> {
	    private String score;
	    
	    public FinishTestTask(String score) {
			this.score    = score;
		}

	    @Override
	    protected String doInBackground(String... passing) {
	    	Log.d("quiz ", quizId +"-"+ score +" - WS:"+wbFinishTestURL);
	        HttpClient client = getHttpClient();
	        HttpPost httpPost = new HttpPost();
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        nameValuePairs.add(new BasicNameValuePair("quiz", quizId)); 
			nameValuePairs.add(new BasicNameValuePair("score", score));
			nameValuePairs.add(new BasicNameValuePair("quesCnt", quesCnt));
				
	        try {
	        	// If building the entity or the address fails, the error is only logged and the
	        	// request is still attempted.
	        	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    httpPost.setURI(new URI(wbFinishTestURL));
	        } catch (URISyntaxException e) {
	        	e.printStackTrace();
	        } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	  
	        try {
	            // reading the reply frees the client's one connection for the next request
	            EntityUtils.consume(client.execute(httpPost).getEntity());
	        } catch(Exception ex) {
	        	ex.printStackTrace();
	        }
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    }

	}


}
