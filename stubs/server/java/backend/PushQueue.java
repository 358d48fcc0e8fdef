package backend;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import hk.renronor.smv.androiddriver.bg.services.AppFirebaseMessagingService;

/**
 * Backend stand-in: what the backend hands to the push service, waiting per device push token (the
 * token the app registered with PUT mobileDevice). The push service itself is the host's part: the
 * run or a test calls {@link #deliver} to hand the waiting messages to the app's
 * AppFirebaseMessagingService as the platform would (service started with a messaging-event intent).
 */
public final class PushQueue {

    private final Map<String, List<Map<String, String>>> waiting = new HashMap<>();

    /** Queues a PushMessage (data keys as the app's PushMessage reads them) for the device's token; order may be null. */
    void push(State state, long mobileDeviceId, String type, Order order, Map<String, String> extra) {
        State.Device device = state.devices.get(mobileDeviceId);
        if (device == null || device.pushToken == null || device.pushToken.isEmpty()) return;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("Type", type);
        if (order != null) {
            data.put("OrderId", String.valueOf(order.orderId));
            data.put("LastChangeTime", String.valueOf(order.lastChangeTime));
        }
        data.putAll(extra);
        synchronized (this) {
            waiting.computeIfAbsent(device.pushToken, t -> new ArrayList<>()).add(data);
        }
    }

    /** Takes the messages waiting for a push token, oldest first. */
    public synchronized List<Map<String, String>> take(String pushToken) {
        List<Map<String, String>> messages = waiting.remove(pushToken);
        return messages == null ? new ArrayList<>() : messages;
    }

    /** Delivers the waiting messages of a token to AppFirebaseMessagingService; call on the main thread. */
    public int deliver(String pushToken) {
        List<Map<String, String>> messages = take(pushToken);
        for (Map<String, String> data : messages) {
            Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
            for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
            Robolectric.buildService(AppFirebaseMessagingService.class, intent).create().startCommand(0, 1).destroy();
        }
        return messages.size();
    }
}
