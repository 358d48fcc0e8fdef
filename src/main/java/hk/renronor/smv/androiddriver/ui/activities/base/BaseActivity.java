/*
 * Common activity base that applies the BaseContextWrapper context and configuration and tells
 * AppStateModel when an activity resumes or pauses. It also dismisses registered dialogs on pause.
 * Dialogs are held through weak references, so registering one does not keep it alive after it is
 * otherwise dropped.
 */
package hk.renronor.smv.androiddriver.ui.activities.base;

import android.app.Dialog;
import android.content.Context;

import hk.renronor.gws.android.afragment.ui.activity.RootActivity;
import hk.renronor.smv.androiddriver.ui.context.BaseContextWrapper;
import hk.renronor.smv.androidlibrary.bg.models.AppStateModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends RootActivity {
    /* Fields */
    protected final String LogName = this.getClass().getSimpleName();
    /**
     * Entries whose dialog has been collected are skipped during dismissal but stay in the list.
     */
    private List<WeakReference<Dialog>> mDialogs;

    public BaseActivity() {
        super();
        mDialogs = new ArrayList<>();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BaseContextWrapper.wrap(newBase));
        applyOverrideConfiguration(BaseContextWrapper.getConfiguration(newBase));
    }

    /* Life cycle */
    @Override
    protected void onResume() {
        super.onResume();
        AppStateModel.getInstance().onActivityResume();
    }

    @Override
    protected void onPause() {
        // The pause is reported before dialogs are dismissed and before super.onPause.
        AppStateModel.getInstance().onActivityPause();

        for (WeakReference<Dialog> dialogRef : mDialogs) {
            try {
                if (dialogRef.get() != null) {
                    dialogRef.get().dismiss();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /* Public methods */
    public void ensureDialogSafe(Dialog dialog) {
        mDialogs.add(new WeakReference<>(dialog));
    }
}
