/*
 * Shows a permission screen that the back query refuses (canBack returns false) until every
 * dangerous permission needed at the running SDK level is granted, then calls
 * Callback.onPermissionGranted. checkPermission runs on each onResume and after each permission
 * result, so the screen updates when the user comes back from the system settings page. While
 * permissions are denied, it lists their labels. It shows Continue, which asks again for the whole
 * needed set, or a Settings button once any denial came back without a rationale.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.main.UIApplication;
import hk.renronor.smv.androiddriver.ui.activities.base.BaseActivity;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;
import hk.renronor.smv.androidlibrary.bg.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionFragment extends BaseFragment {

    /**
     * Marks requests made by this fragment. Results with any other code go to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 1000;

    private Callback mCallback;

    public interface Callback {
        public void onPermissionGranted();
    }

    public PermissionFragment() {
        super();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    private TextView mMessageTextView;
    private Button mContinueButton;
    private Button mSettingButton;

    /**
     * Set in onRequestPermissionsResult and never cleared in this class, so once set, the screen
     * shows the Settings button for the life of this instance.
     */
    private boolean mPermanently = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission, container, false);

        mMessageTextView = view.findViewById(R.id.tvMessage);
        mContinueButton = view.findViewById(R.id.btnContinue);
        mSettingButton = view.findViewById(R.id.btnSetting);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redirectSetting();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Running the check on every resume picks up permissions granted in system settings. It
        // also means onPermissionGranted can fire again on each resume while everything is
        // granted.
        checkPermission();
    }

    @Override
    public boolean canBack() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            BaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                return;
            }

            // Scans every result, so one permanently refused permission is enough to switch to the
            // Settings path. Each such permission is logged separately.
            for (int i = 0; i < grantResults.length; ++i) {
                // a denied permission without rationale means "don't ask again" was chosen
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, permissions[i])) {
                    mPermanently = true;
                    Answers.getInstance().logCustom(new CustomEvent("unwanted-situration")
                            .putCustomAttribute("Description", "User has permanently denied permission start")
                            .putCustomAttribute("Permission", permissions[i]));
                }
            }
            // Refreshes the screen from the actual grant state rather than from grantResults
            // alone.
            checkPermission();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Each map entry pairs a permission with the lowest SDK level that needs it. An entry with
     * value 29, for example, is requested only on SDK 29 or later.
     */
    private List<String> getPermissionNeeded() {
        List<String> permissions = new ArrayList<>();
        for (Map.Entry<String, Integer> entry: UIApplication.DANGEROUS_PERMISSION_REQUIRED.entrySet()) {
            if (Build.VERSION.SDK_INT >= entry.getValue()) {
                permissions.add(entry.getKey());
            }
        }
        return permissions;
    }

    private void checkPermission() {
        List<String> permissions = getPermissionNeeded();
        // The base activity is passed here before the null check below.
        List<String> deniedPermissions = PermissionUtil.getDeniedPermissions(getBaseActivity(), permissions);

        // With nothing denied, both buttons are hidden and the host is told. Otherwise a line is
        // built for each denied permission.
        if (deniedPermissions.size() == 0) {
            mMessageTextView.setText(R.string.fragment_permission_granted_description);
            mContinueButton.setVisibility(View.GONE);
            mSettingButton.setVisibility(View.GONE);
            if (mCallback != null) {
                mCallback.onPermissionGranted();
            }
        } else {
            BaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                return;
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (String permission: deniedPermissions) {
                String label = PermissionUtil.getPermissionLabel(permission, baseActivity.getPackageManager());
                // Two denied permissions give "- A\n- B\n", which is formatted into whichever
                // description string applies.
                stringBuilder.append("- ")
                        .append(label)
                        .append("\n");
            }

            if (mPermanently) {
                String description = String.format(getStringSafety(R.string.fragment_permission_denied_description), stringBuilder.toString());
                mMessageTextView.setText(description);
                mContinueButton.setVisibility(View.GONE);
                mSettingButton.setVisibility(View.VISIBLE);
            } else {
                String description = String.format(getStringSafety(R.string.fragment_permission_normal_description), stringBuilder.toString());
                mMessageTextView.setText(description);
                mContinueButton.setVisibility(View.VISIBLE);
                mSettingButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestPermission() {
        // Runtime permission requests exist only from API 23, so on older versions Continue does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = getPermissionNeeded();
            String[] permissionArray = new String[permissions.size()];
            permissions.toArray(permissionArray);
            // The fragment's own requestPermissions is used, so the result comes back to this
            // fragment's onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
            requestPermissions(permissionArray, PERMISSION_REQUEST_CODE);
        }
    }

    private void redirectSetting() {
        BaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return;
        }
        // Builds a package: URI for this app so the settings intent opens its own details page.
        Uri uri = Uri.fromParts("package", baseActivity.getPackageName(), "");
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(uri);
        startActivity(intent);
    }
}
