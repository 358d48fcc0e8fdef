/*
 * Launches the system camera to write a photo into a new JPEG file shared through a FileProvider
 * content URI. It then passes that URI, or a cancel, to the ImageRequest singleton under the id
 * from the launching intent's "uuid" extra, and finishes. The id and the URI are saved across
 * recreation so the result can still be delivered to the rebuilt activity.
 */
package hk.renronor.smv.androiddriver.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.helpers.imagerequest.ImageRequest;
import hk.renronor.smv.androiddriver.ui.utils.ImageUtil;

import java.io.File;

public class CameraActivity extends Activity {

    /**
     * Checked against requestCode in onActivityResult; any other request or result code is
     * reported as a cancel.
     */
    private static final int REQUEST_CODE = 100;

    private String mId;
    private Uri mUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        Intent intent = getIntent();
        if (intent != null) {
            mId = intent.getStringExtra("uuid");
        }
        // The camera is launched only on a fresh create; on recreation a capture was already
        // requested, and its result still arrives here.
        if (savedInstanceState == null) {
            start();
        } else{
            mId = savedInstanceState.getString("id");
            // The camera's result intent is not read, so the restored URI is the only way to hand
            // over the file it wrote.
            mUri = savedInstanceState.getParcelable("uri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("id", mId);
        outState.putParcelable("uri", mUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean result = false;
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            result = true;
        }

        if(result){
            ImageRequest.getInstance().onResult(this, mId, mUri);
        }else{
            ImageRequest.getInstance().onCancel();
        }

        finish();
    }

    private void start() {
        File file = ImageUtil.getImageFile(this, "jpg");
        if (file == null) {
            return;
        }

        // The authority string must match the provider declared for the app; the camera app writes
        // into the file through this URI.
        mUri = FileProvider.getUriForFile(this, "hk.renronor.smv.androiddriver.call4van.provider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
        startActivityForResult(intent, REQUEST_CODE);
    }
}
