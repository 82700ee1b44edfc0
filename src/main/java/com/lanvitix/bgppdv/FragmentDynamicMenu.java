/*
 * Builds a menu screen from a table of rows holding a view id, a string resource and a drawable
 * resource, and lays the buttons out two to a horizontal row. Entries the logged-in user may not
 * use are skipped. Each button's click is forwarded to the registered FragmentMenuInterface as the
 * clicked view's tag. invalidate reads mView, so onCreateView must have run before a menu is
 * built.
 */
package com.lanvitix.bgppdv;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.lanvitix.bgppdv.classes.GlyphButton;
import com.lanvitix.bgppdv.classes.MyFragment;

public class FragmentDynamicMenu extends MyFragment {

    /**
     * Set through setListener; while it is null, button clicks are dropped.
     */
    private FragmentMenuInterface listener;
    private final boolean mIsVertical = false;

    /**
     * Each row is read as {view id, label string resource, drawable resource}; rows appear left to
     * right, then top to bottom, in this order.
     */
    public static final Object[][] standardMenu = {
            {R.id.funcJogo, R.string.venda, R.drawable.venda1},
            {R.id.funcFutureRound, R.string.venda_futura, R.drawable.vendafutura},
            {R.id.funcReviewRound, R.string.consultar_rodada, R.drawable.consultarrodadas},
            {R.id.funcTransactions, R.string.movimento, R.drawable.movimento},
            { R.id.funcCounters, R.string.relogio, R.drawable.relogio2 },
            {R.id.funcDailyBalance, R.string.extrato_diario, R.drawable.movimento2},
            {R.id.funcPick, R.string.recolha, R.drawable.recollher},
            {R.id.funcLastTicket, R.string.reimprimir_bilhete, R.drawable.impressora2},
            {R.id.funcPayTicket, R.string.pagar_bilhete, R.drawable.movimento},
            {R.id.funcCancelTicket, R.string.cancelar_bilhete, R.drawable.cancelar},
            {R.id.funcChangePassword, R.string.alterar_senha, R.drawable.aterarsenha2},
            {R.id.funcClients, R.string.clientes, R.drawable.clientes},
    };

    public static final Object[][] adminMenu = {
            {R.id.funcPick, R.string.recolha, 0},
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated once and then reused, so buttons already built by invalidate stay
        // in place when the view is created again.
        if(mView == null)
            mView = inflater.inflate(R.layout.fragment_dynamic_menu, container, false);

        return mView;
    }

    /**
     * Empties rootView and rebuilds it from the given table. For example, the 12-row standardMenu
     * for a user who cannot cancel leaves 11 buttons: six rows, the last holding one button and a
     * spacer.
     */
    public void invalidate(Object[][] menu) {

        LinearLayout mRootView = mView.findViewById(R.id.rootView);
        mRootView.removeAllViews();

        FragmentActivity ctx = getActivity();

        LinearLayout llContainer = null;

        LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // With weight 1 in a container whose weightSum is 2, each button takes half the row width.
        lpRow.weight = 1;

        LinearLayout.LayoutParams lpCol = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCol.gravity = Gravity.CENTER;

        // Starting at 2 makes the first kept entry open a new row.
        int buttonsInRow = 2;

        for(Object[] objItem : menu) {

            if((((Integer)objItem[0]) == R.id.funcCancelTicket && !Globals.userInfo.CanCancel) ||
                    (((Integer)objItem[0]) == R.id.funcPayTicket && !Globals.userInfo.CanPay) ||
                    (((Integer)objItem[0]) == R.id.funcClients && Globals.userInfo.disableOnClient)) continue;

            // GlyphButton takes the id, then the drawable at index 2, then the string at index 1,
            // so the table's column order differs from the argument order.
            GlyphButton btNow = new GlyphButton(ctx, (Integer) objItem[0], (Integer) objItem[2], (Integer) objItem[1], 1);
            btNow.setOnClickListener(buttonClick);
            btNow.setLayoutParams(lpRow);

            // two buttons per row
            if(buttonsInRow == 2) {
                llContainer = new LinearLayout(ctx);
                llContainer.setDividerPadding(20);
                llContainer.setWeightSum(2);

                llContainer.setLayoutParams(lpCol);
                mRootView.addView(llContainer);
                buttonsInRow = 0;
            }

            llContainer.addView(btNow);
            buttonsInRow++;
        }

        // With an odd count, a weighted empty view keeps the last button at half width. An empty
        // menu leaves buttonsInRow at 2, so the null container is never touched.
        if(buttonsInRow < 2) {
            View emptySpace = new View(ctx);
            emptySpace.setLayoutParams(lpRow);
            llContainer.addView(emptySpace);
        }
    }

    public void setListener(FragmentMenuInterface _listener) {
        listener = _listener;
    }

    /**
     * Sends the clicked view's tag, cast to Integer, to the listener.
     */
    private final View.OnClickListener buttonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) listener.onFunction((Integer) view.getTag());
        }
    };


    /**
     * Implemented by the host to act on the chosen menu entry's id.
     */
    public interface FragmentMenuInterface {
        public void onFunction(int resourceId);
    }
}
