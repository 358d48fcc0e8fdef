/*
 * Carries a reference to the service itself rather than a snapshot of its state, so receivers read
 * the state as it is when they handle the event.
 */
package hk.renronor.smv.androiddriver.bg.objects.events;

import hk.renronor.smv.androiddriver.bg.services.CoreService;

public class CoreServiceStateChangeEvent {

    public final CoreService coreService;

    public CoreServiceStateChangeEvent(CoreService coreService) {
        this.coreService = coreService;
    }

}
