package com.crashlytics.android.answers;

/** Stand-in for the Answers login event (not served here): login method and outcome. */
public class LoginEvent extends AnswersEvent {
    public LoginEvent() {
        super("login");
    }

    public LoginEvent putMethod(String method) {
        put("method", method);
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        put("success", success);
        return this;
    }
}
