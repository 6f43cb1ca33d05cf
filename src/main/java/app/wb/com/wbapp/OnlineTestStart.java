/*
 * Lets the user choose how many questions of a quiz to attempt. onCreate reads the quiz id and
 * subject from its intent. If the device is online, SubjectQuestionCounterTask asks the server for
 * the quiz's question count. That count becomes one choice at each multiple of ten plus one for
 * the full total, each shown as a clickable row. A click launches OnlineTestQuestions with the
 * quiz id, subject and chosen count under the keys declared here.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class OnlineTestStart extends ActionBarActivity {
	
	/**
	 * Intent extra keys that OnlineTestQuestions reads back for the quiz, the subject and the
	 * chosen count.
	 */
	public static final String WB_QUIZ             = "com.wb.app.QUIZ";
	public static final String WB_SUBJECT          = "com.wb.app.SUBJECT";
	public static final String WB_QUES_CNT         = "com.wb.app.QUESCNT";
	
	public static final int HTTP_TIMEOUT = 30 * 1000;
	
	/**
	 * The base address comes from the quiz.server system property or the default, and the quiz id
	 * is appended directly after quiz=.
	 */
	public static final String wbSubjectsURL 	 = System.getProperty("quiz.server", "http://www.quizsite.example") + "/online_test_ques_cnt_ws.php?quiz=";
	public static final String EMPTY_STRING 	 = "";
	
	/**
	 * Static client for this activity, kept apart from the one in OnlineTestQuestions and built
	 * once on first use.
	 */
	private static HttpClient mHttpClient;
	private TextView selSubjectTextView;
	private TableLayout subjectTableScrollView;
	
	String quizId;
	String subject;
	
	/**
	 * When activity is created, this method is invoked.
	 * Initialization of UI components and beans and variables are done here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MMSDK.initialize(this);
		setContentView(R.layout.activity_online_test_start);
		
		MMAdView adView = (MMAdView) findViewById(R.id.adView);

		// give the ad view its default id and request an ad
        adView.setId(MMSDK.getDefaultAdId());
        adView.getAd();

		Intent intent = getIntent();
		quizId  = intent.getStringExtra(WB_QUIZ);
		subject = intent.getStringExtra(WB_SUBJECT);
		
		selSubjectTextView = (TextView) findViewById(R.id.selSubjectTextView);
		selSubjectTextView.setText(subject);
		subjectTableScrollView = (TableLayout)findViewById(R.id.subjectTableScrollView);
		subjectTableScrollView.removeAllViewsInLayout();
		
		
		// When offline, only the error dialog is shown and the list stays empty.
		if(!isNetworkAvailable()) {
			new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.app_name))
			.setMessage(getResources().getString(R.string.internet_error))
			.setPositiveButton("OK", null)
			.show();
		}else{
			new SubjectQuestionCounterTask().execute();
		}
	}
	
	
    /**
     * A null count is skipped.
     */
    private void updatedSubjectList( String quizCnt, int arrIndex) {
        if(quizCnt != null){
        	insertSubjectInScrollView(quizCnt, arrIndex);
        }
    }
	private void insertSubjectInScrollView( String quizCnt, int arrIndex ) {
		LayoutInflater layoutInflater = (LayoutInflater)
        		this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View newSubjectRow = layoutInflater.inflate(R.layout.question_count_row, null);
        
        TextView newSubjectTextView = (TextView) newSubjectRow.findViewById(R.id.questionCountTextView);
        // The label is the count followed by Questions, for example 20 Questions.
        newSubjectTextView.setText(Html.fromHtml(" &#8594; "+quizCnt+" Questions"));
        // The listener keeps the count string, so a click forwards exactly the number shown on the
        // row.
        newSubjectTextView.setOnClickListener(new GoOnlineTestStartListener(quizCnt));
        // arrIndex is the running row number from onPostExecute, so rows appear in ascending order
        // of count.
        subjectTableScrollView.addView(newSubjectRow, arrIndex);
	}
	
	/**
	 * Same lazy setup as in OnlineTestQuestions: timeouts of HTTP_TIMEOUT for connecting, reading
	 * and waiting for a pooled connection.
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
		getMenuInflater().inflate(R.menu.menu_online_test_start, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// Exit clears the activities above MainActivity and sets the EXIT extra; both branches
		// still defer to the superclass.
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
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);

	}
	
	/**
	 * True only when there is an active network and it is connected.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
			= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	
	class GoOnlineTestStartListener implements View.OnClickListener {

		String quizCnt;
		
		public GoOnlineTestStartListener(String quizCnt) {
			this.quizCnt = quizCnt;
		}
		
		@Override
		public void onClick(View view) {
			// The count travels as a string under WB_QUES_CNT; OnlineTestQuestions inserts it into
			// its question-list request address.
			Intent intent = new Intent(OnlineTestStart.this, OnlineTestQuestions.class);
			intent.putExtra(WB_QUIZ, quizId);
			intent.putExtra(WB_SUBJECT, subject);
			intent.putExtra(WB_QUES_CNT, quizCnt);
		    startActivity(intent);
		}
	}

	/**
	 * Fetches the quiz's question count behind a progress dialog; a null result from
	 * doInBackground means the request failed.
	 */
	private class SubjectQuestionCounterTask
	extends AsyncTask<String, String, String> {
		String result = null ;
		private ProgressDialog progress;
		@Override
		protected void onPreExecute() {
		    progress = ProgressDialog.show(OnlineTestStart.this, "Please wait...", "Retrieving data ...", true);
		}

		@Override
		protected String doInBackground(String... passing) {
			
			HttpClient client = getHttpClient();
			HttpGet request = new HttpGet();
			try {
				// For quiz 5 this requests the count page with quiz=5.
				String reqUrl = wbSubjectsURL + quizId;
				request.setURI(new URI(reqUrl));	
			} catch( URISyntaxException e) {
				e.printStackTrace();
			}
			InputStream inputStream = null;	
			
			try {
				HttpResponse response = client.execute(request);
				final HttpEntity ent = response.getEntity();
				inputStream =ent.getContent();
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder theStringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    theStringBuilder.append(line + "\n");
                }
                result = theStringBuilder.toString();
			} catch(Exception e) {
				// A failure leaves result null, which onPostExecute reports with the internet
				// error dialog.
				if (progress != null) {
			         progress.dismiss();
				}
				e.printStackTrace();
			} finally {
				// When the stream was never opened, close throws, and that error is ignored.
				try{inputStream.close();} catch(Exception ignore){}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// nothing was retrieved
				if (result == null) {
					new AlertDialog.Builder(OnlineTestStart.this).setTitle(getResources().getString(R.string.app_name))
							.setMessage(getResources().getString(R.string.internet_error)).setPositiveButton("OK", null).show();
					return;
				}
				JSONArray subjectArray = new JSONArray(result);
				// Each cnt found overwrites the previous one, so only the last object's value is
				// used.
				String quizCnt = null;
				int i;
				for(i=0; i<subjectArray.length(); i++) {
					JSONArray subJSONArray = subjectArray.getJSONArray(i);
					for(int j=0; j<subJSONArray.length(); j++) {
						JSONObject jsonObject  = subJSONArray.getJSONObject(j);
						quizCnt = jsonObject.getString("cnt");
					}
				}
				// Nothing is listed when no cnt was found.
				if(quizCnt != null){
					// one row per multiple of ten questions, plus one for the full count
					int quizTotalCnt = Integer.parseInt(quizCnt);
					int quizTotalLoopCnt = 0;
					// For 25 questions, i hits 10, 20 and 25, giving rows at positions 0, 1 and 2.
					// For 30, the last row is 30 and appears once, because both conditions share
					// one check. For 7 only a 7 row appears, and for 0 there are none.
					for(i=1; i<=quizTotalCnt; i++) {
						if(i%10==0 || i==quizTotalCnt) {
							updatedSubjectList(""+i, quizTotalLoopCnt);
							quizTotalLoopCnt++;
						}					
					}	
				}
				
			} catch(JSONException jsonException) {
				jsonException.printStackTrace();
			} finally {
				// Dismissed on every path, including the early return for a null result.
				if (progress != null) {
			         progress.dismiss();
			    }
			}		
		}
	}
	
}
