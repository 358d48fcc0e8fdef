/*
 * Callbacks for an authentication attempt: started, succeeded, failed with exception, incorrect.
 */
package hk.renronor.smv.androiddriver.ui.interfaces;

public interface AuthenticateHandler {

	void onAuthenticating();

	void onAuthenticateSuccess();

	void onAuthenticateFailed(Exception exception);

	void onAuthenticateIncorrect();
}
