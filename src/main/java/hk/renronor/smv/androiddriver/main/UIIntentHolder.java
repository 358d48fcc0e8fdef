/*
 * Process-wide first-in, first-out store for intents, synchronized so any thread can add or take
 * one. poll returns null when the store is empty.
 */
package hk.renronor.smv.androiddriver.main;

import android.content.Intent;

import java.util.LinkedList;

public class UIIntentHolder {
    private static LinkedList<Intent> sIntents = new LinkedList<>();

    public static synchronized void receivedIntent(Intent intent) {
        sIntents.offer(intent);
    }

    public static synchronized Intent poll() {
        return sIntents.poll();
    }
}
