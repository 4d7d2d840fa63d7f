package com.cylara.mobiaudit.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Dictation for a comment box: listens to the microphone while the screen is in front and hands
 * the recognized text to the callback once the speaker stops.
 */
public class AudioRecorder implements RecognitionListener {

	/** data of {@link RecorderCallback#onRecorded(int, String)} is recognized text */
	public static final int TYPE_TEXT = 0;

	private final RecorderCallback callback;
	private final SpeechRecognizer recognizer;
	private final Intent recognizerIntent;
	private boolean listening;
	private boolean delivered;

	public AudioRecorder(Activity context, RecorderCallback callback) {
		this.callback = callback;
		recognizer = SpeechRecognizer.createSpeechRecognizer(context);
		recognizer.setRecognitionListener(this);
		recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
	}

	/** Starts listening, unless a result was already handed on. */
	public void resume() {
		if (!listening && !delivered) {
			listening = true;
			recognizer.startListening(recognizerIntent);
		}
	}

	/** Stops listening while the screen is not in front; what was said so far is dropped. */
	public void pause() {
		if (listening) {
			listening = false;
			recognizer.cancel();
		}
	}

	@Override
	public void onResults(Bundle results) {
		listening = false;
		ArrayList<String> texts = results == null ? null : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (texts != null && !texts.isEmpty()) {
			delivered = true;
			recognizer.destroy();
			callback.onRecorded(TYPE_TEXT, texts.get(0));
		}
	}

	@Override
	public void onError(int error) {
		// Nothing understood: the box stays open for typing.
		listening = false;
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
	}

	@Override
	public void onRmsChanged(float rmsdB) {
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
}
