/*
 * A RelativeLayout for entering a money amount and choosing between receive and pay. Digits typed
 * into tvVal are read as a whole number of minor units and divided by multiplier to show a
 * formatted amount in tvDisplay. The OK button parses tvDisplay back, checks it against min and
 * max, makes it negative when pay is checked and passes it to the listener. A Handler on the main
 * looper toggles the cursor view every 500 ms while tvVal has focus; losing focus or detaching
 * from the window stops it.
 */
package com.lanvitix.bgppdv.classes;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.R;

import java.util.Locale;

public class ValueInput2 extends RelativeLayout {
    Button btOk, btCancel;
    EditText tvVal;
    TextView tvDisplay, cursor, tvTitle, tvOriginal;
    RadioButton rbReceive, rbPay;
    Context context;
    ValueInputInterface listener;
    Handler blinker;
    float max, min, initial;
    /**
     * Divisor that turns typed digits into an amount: with 100, "1234" shows as 12.34; it is
     * raised to 1000 in the constructor when the currency code contains "Gs".
     */
    int multiplier = 100;

    public ValueInput2(Context context, String title, float value, float minimum, float maximum, ValueInputInterface listener) {
        super(context);
        this.context = context;
        // Kept for getValue, which takes its sign from it, and for the starting state of the OK
        // button and radio buttons.
        initial = value;
        String texto = String.valueOf(value).replace(Globals.userInfo.Currency.Code, "");

        View.inflate(this.context, R.layout.bet_val_input2, this);
        // Bound to the main looper, so the blink callbacks run on the UI thread and may touch the
        // cursor view.
        blinker = new Handler(context.getMainLooper());
        this.listener = listener;
        tvVal = findViewById(R.id.editText1);
        tvDisplay = findViewById(R.id.textView1);
        cursor = findViewById(R.id.textView2);
        tvTitle = findViewById(R.id.textView3);
        tvOriginal = findViewById(R.id.textView13);
        rbReceive = findViewById(R.id.radioButton);
        rbPay = findViewById(R.id.radioButton3);
        tvTitle.setText(title);
        tvOriginal.setText(Html.fromHtml("Valor total: " + Globals.floatToCurrencyString(value,true)));

        if (Globals.userInfo.Currency.Code.contains("Gs")) {
            multiplier = 1000;
        }

        // trata máximo
        max = Globals.parseFloat(String.format(Locale.US, "%.2f", maximum));
        // min is used as passed, while max above is rounded to two decimals through US-formatted
        // text, so a maximum of 99.999 becomes 100.0.
        min = minimum;

        btOk = findViewById(R.id.button1);
        btOk.setOnClickListener(v -> {
            // Minus signs are stripped, and a currency code is removed by cutting its length off
            // the front, so the code is expected at the start of the text.
            String retorno = tvDisplay.getText().toString().replace("-", "");
            String string_valor = retorno.contains(Globals.userInfo.Currency.Code) ? retorno.replace("-", "").substring(Globals.userInfo.Currency.Code.length()) : retorno;
            float valor;
            try {
                valor = Globals.parseFloat(string_valor);
                // Out-of-range values reset both fields to the limit, select everything so the
                // next keystroke replaces it, show a message and return without calling the
                // listener.
                if (valor < min) {
                    tvVal.setText(String.valueOf(min * multiplier));
                    tvDisplay.setText(Globals.floatToCurrencyString(min, false));
                    selectAll();
                    Globals.showMessage(context, "Valor mínimo de " + Globals.floatToCurrencyString(min, false));
                    return;
                }
                if (valor > max) {
                    tvVal.setText(String.valueOf(max * multiplier));
                    tvDisplay.setText(Globals.floatToCurrencyString(max, false));
                    selectAll();
                    Globals.showMessage(context, "Valor máximo de " + Globals.floatToCurrencyString(max, false));
                    return;
                }
            } catch (Exception ex) {
                Globals.showMessage(context, "Digite um valor válido!");
                return;
            }

            // The sign is applied only after the range checks, so min and max are compared against
            // the unsigned amount.
            if (rbPay.isChecked()) {
                valor = valor * -1;
            }
            // The second argument reports whether the receive button is checked.
            if (ValueInput2.this.listener != null) ValueInput2.this.listener.onOk(valor, rbReceive.isChecked());
        });

        btCancel = findViewById(R.id.button2);
        btCancel.setOnClickListener(v -> {
            if (ValueInput2.this.listener != null) {
                ValueInput2.this.listener.onCancel();
            }
        });

        tvVal.addTextChangedListener(new TextWatcher() {

            // OK is disabled first and each branch decides whether to enable it again.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                btOk.setEnabled(false);
                // Clears the highlight that selectAll sets.
                tvDisplay.setBackgroundColor(Color.TRANSPARENT);

                String tmp = tvVal.getText().toString();

                // Empty input shows zero and leaves OK disabled.
                if (tmp.length() == 0) {
                    tvDisplay.setText(Globals.floatToCurrencyString(0F, false));
                } else if (tmp.length() >= 9) {
                    tvVal.removeTextChangedListener(this);
                    tvVal.setText(tmp.substring(0, tmp.length() - 1));
                    tvVal.addTextChangedListener(this);
                    tvVal.setSelection(tvVal.getText().length());
                    btOk.setEnabled(true);
                } else {
                    float ret;
                    try {
                        // With multiplier 100, "1250" gives 12.5. OK is enabled only for a nonzero
                        // result.
                        ret = (float) Integer.parseInt(tmp) / multiplier;
                        tvDisplay.setText(Globals.floatToCurrencyString(ret, false));
                        btOk.setEnabled(ret != 0);
                    } catch (Exception ex) {
                        tvVal.removeTextChangedListener(this);
                        tvVal.setText(tmp.substring(0, tmp.length() - 1));
                        tvVal.addTextChangedListener(this);
                        tvVal.setSelection(tvVal.getText().length());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Both branches ask for the soft keyboard. Losing focus cancels pending blink callbacks
        // and drops the handler; gaining focus starts blinking again, and doHandler creates a new
        // handler.
        tvVal.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                tvVal.post(() -> {
                    InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(tvVal, InputMethodManager.SHOW_IMPLICIT);
                });

                blinker.removeCallbacksAndMessages(null);
                blinker = null;
            } else {
                tvVal.post(() -> {
                    InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(tvVal, InputMethodManager.SHOW_IMPLICIT);
                });
                doHandler();
            }
        });

        // Tapping the shown amount focuses the field that takes the digits.
        tvDisplay.setOnClickListener(v -> tvVal.requestFocus());

        float val = Globals.parseFloat(texto);
        cursor.setVisibility(View.INVISIBLE);
        // setText here runs the watcher, so tvDisplay is set again on the next lines to show the
        // starting value, and then everything is selected.
        tvVal.setText(Globals.floatToCurrencyString(val, false));
        tvVal.setSelection(tvVal.getText().length());
        tvDisplay.setText(Globals.floatToCurrencyString(val, false));
        selectAll();

        if (tvVal.hasFocus()) {
            tvVal.post(() -> {
                InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(tvVal, InputMethodManager.SHOW_IMPLICIT);
            });
            doHandler();
        }
        // Set after the fields are filled, so it overrides the state the watcher left.
        btOk.setEnabled(initial != 0);

        // Pay is preselected for a negative starting value and receive for any other value.
        if (initial < 0) {
            rbPay.setChecked(true);
            rbReceive.setChecked(false);
        } else {
            rbPay.setChecked(false);
            rbReceive.setChecked(true);
        }
        // Clicking either button clears the other, so at most one stays checked.
        View.OnClickListener radioClick = view -> {
            if (view == rbPay) {
                rbReceive.setChecked(false);
            } else {
                rbPay.setChecked(false);
            }
        };
        rbReceive.setOnClickListener(radioClick);
        rbPay.setOnClickListener(radioClick);

        // após setar os valores iniciais, mostra o teclado e inicia o cursor piscante
        tvVal.post(() -> {
            InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(tvVal, InputMethodManager.SHOW_IMPLICIT);
        });
        doHandler();
    }

    /**
     * Drops the first character of the shown text, removes '.' and turns ',' into '.': "$1.234,50"
     * becomes 1234.5. The sign comes from initial, not from the radio buttons.
     */
    public float getValue() {
        float ret = Float.parseFloat(tvDisplay.getText().toString().
                substring(1).
                replace(".", "").
                replace(',', '.'));
        return initial < 0 ? ret * -1 : ret;
    }

    /**
     * The tint marks the whole amount as selected; the next text change clears it.
     */
    private void selectAll() {
        tvVal.selectAll();
        tvDisplay.setBackgroundColor(0xA096D2CC); // selection highlight
    }

    /**
     * The try absorbs the case where a focus loss has already set blinker to null.
     */
    @Override
    protected void onDetachedFromWindow() {
        try {
            blinker.removeCallbacksAndMessages(null);
            blinker = null;
        } catch (Exception e) {
        }
        super.onDetachedFromWindow();
    }

    /**
     * Each callback toggles the cursor and schedules the next one, so the chain runs until
     * removeCallbacksAndMessages(null) is called. If blinker was dropped, a new one is made first.
     */
    private void doHandler() {
        if (blinker == null) {
            blinker = new Handler(getContext().getMainLooper());
        }
        blinker.postDelayed(() -> {
            try {
                if (cursor.getVisibility() == View.VISIBLE) {
                    cursor.setVisibility(View.INVISIBLE);
                } else {
                    cursor.setVisibility(View.VISIBLE);
                }
            } catch (Exception ignored) {
            }
            doHandler();
        }, 500);
    }

    /**
     * onOk receives the signed value and, as isBet, whether receive was checked.
     */
    public interface ValueInputInterface {
        void onOk(float value, boolean isBet);

        void onCancel();
    }
}
