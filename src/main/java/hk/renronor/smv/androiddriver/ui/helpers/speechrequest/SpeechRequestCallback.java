/*
 * Signals that speech recognition finished; read the text by UUID.
 */
package hk.renronor.smv.androiddriver.ui.helpers.speechrequest;

public interface SpeechRequestCallback {

	void onSpeechResult();
}
