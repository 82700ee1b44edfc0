/*
 * Shows a quantity field with six step buttons and a confirm button. The step buttons share one
 * listener that maps each button's label to addValue, which keeps the field within 1 to 50.
 * Confirm passes the parsed number to the listener given to the constructor and then dismisses the
 * dialog. show is overridden to commit with state loss allowed.
 */
package com.lanvitix.bgppdv;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

// Dialog for choosing how many cards to buy (1 to 50).
public class CardsQuantityDialogFragment extends DialogFragment {
    interface CardsQuantityDialogFragmentInterface {
        void onConfirm(int qtty);
    }

    private CardsQuantityDialogFragmentInterface listener;

    /**
     * When the dialog is built this way the listener stays null, and confirm only dismisses.
     */
    public CardsQuantityDialogFragment() {
    }

    public CardsQuantityDialogFragment(CardsQuantityDialogFragmentInterface listener) {
        this.listener = listener;
    }

    private EditText etQtty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.buy_cards_dialog_fragment, container, false);
        if(getDialog() != null && getDialog().getWindow() != null){
            getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        }

        etQtty = view.findViewById(R.id.editTextNumber5);

        view.findViewById(R.id.button59).setOnClickListener(v-> {

            // Empty or non-numeric text leaves the quantity at 0.
            int qtty = 0;

            try {
                qtty = Integer.parseInt(etQtty.getText().toString());
            } catch (Exception ignored){}

            // Only the upper bound is checked here: 51 shows a message and keeps the dialog open.
            if(qtty > 50){
                Globals.showMessage(getActivity(), getString(R.string.maximo_50_cartelas));
                return;
            }

            if (listener != null){
                listener.onConfirm(qtty);
            }
            dismiss();
        });

        // All six step buttons share clickListener, which tells them apart by their label.
        view.findViewById(R.id.button53).setOnClickListener(clickListener);
        view.findViewById(R.id.button54).setOnClickListener(clickListener);
        view.findViewById(R.id.button55).setOnClickListener(clickListener);
        view.findViewById(R.id.button56).setOnClickListener(clickListener);
        view.findViewById(R.id.button57).setOnClickListener(clickListener);
        view.findViewById(R.id.button58).setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(getActivity() == null)
            return;

        // Starts at 0 with the cursor after the text.
        etQtty.setText("0");
        etQtty.setSelection(etQtty.getText().toString().length());
    }

    /**
     * Parses the field (0 if unparsable), adds the step and clamps the result to 1..50: from 0, +1
     * gives 1 and -5 gives 1; from 48, +5 gives 50.
     */
    private void addValue(int value){
        int qtty = 0;
        try {
            qtty = Integer.parseInt(etQtty.getText().toString());
        }catch (Exception ignored){}

        qtty+= value;

        if(qtty < 1) qtty = 1;
        else if(qtty > 50) qtty = 50;

        etQtty.setText(String.valueOf(qtty));
        etQtty.setSelection(etQtty.getText().toString().length());
    }

    private final View.OnClickListener clickListener = v -> {
        String buttonText = ((Button)v).getText().toString();
        // Matches the exact button label, so any label other than the six does nothing.
        switch (buttonText) {
            case "+1":
                addValue(1);
                break;
            case "+5":
                addValue(5);
                break;
            case "+10":
                addValue(10);
                break;
            case "-1":
                addValue(-1);
                break;
            case "-5":
                addValue(-5);
                break;
            case "-10":
                addValue(-10);
                break;
        }
    };

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            // Lets the commit go through after the state is saved; any IllegalStateException from
            // the transaction is logged and the dialog is not shown.
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("CardsQuantityDialogFrag", "Exception", e);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() != null && getDialog().getWindow() != null)
            try{
                // Stretches the dialog to full width with content height; layout errors are
                // ignored.
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } catch (Exception ignored){}
    }
}
