/*
 * Lets a user pay a ticket by typing a round number and a verification code, or by reading both
 * from a camera scan. Both paths end in payTicket, which sends a GET request and shows the prize
 * lines and their total. The camera button switches between keyboard mode and scanner mode. The
 * only record of which mode is active is the visibility of scanner_root: isScannerActive reads it,
 * and payTicket, onResume and the camera button all act on it.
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

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.classes.PrizeInfo;
import com.lanvitix.bgppdv.classes.Scanner;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentPayTicket extends MyFragment {

    private Button bt;
    private EditText etNumber, etCode;
    private ImageButton camera;
    /**
     * Holds the pay request that is still in flight. payTicket cancels an older one before sending
     * a new one, the reply callback sets it back to null, and onDestroy cancels whatever is left.
     */
    private Request request;

    // Scanner
    private FrameLayout scanner_cont;
    private RelativeLayout scanner_root;
    /**
     * Stays null until the first switch to scanner mode creates it. The calls on it in onPause,
     * onResume and switchToKeyboard sit inside try blocks that ignore any exception.
     */
    private Scanner scanner;

    public FragmentPayTicket() {
        FRAGMENT_TAG = "fragment_tag_read_ticket";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only the first time; later calls reuse mView and register the
        // listeners again.
        if (mView == null)
            mView = inflater.inflate(R.layout.fragment_pay_ticket, container, false);

        bt = (Button) mView.findViewById(R.id.button1);
        etNumber = (EditText) mView.findViewById(R.id.editText1);
        etCode = (EditText) mView.findViewById(R.id.editText2);
        camera = (ImageButton) mView.findViewById(R.id.imageButton1);

        scanner_cont = (FrameLayout) mView.findViewById(R.id.frameLayout1);
        scanner_root = (RelativeLayout) mView.findViewById(R.id.RelativeLayout1);


        etCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = etCode.getText().toString();
                // Fires on each edit but hides the keyboard only when the length is exactly 7.
                // Typing the seventh character hides it; an eighth character does not.
                if (code.length() == 7) {
                    hideKeyboardFrom(etCode);
                }
            }
        });

        // Checks run in order: empty number, then empty code, then whether the number parses as an
        // int. The code is only checked for being non-empty.
        bt.setOnClickListener((View v) -> {
            if (getActivity() == null)
                return;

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

            try {
                // The parsed value is thrown away; only the format is tested. The original string
                // is what gets sent, so "007" goes out as "007", while "12a" or anything above
                // 2147483647 is rejected and selected for retyping.
                Integer.parseInt(number);
            } catch (NumberFormatException ex) {
                Globals.showMessage(getActivity(), getActivity().getString(R.string.n_mero_do_bilhete_inv_lido));
                etNumber.selectAll();
                etNumber.requestFocus();
                return;
            }

            payTicket(number, code);
        });

        camera.setOnClickListener((View v) -> {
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Every new view starts in keyboard mode with empty fields. The camera toggle is hidden on
        // devices that report no camera.
        scanner_root.setVisibility(View.GONE);
        bt.setVisibility(View.VISIBLE);
        etNumber.setVisibility(View.VISIBLE);
        etCode.setVisibility(View.VISIBLE);

        camera.setImageResource(R.drawable.camera);
        camera.setVisibility(hasCamera()?View.VISIBLE:View.GONE);

        bt.setEnabled(true);
        etNumber.setText("");
        etCode.setText("");

        TextView tv = mView.findViewById(R.id.textView1);
        tv.setText(getText(R.string.pagar_bilhete));

        // The title and the button show the same string resource.
        tv = mView.findViewById(R.id.button1);
        tv.setText(getText(R.string.pagar_bilhete));
    }

    private boolean hasCamera() {
        if (getActivity() == null)
            return false;

        // FEATURE_CAMERA_ANY counts any camera the device reports, not only a back camera.
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    private void switchToScanner() {
        // Without camera permission this only asks for it; the grant callback calls this method
        // again. On the first entry the scanner is created and init is called before startScan.
        if (hasPermission()) {
            bt.setVisibility(View.GONE);
            etNumber.setVisibility(View.GONE);
            etCode.setVisibility(View.GONE);

            scanner_root.setVisibility(View.VISIBLE);

            camera.setImageResource(R.drawable.keyboard);

            if (scanner == null) {
                initScanner();
                scanner.init();
            }

            scanner.startScan();
        }
        else {
            tryGetPermission();
        }
    }

    /**
     * Leaving scanner mode also clears both fields, so values typed earlier are lost. Any
     * exception from stopping the scanner is ignored.
     */
    private void switchToKeyboard() {
        scanner_root.setVisibility(View.GONE);

        bt.setVisibility(View.VISIBLE);
        etNumber.setVisibility(View.VISIBLE);
        etCode.setVisibility(View.VISIBLE);
        etNumber.setText("");
        etCode.setText("");

        camera.setImageResource(R.drawable.camera);

        try {
            scanner.stop();
        } catch (Exception ex){}
    }

    private void tryGetPermission() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null)
            return;

        // Request code 1. The callback acts only when the first result is a grant; if permission
        // is denied, the fragment stays in keyboard mode.
        activity.requestPermission(new String[]{Manifest.permission.CAMERA}, 1, (requestCode, permissions, grantResults) -> {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switchToScanner();
            }});
    }

    private boolean hasPermission() {
        return (getContext() != null && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
    }

    private boolean isScannerActive() {
        return (scanner_root.getVisibility() == View.VISIBLE);
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it hides the soft keyboard for the
     * window that holds the given view.
     */
    public void hideKeyboardFrom(View view) {
        if (getActivity() == null)
            return;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void initScanner() {
        // Tapping the preview area asks the scanner to autofocus, ignoring any exception.
        scanner_cont.setOnClickListener((View v) -> {
            try {
                scanner.autoFocus();
            } catch (Exception ex) {}
        });

        try {
            // The result callback uses only the first decoded string. It beeps before any check,
            // so invalid codes beep too.
            scanner = new Scanner(getActivity(), scanner_cont, (String[] code_arr) -> {
                beep(); // Beep :)

                // The pipe is escaped because split takes a regex. A code must have exactly 8
                // fields; otherwise a message is shown and scanning restarts when it is dismissed.
                String[] code = code_arr[0].split("\\|");

                if (getActivity() == null)
                    return;

                if (code.length != 8) {
                    Globals.showMessage(getActivity(), getActivity().getString(R.string.c_digo_inv_lido), () -> scanner.startScan());
                    return;
                }

                if (code[0].contains("//")) {
                    code[0] = code[0].substring(code[0].indexOf("//") + 2);
                }
                code[0] = code[0].replace("/", "");

                if (!code[0].equals(NetServices.SERVER_BASE.replace("/", ""))) {
                    Globals.showMessage(getActivity(), getActivity().getString(R.string.bilhete_pertence_a_outro_sistema), () -> scanner.startScan());
                    return;
                }

                // Field 6 is sent as the round number, and the first four characters of field 4 as
                // the code.
                payTicket(code[6], code[4].substring(0, 4));
            });
        } catch (Exception ex){}
    }

    private void beep() {
        // Creates a new ToneGenerator on the notification stream at volume 100 for each beep.
        final ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneGen.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    @Override
    public void onPause() {
        try {
            // Releases the camera while paused. When no scanner was ever created, the exception is
            // swallowed.
            scanner.stop();
        } catch (Exception ex){}
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Re-initialises and restarts the scanner only when scanner mode is showing; keyboard
            // mode leaves the camera closed.
            if (isScannerActive()) {
                // Calls init again before startScan, matching the order used on first entry in
                // switchToScanner.
                scanner.init();
                scanner.startScan();
            }
        } catch (Exception ex){}
        super.onResume();
    }

    /**
     * Only one request is live at a time. Inputs stay disabled until the reply arrives, and the
     * reply re-enables them whatever the outcome.
     */
    private void payTicket(String rd, String ver) {
        if (request != null) {
            request.cancel();
        }

        etNumber.setEnabled(false);
        etCode.setEnabled(false);
        bt.setEnabled(false);

        showWaitDialog(0);

        HashMap<String, String> params = new HashMap<>();
        params.put("rd", rd);
        params.put("ver", ver);

        // rd and ver go as query parameters to NetServices.PAY_TICKET; the callback gets the
        // response object nsr.
        request = Globals.netServices.get(NetServices.PAY_TICKET, params, nsr -> {

            request = null;

            hideWaitDialog();
            etNumber.setEnabled(true);
            etCode.setEnabled(true);
            bt.setEnabled(true);

            // A failed call or null data shows a generic toast. On success, Error 0 means
            // ResponseData is prize JSON; any other Error value means ResponseData is shown as the
            // toast text.
            if (!nsr.Success || nsr.ResponseData == null) {
                Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
            } else {
                String ticketPayStatus = (String) nsr.ResponseData;
                if (nsr.Error == 0) {
                    try {
                        ArrayList<PrizeInfo> prizeInfoArray = PrizeInfo.arrayFromJson(ticketPayStatus);

                        // One line per prize with its name, value and CardId, followed by the
                        // summed total. For example, prizes of 10 and 5.5 give a total of 15.5.
                        String text = "BILHETE PAGO\n";
                        float total = 0;
                        for (PrizeInfo pi : prizeInfoArray) {
                            text += pi.getPrizeName(getActivity(), pi.PrizeType) + ": " + Globals.floatToCurrencyString(pi.Value) + " (" + pi.CardId + ")\n";

                            total += pi.Value;
                        }

                        text += "TOTAL: " + Globals.floatToCurrencyString(total);

                        Globals.showMessage(getActivity(), text, () -> {
                        });
                    } catch (Exception e) {
                        // A parse failure is only printed, but the fields are still cleared below.
                        e.printStackTrace();
                    }

                    etNumber.setText("");
                    etCode.setText("");

                    etNumber.requestFocus();
                } else {
                    Toast.makeText(getActivity(), ticketPayStatus, Toast.LENGTH_SHORT).show();
                }
            }

            // Continue scanner
            if (isScannerActive())
                scanner.startScan();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pay request still pending through the inherited cancelRequest.
        cancelRequest(request, null);
    }
}
