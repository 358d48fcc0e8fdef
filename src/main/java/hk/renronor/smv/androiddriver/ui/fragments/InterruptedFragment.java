/*
 * Shows a message screen whose text and retry option come from the fragment arguments stored under
 * TAG_MESSAGE and TAG_RETRIABLE. The retry button is visible only when the arguments mark the
 * failure as retriable. Pressing it asks the Callback to retry and then hides the button, so each
 * created view allows one press. canBack always answers false.
 */
package hk.renronor.smv.androiddriver.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hk.renronor.smv.androiddriver.R;
import hk.renronor.smv.androiddriver.ui.fragments.base.BaseFragment;

public class InterruptedFragment extends BaseFragment {

    public static final String TAG_MESSAGE = "interruptedfragment:message";
    public static final String TAG_RETRIABLE = "interruptedfragment:retriable";

    @Override
    public boolean canBack() {
        return false;
    }

    public interface Callback {
        void retry();
    }

    private TextView mMessageTextView;
    private Button mRetryButton;

    private Callback mCallback;

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interrupted, container, false);

        mMessageTextView = (TextView) view.findViewById(R.id.tvMessage);
        mRetryButton = (Button) view.findViewById(R.id.btnRetry);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both calls run after onCreateView has bound the views, so the null checks inside them
        // pass here.
        setMessageTextView();
        setRetryButton();
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.retry();
                }
                // The button is hidden even when no callback is set. It becomes visible again only
                // when a new view is created and setRetryButton runs.
                mRetryButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setMessageTextView() {
        // With no arguments the text view keeps its layout text. With arguments but no message it
        // is set to empty.
        String message = "";
        if (getArguments() != null) {
            message = getArguments().getString(TAG_MESSAGE, "");
        }
        if (mMessageTextView != null && getArguments() != null) {
            mMessageTextView.setText(message);
        }
    }

    private void setRetryButton() {
        // Missing arguments or a missing flag leave the button invisible. INVISIBLE keeps the
        // button's space in the layout, unlike GONE.
        boolean retriable = false;
        if (getArguments() != null)
            retriable = getArguments().getBoolean(TAG_RETRIABLE, false);

        if (mRetryButton != null) {
            mRetryButton.setVisibility(retriable ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
