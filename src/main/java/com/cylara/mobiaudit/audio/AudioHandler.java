/*
 * Records one microphone clip to a file, lets the user play it back, and returns the clip's shown
 * length to the caller. A single integer state (1 idle, 2 recording, 3 recorded, 4 playing)
 * decides what each of the three buttons does in onClick. Each start helper fills the recorder or
 * player field, and the matching stop helper later releases it. The output path comes from the
 * launching intent's MediaStore.EXTRA_OUTPUT Uri when there is one, otherwise from
 * SurveyAudioAttachment, and it is read again at every new take. A PermissionManager asks for
 * RECORD_AUDIO in onCreate and is given the activity-result, permission-result and resume events;
 * a refusal that reaches its denied callback shows an error dialog whose button closes the screen.
 */
package com.cylara.mobiaudit.audio;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.b.PermissionCallback;
import com.cylara.mobiaudit.b.PermissionManager;
import com.cylara.mobiaudit.model.i18n.LocalizationManager;
import com.cylara.mobiaudit.survey.SurveyAudioAttachment;

import java.io.IOException;

public class AudioHandler extends AppCompatActivity
        implements View.OnClickListener, DialogInterface.OnClickListener, MediaPlayer.OnCompletionListener {

    /**
     * Static, so every instance of this activity shares the path. Each new take overwrites it
     * before recording, and playback reads whatever it holds at that moment.
     */
    private static String audioPath;
    /**
     * Non-null only between a successful startRecording and stopRecording.
     */
    private MediaRecorder recorder = null;
    /**
     * Non-null from startPlayback until stopPlayback releases it, either from a button or from
     * onCompletion.
     */
    private MediaPlayer player = null;

    private ImageButton startButton = null;
    private ImageButton previewButton = null;
    private ImageButton doneButton = null;
    // 1 = nothing recorded, 2 = recording, 3 = recorded, 4 = playing back
    private int state;
    private Chronometer timer;

    private PermissionManager permissionManager;

    /**
     * Sets a default path under external storage; onClick replaces it before each recording
     * starts.
     */
    public AudioHandler() {
        audioPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        audioPath += "/audiorecordtest.mp4";
    }

    private String localize(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    //player
    private void startPlayback() {
        // A new player is made for every preview. prepare() blocks, so start() runs only once the
        // file has been opened. On IOException only a log line is written, and the player stays in
        // the field so that stopPlayback still releases it.
        player = new MediaPlayer();
        try {
            player.setDataSource(audioPath);
            // The completion listener resets the preview icon and returns to state 3 when the clip
            // ends.
            player.setOnCompletionListener(this);
            player.prepare();
            player.start();
        } catch (IOException e) {
            Log.e("AudioRecord", "prepare() failed");
        }
    }

    private void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    //recorder
    private boolean startRecording() {
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: audio source, then output format, then file and encoder
        // settings, then prepare, then start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(audioPath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Sampling rate is 24000 Hz and the AAC bit rate is 36864 bits per second, in an MPEG-4
        // container.
        recorder.setAudioSamplingRate(24000);
        recorder.setAudioEncodingBitRate(36864);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("AudioRecord", "prepare() failed");
            recorder.release();
            recorder = null;
            return false;
        }
        try {
            // Catches any exception, not only IOException, because start() throws runtime
            // exceptions, for example when the microphone cannot be opened.
            recorder.start();
        } catch (Exception e) {
            // On either failure the recorder is released, so stopRecording finds none to stop. The
            // caller keeps the previous state, so the button icon does not change.
            recorder.release();
            recorder = null;
            Toast.makeText(getApplicationContext(),
                    localize("R.string.audio_handler_already_used"), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * stop() finishes the file before release() frees the recorder. The null check lets
     * onBackPressed and onDestroy both call this without effect when nothing is recording.
     */
    private void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the manager notice the return from the app settings page so that resume() can check
        // again.
        permissionManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes without setResult here, so the caller receives RESULT_CANCELED.
        // The later onDestroy finds both fields already null.
        super.onBackPressed();
        stopPlayback();
        stopRecording();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) { }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audioStart:
                Log.i("AudioRecord", "User tapped start button");
                switch (state) {
                    case 1:
                    case 3:
                        // The extra is used only when it is a Uri; a missing extra or any other
                        // Parcelable falls back to a new path from SurveyAudioAttachment.
                        Parcelable output = this.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                        audioPath = output != null && output instanceof Uri ? ((Uri) output).getPath() : SurveyAudioAttachment.createOutputUri(SurveyAudioAttachment.MEDIA_TYPE_AUDIO).toString();
                        audioPath = audioPath.replace("file://","");
                        // State, timer and icon change only when recording really started;
                        // otherwise the screen stays as it was.
                        if (startRecording()) {
                            state = 2;
                            // Setting the base to now makes the chronometer count from 00:00 for
                            // this take.
                            timer.setBase(SystemClock.elapsedRealtime());
                            timer.start();
                            startButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_normal));
                        }
                        Log.i("AudioRecord", audioPath);
                        break;
                    case 2:
                        startButton.setImageDrawable(getResources().getDrawable(R.drawable.record_normal));
                        // After stop the chronometer text keeps the clip's length, which Done and
                        // onSaveInstanceState read.
                        state = 3;
                        timer.stop();
                        stopRecording();
                        break;
                    case 4:
                        // Playback is released before a new take begins; the rest matches cases 1
                        // and 3.
                        stopPlayback();
                        Parcelable output2 = this.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                        audioPath = output2 != null && output2 instanceof Uri ? ((Uri) output2).getPath() : SurveyAudioAttachment.createOutputUri(SurveyAudioAttachment.MEDIA_TYPE_AUDIO).toString();
                        audioPath = audioPath.replace("file://","");
                        if (startRecording()) {
                            state = 2;
                            timer.setBase(SystemClock.elapsedRealtime());
                            timer.start();
                            startButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_normal));
                        }
                        Log.i("AudioRecord", audioPath);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.audioPreview:
                switch (state) {
                    case 1:
                        Toast.makeText(getApplicationContext(), localize("R.string.audio_handler_record_first"), Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 2:
                        Toast.makeText(getApplicationContext(),
                                localize("R.string.audio_handler_already_recording"), Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // The preview button becomes a stop control while playing; a second tap
                        // (state 4) reverses this.
                        previewButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_preview_normal));
                        startPlayback();
                        state = 4;
                        break;
                    case 4:
                        previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
                        stopPlayback();
                        state = 3;
                        break;
                }
                break;
            case R.id.audioDone:
                Log.i("AudioRecord", "User tapped done button");
                // Stopping first freezes the text, so the length extra matches what the user saw.
                timer.stop();
                Intent intent = new Intent();
                switch (state) {
                    case 1:
                        // Nothing was recorded, so the result is cancelled with an empty intent.
                        setResult(RESULT_CANCELED, intent);
                        finish();
                        break;
                    case 2:
                        // Recording is finished before returning, so the file is complete when the
                        // caller reads it.
                        stopRecording();
                        // The length is the chronometer's text, a CharSequence such as 01:23, not
                        // a number of milliseconds.
                        intent.putExtra("length", timer.getText());
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case 3:
                        intent.putExtra("length", timer.getText());
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                    case 4:
                        stopPlayback();
                        intent.putExtra("length", timer.getText());
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Called at the end of the clip, so Preview in state 3 can play it again from the start.
        previewButton.setImageDrawable(getResources().getDrawable(R.drawable.play_normal));
        stopPlayback();
        state = 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.audio_recorder);

        startButton = (ImageButton) findViewById(R.id.audioStart);
        startButton.setOnClickListener(this);
        doneButton = (ImageButton) findViewById(R.id.audioDone);
        doneButton.setOnClickListener(this);
        previewButton = (ImageButton) findViewById(R.id.audioPreview);
        previewButton.setOnClickListener(this);
        // Starts idle, or recorded with the clip's length when the screen is recreated (a
        // rotation) after a clip was taken; onSaveInstanceState keeps the two.
        state = savedInstanceState == null ? 1 : savedInstanceState.getInt("state", 1);
        timer = (Chronometer) findViewById(R.id.audioChrono);
        if (savedInstanceState != null && savedInstanceState.containsKey("length")) {
            timer.setText(savedInstanceState.getCharSequence("length"));
        }

        Log.i("AudioRecord", "Initialization Finished");

        // Only RECORD_AUDIO is checked by this manager.
        permissionManager = new PermissionManager(this, new String[] { Manifest.permission.RECORD_AUDIO });
        // The final dialog callback runs when the final error dialog's button is pressed, which
        // closes this screen. It is not run when permission is granted.
        permissionManager.setFinalDialogCallback(new PermissionCallback() {
            @Override
            public void onCallback() {
                finish();
            }
        });
        // Runs when permission is still missing after the settings page, or when the settings
        // dialog is cancelled. The error dialog's button then reaches the final callback above.
        permissionManager.setDeniedCallback(new PermissionCallback() {
            @Override
            public void onCallback() {
                permissionManager.showErrorDialog(localize("ma_permissions_audio_recorder_closing"));
            }
        });
        // No granted listener is set, so a grant needs no action here; the refusal paths go
        // through the two callbacks.
        permissionManager.check();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i("AudioRecord", "onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Needed because the manager only records the result here and shows dialogs later from
        // resume().
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any dialog deferred from a permission result is shown here, once the activity is in the
        // foreground.
        permissionManager.resume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A recording or playback ends in onDestroy, so the recreated screen holds a recorded clip.
        outState.putInt("state", state == 1 ? 1 : 3);
        // Restored in onCreate so the recreated screen shows the same length.
        outState.putCharSequence("length", timer.getText());
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i("AudioRecord", "onStop");
    }

    @Override
    protected void onDestroy() {
        // A screen destroyed while recording or playing (a rotation) finishes the file and frees the
        // microphone and the player.
        stopPlayback();
        stopRecording();
        super.onDestroy();
    }
}
