/*
 * Entry point that hands any launching intent to UIIntentHolder and logs it. It then forwards to
 * MainActivity when the app's service state is Ready, or to LaunchActivity otherwise. Finally it
 * finishes, so it does not stay in the back stack.
 */
package hk.renronor.smv.androiddriver.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIIntentHolder;
import hk.renronor.smv.androiddriver.ui.context.BaseContextWrapper;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;
import hk.renronor.smv.androidlibrary.bg.utils.LogUtil;

import java.util.Locale;

public class IntentActivity extends Activity {
    private final String LogName = this.getClass().getSimpleName();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BaseContextWrapper.wrap(newBase));
        applyOverrideConfiguration(BaseContextWrapper.getConfiguration(newBase));
    }

    /* Life cycle */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intent);

        Intent intent = getIntent();
        if (intent != null) {
            UIIntentHolder.receivedIntent(intent);

            LogUtil.i(LogName, String.format(Locale.getDefault(), "Intent received at onCreate, intent: %s", intent));
        }
        // There is no saved-state check, so the redirect also runs when the activity is recreated.
        this.redirect();
    }

    private void redirect() {
        Intent intent;
        // Only the Ready state goes straight to the main screen; every other state goes through
        // the launch screen.
        if (AppStateModel.getInstance().getServiceState() == AppStateModel.ServiceState.Ready) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LaunchActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
