/* Stand-in for the iFlytek speech SDK (not served by any registry): only what AnswerActivity calls. */
package com.iflytek.speech;

public class SpeechError extends Exception {
}
