package com.lanvitix.bgppdv.classes;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.lanvitix.bgppdv.R;

public class MyFragment extends Fragment {

    public String FRAGMENT_TAG = "";

    private ProgressDialog progressDialog;

    protected MyFragmentInterface viewDoneListener;

    protected View mView;

    /**
     * One dialog is created per fragment and reused. With a delay of zero or less, the caller must
     * call hideWaitDialog().
     */
    protected void showWaitDialog(long delayToRemoveMillis) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this.getContext());

        progressDialog.setMessage(getString(R.string.aguarde_));
        progressDialog.setCancelable(false);

        progressDialog.show();

        // Handler() binds to the calling thread's looper, so call this from the main thread.
        if (delayToRemoveMillis > 0)
            new Handler().postDelayed(this::hideWaitDialog, delayToRemoveMillis);
    }

    /**
     * Does nothing if showWaitDialog() was never called.
     */
    protected void hideWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * For onDestroy: a reply still awaited has no view or context to report to, so its request is
     * cancelled and its wait closed, the screen's own dialog (when it has one) and the shared one.
     */
    protected void cancelRequest(Request request, Dialog ownWait) {
        if (request != null) {
            request.cancel();
            if (ownWait != null)
                ownWait.dismiss();
            hideWaitDialog();
        }
    }

    /**
     * Listener exceptions are printed and swallowed so they do not reach the fragment's caller.
     */
    protected void viewDone() {
        if (this.viewDoneListener != null) {
            try {
                viewDoneListener.onViewDone();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public interface MyFragmentInterface {
        public void onViewDone();
    }

    public void setViewDoneListener(MyFragmentInterface listener) {
        viewDoneListener = listener;
    }
}
