package com.crashlytics.android.answers;

/** Stand-in for the Answers content-view event (not served here): id and type of the content seen. */
public class ContentViewEvent extends AnswersEvent {
    public ContentViewEvent() {
        super("content-view");
    }

    public ContentViewEvent putContentId(String contentId) {
        put("contentId", contentId);
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        put("contentType", contentType);
        return this;
    }
}
