/*
 * Storage controller with no carrier id, so non-globalized items fall into the shared namespace.
 */
package hk.renronor.smv.androidlibrary.bg.data.storable;

import android.content.Context;

public class DriverDataStorageController extends BaseDataStorageController {
    public DriverDataStorageController(Context c) {
        super(c);
    }
}
