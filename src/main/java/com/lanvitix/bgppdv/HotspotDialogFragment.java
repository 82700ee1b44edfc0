/*
 * Shows a dialog with the hotspot's SSID and password and a button that turns the hotspot on
 * through APManager. Both values come from Globals.getHotspotInfo, not from the system, so refresh
 * shows them only when APManager reports the access point as enabled and blanks them otherwise.
 * After a tap the button stays disabled, and refresh runs five seconds later so the hotspot has
 * time to start before its state is read again.
 */
package com.lanvitix.bgppdv;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanvitix.bgppdv.classes.APManager;

public class HotspotDialogFragment extends DialogFragment {
    TextView tvSsid, tPassword;
    Button button;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ap_settings, container, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestFeature must be called before content is set on the window, and onCreateView
            // runs before the fragment's view is placed into the dialog.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getActivity() == null) return;

        tvSsid = view.findViewById(R.id.textView99);
        tPassword = view.findViewById(R.id.textView97);

        button = view.findViewById(R.id.button45);

        // Disabling the button blocks repeated taps while the hotspot starts; the success callback
        // toasts the SSID and password reported back by APManager.
        button.setOnClickListener(v -> {
            button.setEnabled(false);

            FragmentActivity activity = getActivity();
            if (activity == null) return;

            APManager apManager = APManager.getApManager(activity);

            String[] hotspotInfo = Globals.getHotspotInfo();
            apManager.turnOnHotspot(activity, (ssid, password) -> Toast.makeText(getActivity(), "SSID: " + ssid + "\nPASS:" + password, Toast.LENGTH_LONG).show(), new APManager.DefaultFailureListener(activity), hotspotInfo[0], hotspotInfo[1]);

            // The no-argument Handler binds to the calling thread's looper, which is the main
            // thread for a click listener, so the delayed refresh can touch the views.
            new Handler().postDelayed(() -> {
                refresh();
                button.setEnabled(true);
            }, 5000);
        });

        refresh();
    }

    private void refresh() {
        // Re-enables the button on every refresh, including the first one called from
        // onViewCreated.
        button.setEnabled(true);
        if (APManager.isWifiApEnabled(getActivity()))
        {
            String[] hotspotInfo = Globals.getHotspotInfo();
            tvSsid.setText(hotspotInfo[0]);
            tPassword.setText(hotspotInfo[1]);
            button.setText("REATIVAR");
        }
        else
        {
            tvSsid.setText("");
            tPassword.setText("");
            button.setText("ATIVAR");
        }
    }

    public static HotspotDialogFragment newInstance(){
        return new HotspotDialogFragment();
    }

    /**
     * Adds the fragment with commitAllowingStateLoss so that showing it after the activity has
     * saved its state does not throw; any IllegalStateException that still occurs is only logged.
     */
    public void show(FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("HotspotDialogFragment", "Exception", e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Widens the dialog window to the full screen width once the dialog exists, leaving the
        // height to fit its content.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
