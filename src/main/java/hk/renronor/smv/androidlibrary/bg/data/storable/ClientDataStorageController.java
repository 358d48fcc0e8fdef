/*
 * Storage controller that stores non-globalized items under the carrier-<id> namespace built from
 * the given carrier id.
 */
package hk.renronor.smv.androidlibrary.bg.data.storable;

import android.content.Context;

public class ClientDataStorageController extends BaseDataStorageController {
    public ClientDataStorageController(Context c, int carrierid) {
        super(c, carrierid);
    }
}
