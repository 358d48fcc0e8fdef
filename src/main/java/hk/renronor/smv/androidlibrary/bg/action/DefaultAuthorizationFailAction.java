/*
 * Posts a new AuthorizationFailEvent to the default EventBus on each run, so it can be passed
 * anywhere a Runnable handler is accepted.
 */
package hk.renronor.smv.androidlibrary.bg.action;

import hk.renronor.smv.androidlibrary.bg.objects.events.AuthorizationFailEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Trigger AuthorizationFailEvent, when authorization is failed.
 */

public class DefaultAuthorizationFailAction implements Runnable {

    @Override
    public void run() {
        EventBus.getDefault().post(new AuthorizationFailEvent());
    }
}
