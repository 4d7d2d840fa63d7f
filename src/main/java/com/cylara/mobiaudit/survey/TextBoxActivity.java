/*
 * Full-screen editor for one survey text answer. It reads the current value, title, hint, done
 * label and rule type from the intent. returnResult sends back the trimmed text under
 * EXTRAKEY_VALUE with RESULT_OK and finishes. The done button, the keyboard Done action, the back
 * key, an idle timeout after touch, a finished recording and pausing while SurveyActivity's
 * polling task exists all lead to returnResult. The survey's active-time counter is stopped and
 * started with this activity's pause and resume.
 */
package com.cylara.mobiaudit.survey;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.model.SessionLogger;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.recorder.AudioRecorder;
import com.cylara.mobiaudit.recorder.RecorderCallback;

public class TextBoxActivity extends AppCompatActivity implements MyLinearLayout.TouchListener {

	private static final int REQUEST_FOR_DIALOG = 44442;

	private String localize(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	private void applyLocalizedTexts() {
		Button buttonDone = (Button) findViewById(R.id.buttonDone);
		buttonDone.setText(localize("R.string.button_done"));
		MyEditText editText = (MyEditText) findViewById(R.id.textBox);
		editText.setHint(localize("R.string.hint_enter_comment"));
	}

	private RecorderCallback recorderCallback = new RecorderCallback() {

		@Override
		public void onRecorded(int type, String data) {
			try {
				// The recording replaces the whole text and ends editing at once.
				editText.getEditableText().clear();
				editText.getEditableText().append(data);
				returnResult();
			} catch (Exception e) {
			}
		}
	};

	private TextView titleView;
	MyLinearLayout rootLayout;
	/**
	 * userTouched and lastTouchTime decide whether onIdleTimeout may close the editor.
	 */
	boolean userTouched = false;
	private long lastTouchTime = 0L;
	MyEditText editText;
	private boolean skipNextLock;
	private AudioRecorder recorder;
	private boolean resultReceived;

	/**
	 * Set by returnResult, so onPause does not return a second time after an explicit finish.
	 */
	private boolean resultSent;
	
	private void pausePollingTask() {
		if (SurveyActivity.sPollingTask != null) {
			try {
				SurveyActivity.sPollingTask.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void returnResult() {//when the dialogue or activity is over
		resultSent = true;
		Intent result = new Intent("RESULT_ACTION");
		// Surrounding whitespace is dropped, so "  ab " comes back as "ab".
		String text = editText.getText().toString().trim();
		result.putExtra("EXTRAKEY_VALUE", text);
		editText.logEditEvent();
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {//function to get the activity result
    if (requestCode == REQUEST_FOR_DIALOG) {
      // Code 12 only sets a flag; code 14 is passed on to this activity's caller, and the activity
      // finishes.
      if (resultCode == 12) {
        resultReceived = true;
      } else if (resultCode == 14) {
        setResult(14);
        finish();
      }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

  @Override
  public void onBackPressed() {
    returnResult();
    super.onBackPressed();
  }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A rotation clears the touch flag and stamps the time, so the idle check needs a new
		// touch and restarts its 1000 ms window.
		userTouched = false;
		lastTouchTime = SystemClock.uptimeMillis();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar(); //To hide the title of the action bar
		if (actionBar != null) {
			actionBar.hide();
		}
		setContentView(R.layout.textbox_activity);
		applyLocalizedTexts();
		Intent intent = getIntent();

		String value = intent.getStringExtra("EXTRAKEY_VALUE");
		String title = intent.getStringExtra("EXTRAKEY_TITLE");
		int ruleType = intent.getIntExtra("EXTRAKEY_RULETYPE", 0);
		final String done = intent.getStringExtra("EXTRAKEY_STRING_DONE");
		String hint = intent.getStringExtra("EXTRAKEY_STRING_HINT");
		boolean singleLine = intent.getBooleanExtra("EXTRAKEY_SINGLE_LINE", false);

		SessionLogger.logEvent("C", "");

		titleView = (TextView) findViewById(R.id.title);
		rootLayout = (MyLinearLayout) findViewById(R.id.root);
		rootLayout.setListener(this);

		titleView.setText(Html.fromHtml(title));
		editText = (MyEditText) findViewById(R.id.textBox);
		editText.setHint(hint);
		// Rule type 6 gets signed integers and rule type 4 signed decimals. Any other type stays
		// as text, single-line only when the extra asks for it.
		if (ruleType == 6) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else if (ruleType != 4) {
			if (singleLine) {
				editText.setSingleLine(singleLine);
			}
		} else {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}

		editText.getEditableText().clear(); //Get the value set by the previous activity and show it in the edit text
		editText.getEditableText().append(value);
		try {
			// Puts the cursor after the existing text, so typing continues from the end.
			editText.setSelection(value.length());
		} catch (Exception e) {
			e.printStackTrace();
		}
		editText.activity = this;

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() { //for done button
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					returnResult();
				}
				// Returning false lets the default editor action handling still run after the
				// result is returned.
				return false;
			}
		});

		// A second keyboard request 200 ms later backs up the immediate one below, in case that
		// first request comes before the view can accept input.
		editText.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		}, 200);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0); //Show keyboard as the activity starts
		Button buttonDone = (Button) findViewById(R.id.buttonDone);
		buttonDone.setText(done);

		buttonDone.setOnClickListener(new View.OnClickListener() { //When we press the done button => activity finishes
			@Override
			public void onClick(View arg0) {
				returnResult();
			}
		});

		resultReceived = true;
		// Rule type 26 attaches an AudioRecorder, which fills the answer through recorderCallback.
		if (ruleType == 26) { //Recorder logic
			recorder = new AudioRecorder(this, recorderCallback);
		}

	}

	@Override
	protected void onPause() {
		try {
			SurveyActivity.sInstance.survey.activeTimeStop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Leaving while SurveyActivity's polling task exists pauses polling and returns the
		// current text, so the answer is kept. resultSent stops a repeat after an explicit return.
		if (!resultSent && SurveyActivity.sPollingTask != null) {
			pausePollingTask();
			returnResult();
		}
		super.onPause();
		// One pause can be exempted from marking the app backgrounded; the flag is then cleared.
		if (skipNextLock) {
			skipNextLock = false;
		} else {
			MobiAuditApplication.markBackgrounded();
		}
		if (recorder != null) {
			recorder.pause();
		}
	}

	@Override
	protected void onResume() {
		// A synthetic down-and-up tap at (0,0) is sent to the edit box on every resume.
		editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		super.onResume();

		try {
			SurveyActivity.sInstance.survey.activeTimeStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resultReceived = false;
		if (recorder != null) {
			recorder.resume();
		}
	}

	@Override
	public void onIdleTimeout() {
		// The editor closes on timeout only after a touch, and only if no time was stamped or more
		// than 1000 ms have passed. Example: stamp 5000, now 5800 is ignored; now 6200 returns the
		// result.
		if (userTouched) {
			if (lastTouchTime == 0L || SystemClock.uptimeMillis() - lastTouchTime > 1000L) {
				returnResult();
			}
		}
	}

	@Override
	public void onUserTouch() {
		userTouched = true;
	}
}
