/*
 * Builds a generic error dialog whose message embeds the exception's text and whose single OK
 * button dismisses it; the fragment overload delegates through the fragment's activity.
 */
package hk.renronor.smv.androiddriver.ui.utils;

import android.app.Dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.activities.base.BaseActivity;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;

public class DialogUtils {

    /**
     * General error dialog with general error information.
     */
    public static Dialog generalErrorDialog(BaseFragment fragment, Exception exception) {
        return generalErrorDialog(fragment.getBaseActivity(), exception);
    }

    public static Dialog generalErrorDialog(BaseActivity activity, Exception exception) {
        // A null exception is shown as the literal NULL, so formatting never fails on it.
        String exceptionString = "NULL";
        if (exception != null) {
            exceptionString = exception.toString();
        }

        String message = String.format(activity.getString(R.string.error_dialog_common_message), exceptionString);

        // Because cancelable is true, the dialog can also be closed by back press or an outside
        // touch, not only by OK.
        MaterialDialog dialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.error_dialog_common_title, null)
                .message(null, message, null)
                .positiveButton(R.string.common_control_button_ok, null, materialDialog -> {
                    materialDialog.dismiss();
                    // The button callback must return a value, so null is returned after
                    // dismissing.
                    return null;
                })
                .cancelable(true);
        activity.ensureDialogSafe(dialog);
        return dialog;
    }
}
