package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Firebase push service (firebase-messaging is not served here). A push is handed
 * to the app's subclass the way the platform does it: by starting the service with an intent of
 * action {@link #ACTION_MESSAGING_EVENT} (extras = the message; extra "message_type" picks
 * "deleted_messages", "send_event" or "send_error" instead of a received message) or
 * {@link #ACTION_NEW_TOKEN} (extra "token"). The hook runs on the thread that delivers the start
 * (the main thread), then the service stops itself.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            String type = intent.getStringExtra("message_type");
            String messageId = intent.getStringExtra("google.message_id");
            if ("deleted_messages".equals(type)) {
                onDeletedMessages();
            } else if ("send_event".equals(type)) {
                onMessageSent(messageId);
            } else if ("send_error".equals(type)) {
                onSendError(messageId, new Exception(intent.getStringExtra("error")));
            } else if (intent.getExtras() != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    public void onNewToken(String token) {
    }
}
