/*
 * Declares one accessor through which implementers hand out a GoogleApiClient.
 */
package hk.renronor.smv.androidlibrary.bg.models.google.base;

import com.google.android.gms.common.api.GoogleApiClient;

public interface IGoogleApiClientProvider {
    GoogleApiClient getGoogleApiClient();
}
