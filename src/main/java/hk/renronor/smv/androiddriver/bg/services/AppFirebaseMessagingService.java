/*
 * Receives Firebase Cloud Messaging callbacks and logs each one. New tokens and parsed data
 * messages are forwarded to the app over the default EventBus.
 */
package hk.renronor.smv.androiddriver.bg.services;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hk.renronor.smv.androidlibrary.bg.jackson.DefaultObjectMapper;
import hk.renronor.smv.androidlibrary.bg.objects.common.PushMessage;
import hk.renronor.smv.androidlibrary.bg.objects.events.FirebaseTokenChangeEvent;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AppFirebaseMessagingService extends FirebaseMessagingService {
    private final String LogName = getClass().getSimpleName();

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        LogUtil.d(LogName, "Token Refreshed");
        // Posted as sticky so that a subscriber registering later still receives the latest token.
        EventBus.getDefault().postSticky(new FirebaseTokenChangeEvent(s));
    }

    @Override
    public void onSendError(@NonNull String s, @NonNull Exception e) {
        super.onSendError(s, e);
        LogUtil.i(LogName, String.format("OnSendError: %s", s));
    }

    @Override
    public void onMessageSent(@NonNull String s) {
        super.onMessageSent(s);
        LogUtil.i(LogName, String.format("OnMessageSent: %s", s));
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        LogUtil.i(LogName, "OnDeletedMessages");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String jsonPayload = null;
        PushMessage pushMessage = null;

        // The message's string map is written out as JSON and read back as a PushMessage, so each
        // data key fills the field with the same name. A failure in either step resets both
        // values. In that case nothing is posted and the log shows (null).
        try {
            final Map<String, String> data = remoteMessage.getData();
            jsonPayload = DefaultObjectMapper.get().writeValueAsString(data);
            pushMessage = DefaultObjectMapper.get().readValue(jsonPayload, PushMessage.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            jsonPayload = null;
            pushMessage = null;
        }

        if (pushMessage != null) {
            EventBus.getDefault().post(pushMessage);
        }

        // Logs every message, including those that could not be parsed.
        LogUtil.i(LogName, String.format("OnMessageReceived: %s", jsonPayload == null ? "(null)" : jsonPayload));
    }
}
