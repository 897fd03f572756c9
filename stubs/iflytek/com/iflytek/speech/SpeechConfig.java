/* Stand-in for the iFlytek speech SDK (not served by any registry): only what AnswerActivity calls. */
package com.iflytek.speech;

public class SpeechConfig {
	public enum RATE { rate8k, rate11k, rate16k, rate22k }
}
