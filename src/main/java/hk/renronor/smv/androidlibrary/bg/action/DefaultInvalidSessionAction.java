package hk.renronor.smv.androidlibrary.bg.action;

import hk.renronor.smv.androidlibrary.bg.objects.events.InvalidSessionEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Trigger InvalidSessionEvent, when the session is expired or invalid.
 */

public class DefaultInvalidSessionAction implements Runnable {

    @Override
    public void run() {
        // Posts to the default EventBus; subscribers decide how to react.
        EventBus.getDefault().post(new InvalidSessionEvent());
    }
}
