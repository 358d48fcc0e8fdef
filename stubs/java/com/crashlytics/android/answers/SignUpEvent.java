package com.crashlytics.android.answers;

/** Stand-in for the Answers sign-up event (not served here): sign-up method and outcome. */
public class SignUpEvent extends AnswersEvent {
    public SignUpEvent() {
        super("sign-up");
    }

    public SignUpEvent putMethod(String method) {
        put("method", method);
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        put("success", success);
        return this;
    }
}
