/*
 * Opens a system picker for any image type and passes the chosen content URI, or a cancel, to the
 * ImageRequest singleton, then finishes. The result is keyed by the "uuid" extra from the
 * launching intent. On KitKat and later it uses the document picker and takes a persistable read
 * grant on the chosen URI, so the image stays readable after this activity is gone; older versions
 * use the plain content picker. The id is saved across recreation, and the picker is launched only
 * on a fresh create.
 */
package hk.renronor.smv.androiddriver.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.context.BaseContextWrapper;
import hk.renronor.smv.androiddriver.ui.helpers.imagerequest.ImageRequest;

public class GalleryActivity extends Activity {

    private static final int REQUEST_CODE = 100;

    private String mId;

    /**
     * Wraps the base context and applies the configuration from BaseContextWrapper before
     * resources are loaded, so the chooser title resolves with that configuration.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(BaseContextWrapper.wrap(newBase));
        applyOverrideConfiguration(BaseContextWrapper.getConfiguration(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        Intent intent = getIntent();
        if (intent != null) {
            mId = intent.getStringExtra("uuid");
        }
        if (savedInstanceState == null) {
            start();
        } else {
            mId = savedInstanceState.getString("id");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("id", mId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean result = false;
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            result = true;
        }

        if (result) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Only the read bit of the returned flags is kept, because the persisted grant is
                // needed only for reading the image later.
                final int takeFlags = data.getFlags()
                        & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                getContentResolver().takePersistableUriPermission(data.getData(), takeFlags);
            }

            ImageRequest.getInstance().onResult(this, mId, data.getData());
        } else {
            ImageRequest.getInstance().onCancel();
        }

        finish();
    }

    private void start() {
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Marks the grant as persistable, which the later takePersistableUriPermission call
            // depends on.
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        // The chooser lets the user pick which app handles the request and uses the localized
        // prompt as its title.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.common_control_please_select)), REQUEST_CODE);
    }

}
