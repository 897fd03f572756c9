package com.dortaren.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

public class VoiceUtil {
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;

	// starts the platform speech recognizer; the result comes back to the activity's onActivityResult
	public static void initSpeechRecognition(Context context, Activity activity) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		activity.startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
	}
}
