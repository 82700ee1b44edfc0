/*
 * Lets an operator cancel a ticket either by typing a round number and verification code or by
 * scanning a code with the camera, then sends a cancel request and prints a receipt when it
 * succeeds. The typed path runs through the button listener's checks and the scanned path through
 * the Scanner callback built in initScanner, and both end in cancelTicket. The visibility of
 * scanner_root is the only record of which mode is on, so switchToScanner, switchToKeyboard,
 * onResume and the response handler all read or set it. The Scanner is created and initialised
 * lazily on the first switch to scan mode, and onPause and onResume stop and restart it around the
 * fragment lifecycle.
 */
package com.lanvitix.bgppdv;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.classes.Scanner;
import com.lanvitix.bgppdv.classes.TicketInfo;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;

import java.util.HashMap;

public class FragmentCancelTicket extends MyFragment {
    private EditText etNumber, etCode;
    private Scanner scanner;
    private Button bt;
    private RelativeLayout scanner_root;
    private FrameLayout scanner_cont;
    private ImageButton camera;

    public FragmentCancelTicket() {
        super();
        FRAGMENT_TAG = "fragment_tag_cancel_ticket";
    }

    /**
     * Holds the in-flight cancel request; cancelTicket cancels it before sending a new one and the
     * response handler clears it, so a second submit replaces the pending call rather than
     * stacking another.
     */
    private Request request;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and kept in mView, so later onCreateView calls rebind
        // listeners on the same widgets, and onViewCreated then resets their state.
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_pay_ticket, container, false);
        }

        bt =  mView.findViewById(R.id.button1);
        etNumber = mView.findViewById(R.id.editText1);
        etCode = mView.findViewById(R.id.editText2);

        camera = mView.findViewById(R.id.imageButton1);
        scanner_cont = mView.findViewById(R.id.frameLayout1);
        scanner_root = mView.findViewById(R.id.RelativeLayout1);

        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the soft keyboard as soon as the code field holds exactly 7 characters,
                // e.g. right after the seventh character is typed.
                if (etCode.getText().toString().length() == 7)
                    hideKeyboardFrom(etCode);
            }
        });

        bt.setOnClickListener(v -> {
            // The click can arrive after the fragment is detached, when getActivity() returns null
            // and no message could be shown.
            if(getActivity() == null){
                return;
            }

            String number = etNumber.getText().toString();
            String code = etCode.getText().toString();

            if (number.length() == 0) {
                Globals.showMessage(getActivity(), getActivity().getString(R.string.digite_o_n_mero_da_rodada));
                etNumber.requestFocus();
                return;
            }

            if (code.length() == 0) {
                Globals.showMessage(getActivity(), getActivity().getString(R.string.digite_o_c_digo_de_verifica_o));
                etCode.requestFocus();
                return;
            }

            // Only checks that the round number parses as an int; the original string, not the
            // parsed value, is passed on. Input such as "12a" or a number above Integer.MAX_VALUE
            // is rejected here, which also lets the later Integer.parseInt in the response handler
            // succeed for typed input.
            try {
                Integer.parseInt(number);
            } catch (NumberFormatException e) {
                Globals.showMessage(getActivity(), getActivity().getString(R.string.n_mero_do_bilhete_inv_lido));
                etNumber.selectAll();
                etNumber.requestFocus();
                return;
            }

            cancelTicket(number, code);
        });

        camera.setOnClickListener(v -> {
            // Toggles modes based on the current visibility of the scanner panel.
            if (isScannerActive()) {
                switchToKeyboard();
            } else {
                switchToScanner();
            }
        });

        viewDone();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle s) {
        super.onViewCreated(view,s);

        // Each time the view is created the fragment starts in keyboard mode with empty fields,
        // because the reused mView may still carry state from an earlier show.
        scanner_root.setVisibility(View.GONE);
        bt.setVisibility(View.VISIBLE);
        etNumber.setVisibility(View.VISIBLE);
        etCode.setVisibility(View.VISIBLE);

        camera.setImageResource(R.drawable.camera);

        // The camera toggle is hidden on devices without any camera, so scan mode cannot be
        // reached there.
        camera.setVisibility(hasCamera() ? View.VISIBLE : View.GONE);
        bt.setEnabled(true);

        etNumber.setText("");
        etCode.setText("");

        // The inflated layout is shared, so its title and its button are both relabelled with the
        // cancel-ticket string; the button is reached through a TextView reference because Button
        // extends TextView.
        TextView textView = mView.findViewById(R.id.textView1);
        textView.setText(getText(R.string.cancelar_bilhete));
        textView = mView.findViewById(R.id.button1);
        textView.setText(getText(R.string.cancelar_bilhete));
    }

    private boolean hasCamera(){
        if(getActivity() == null){
            return false;
        }
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private void switchToScanner() {
        // Without camera permission nothing on screen changes; the permission callback calls this
        // method again once the permission is granted.
        if (hasPermission()) {
            bt.setVisibility(View.GONE);
            etNumber.setVisibility(View.GONE);
            etCode.setVisibility(View.GONE);
            scanner_root.setVisibility(View.VISIBLE);
            camera.setImageResource(R.drawable.keyboard);
            // The scanner is created and initialised only on the first entry into scan mode; later
            // entries reuse it and just restart scanning.
            if (scanner == null) {
                initScanner();
                scanner.init();
            }
            scanner.startScan();
        } else {
            tryGetPermission();
        }
    }

    private void switchToKeyboard() {
        scanner_root.setVisibility(View.GONE);
        bt.setVisibility(View.VISIBLE);
        etNumber.setVisibility(View.VISIBLE);
        etCode.setVisibility(View.VISIBLE);
        // Returning to the keyboard clears both fields, and any exception thrown while stopping
        // the scanner is ignored.
        etNumber.setText("");
        etCode.setText("");
        camera.setImageResource(R.drawable.camera);
        try {
            scanner.stop();
        } catch (Exception execp) {

        }
    }

    private void tryGetPermission() {
        MainActivity activity = (MainActivity) getActivity();
        if(activity == null){
            return;
        }
        // Asks for the camera permission with request code 1; the callback proceeds only when the
        // first result is granted, so a denial or an empty result array leaves the fragment in
        // keyboard mode.
        activity.requestPermission(new String[]{Manifest.permission.CAMERA},
                1, (requestCode, permissions, grantResults) -> {
                    if(grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED){
                        switchToScanner();
                    }
        });
    }

    private boolean hasPermission(){
        return getContext() != null && ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Scan mode is not kept in a field; the visibility of scanner_root serves as the flag.
     */
    private boolean isScannerActive() {
        return scanner_root.getVisibility() == View.VISIBLE;
    }

    public void hideKeyboardFrom(View view) {
        if(getActivity() == null){
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void initScanner() {
        // Tapping the preview area asks the scanner to refocus, and any failure of that call is
        // ignored.
        scanner_cont.setOnClickListener(v -> {
            try {
                scanner.autoFocus();
            } catch (Exception ff) {

            }
        });

        try {
            // Each decoded result must split on '|' into exactly 8 fields; anything else shows an
            // error and passes startScan as the message callback, so scanning resumes from there.
            scanner = new Scanner(getActivity(), scanner_cont, result -> {
                beep();
                String[] s = result[0].split("\\|");
                if(getActivity() == null){
                    return;
                }
                if (s.length != 8) {
                    Globals.showMessage(getActivity(), getActivity().getString(R.string.c_digo_inv_lido),
                            () -> scanner.startScan());
                    return;
                }

                if (s[0].contains("//"))
                    s[0] = s[0].substring(s[0].indexOf("//") + 2);
                s[0] = s[0].replace("/", "");
                if (!s[0].equals(NetServices.SERVER_BASE.replace("/", ""))) {
                    Globals.showMessage(getActivity(),
                            getActivity().getString(R.string.bilhete_pertence_a_outro_sistema),
                            () -> scanner.startScan());
                    return;
                }

                // The round number comes from field 6 and the verification code from the first 4
                // characters of field 4.
                cancelTicket(s[6], s[4].substring(0, 4));
            });
        } catch (Exception e) {

        }
    }

    private void beep() {
        // A new ToneGenerator on the notification stream at volume 100 is created for each beep.
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    @Override
    public void onPause() {
        // Stops the camera when the fragment leaves the foreground; any exception from stop(),
        // including when no scanner exists yet, is ignored, so super.onPause() is always reached.
        try {
            scanner.stop();
        } catch (Exception execp) {

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // The camera is set up again only when the fragment was left in scan mode; init() runs
            // again here because onPause stopped the scanner.
            if (isScannerActive()) {
                scanner.init();
                scanner.startScan();
            }
        } catch (Exception execp) {

        }

        super.onResume();
    }

    private void cancelTicket(String roundId, String code) {
        // Cancels a still-pending request so that only the latest response updates the form.
        if (request != null) {
            request.cancel();
        }

        // The inputs and the button stay disabled until the response arrives, which blocks a
        // second submission of the same ticket.
        etNumber.setEnabled(false);
        etCode.setEnabled(false);
        bt.setEnabled(false);
        showWaitDialog(0L);
        HashMap<String, String> params = new HashMap<>();
        params.put("rd", roundId);
        params.put("ver", code);

        // The response is handled in three ways: Error 0 clears the form and prints a cancel
        // receipt built from the round id and code, any other Error shows the server's text as a
        // toast, and a failed or empty response shows a generic error.
        request = Globals.netServices.get(NetServices.CANCEL_TICKET, params, object -> {
            request = null;
            hideWaitDialog();
            etNumber.setEnabled(true);
            etCode.setEnabled(true);
            bt.setEnabled(true);

            if (object.Success && object.ResponseData != null) {
                String responseString = (String) object.ResponseData;
                if (object.Error == 0) {
                    Globals.showMessage(getActivity(), getString(R.string.bilhete_cancelado));
                    etNumber.setText("");
                    etCode.setText("");
                    etNumber.requestFocus();
                    TicketInfo t = new TicketInfo();
                    // roundId is parsed again here to fill the receipt; on the typed path it was
                    // already checked to parse.
                    t.RoundId = Integer.parseInt(roundId);
                    t.Code = code;
                    PrinterAgent.printDocument(getActivity(),
                            PrinterAgent.printCancelReceipt(getActivity(), t));
                }else{
                    Toast.makeText(getActivity(), responseString, Toast.LENGTH_LONG).show();
                }
            }else {
                Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_LONG).show();
            }

            // After any response, scanning resumes if the fragment is still in scan mode, because
            // the scan callback does not restart it once it has reached cancelTicket.
            if (isScannerActive()) {
                scanner.startScan();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the pending request, which may be null, to the base class when the fragment is
        // destroyed.
        cancelRequest(request, null);
    }
}
