/*
 * Robolectric tests of TextBoxActivity. Each test builds the activity through start, drives one
 * input path (a back press, a tap followed by idle time, a rotation, a speech result or an
 * activity result) and checks how the activity finishes. The rule type in the intent decides the
 * keyboard type and whether a speech recognizer is created.
 */
package com.cylara.mobiaudit.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import com.NEWmobiAudit.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The comment box's rules: input types, the recorder rule, and the ways it returns its value. */
@RunWith(RobolectricTestRunner.class)
public class TextBoxActivityTest {

	/**
	 * setup() runs create, start and resume, so the text field and any recognizer exist before the
	 * test acts.
	 */
	private static TextBoxActivity start(int ruleType, String value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextBoxActivity.class)
				.putExtra("EXTRAKEY_VALUE", value)
				.putExtra("EXTRAKEY_TITLE", "<b>Comment</b>")
				.putExtra("EXTRAKEY_RULETYPE", ruleType)
				.putExtra("EXTRAKEY_STRING_DONE", "OK");
		return Robolectric.buildActivity(TextBoxActivity.class, intent).setup().get();
	}

	/**
	 * A returned value needs all three at once: the activity is finishing, the result code is
	 * RESULT_OK, and the result intent has action "RESULT_ACTION" with the value under
	 * EXTRAKEY_VALUE.
	 */
	private static void assertReturned(Activity activity, String value) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("RESULT_ACTION", result.getAction());
		assertEquals(value, result.getStringExtra("EXTRAKEY_VALUE"));
	}

	/**
	 * Sends a down and then an up at x = 2, two pixels above the root's bottom edge, a point
	 * outside the text field. Both events share one timestamp, so the tap has no duration.
	 */
	private static void tapBesideTheField(TextBoxActivity activity) {
		View root = activity.findViewById(R.id.root);
		long now = SystemClock.uptimeMillis();
		float y = root.getHeight() - 2;
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, y, 0));
	}

	@Test
	public void numericRulesTakeSignedNumbersOthersText() {
		// Rule 6 expects signed whole numbers and rule 4 adds the decimal flag. Rule 0 is compared
		// only on its class bits, so other text flags may be set.
		int signed = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		assertEquals(signed, ((MyEditText) start(6, "1").findViewById(R.id.textBox)).getInputType());
		assertEquals(signed | InputType.TYPE_NUMBER_FLAG_DECIMAL,
				((MyEditText) start(4, "1.5").findViewById(R.id.textBox)).getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT,
				((MyEditText) start(0, "x").findViewById(R.id.textBox)).getInputType() & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void backReturnsTheTrimmedText() {
		TextBoxActivity activity = start(0, "  a comment  ");
		activity.onBackPressed();
		assertReturned(activity, "a comment");
	}

	@Test
	public void idleAfterATouchBesideTheFieldReturnsTheText() {
		TextBoxActivity activity = start(0, "typed");
		tapBesideTheField(activity);
		// Idling for exactly IDLE_TIMEOUT_MS lets the delayed close that the touch posted run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyLinearLayout.IDLE_TIMEOUT_MS));
		assertReturned(activity, "typed");
	}

	@Test
	public void touchesRightAfterARotationDoNotClose() {
		TextBoxActivity activity = start(0, "typed");
		// An unchanged copy of the current configuration is enough. After it, the same tap and
		// idle time must leave the activity open.
		activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		tapBesideTheField(activity);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MyLinearLayout.IDLE_TIMEOUT_MS));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void recorderRuleReturnsTheRecognizedSpeech() {
		TextBoxActivity activity = start(26, "old");
		// Rule 26 makes setup create a speech recognizer. The shadow returns the latest one so
		// that a result list can be delivered to it.
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("spoken words")));
		shadowOf(recognizer).triggerOnResults(results);
		assertReturned(activity, "spoken words");
	}

	@Test
	public void lockScreenAnswer14ClosesWith14() {
		TextBoxActivity activity = start(0, "x");
		// Request code 44442 arrives with result code 14 and no data intent. The activity must
		// finish and pass 14 on as its own result code.
		activity.onActivityResult(44442, 14, null);
		assertTrue(activity.isFinishing());
		assertEquals(14, shadowOf(activity).getResultCode());
	}
}
