/*
 * Runs the platform speech recognizer, using the optional "hint" extra as its prompt. It passes
 * the top transcript, or a cancel, to the SpeechRequest singleton keyed by the "uuid" extra, then
 * finishes. The id and hint are saved across recreation, and the recognizer starts only on a fresh
 * create. If no recognizer app is installed, a cancel is reported at once.
 */
package hk.renronor.smv.androiddriver.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.helpers.speechrequest.SpeechRequest;

import java.util.ArrayList;

public class SpeechActivity extends Activity {

    /**
     * Checked against requestCode in onActivityResult; any other request or result code is
     * reported as a cancel.
     */
    private static final int REQUEST_CODE = 200;

    private String mId;
    private String mHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        Intent intent = getIntent();
        if (intent != null) {
            mId = intent.getStringExtra("uuid");
            mHint = intent.getStringExtra("hint");
        }
        if (savedInstanceState == null) {
            start();
        } else {
            mId = savedInstanceState.getString("id");
            mHint = savedInstanceState.getString("hint");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("id", mId);
        outState.putString("hint", mHint);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean result = false;
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            result = true;
        }

        if(result){
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // An empty match list is reported as a cancel rather than as an empty transcript;
            // otherwise the first entry, the recognizer's top match, is delivered.
            if(matches.size()>0){
                SpeechRequest.getInstance().onResult(this, mId, matches.get(0));
            }else{
                SpeechRequest.getInstance().onCancel();
            }
        }else{
            SpeechRequest.getInstance().onCancel();
        }

        finish();
    }

    private void start() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks for just the best transcript, since only index 0 is used.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, mHint);
        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            SpeechRequest.getInstance().onCancel();
            finish();
        }
    }
}
