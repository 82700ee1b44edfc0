/*
 * Looks up a round by number, optionally with one card number, and shows its drawn numbers, prize
 * values, winners and jackpot shares, and that card with its drawn numbers marked. update checks
 * the inputs, cancels any pending lookup, locks the inputs and sends GET_ROUND with the round id
 * and card. The callback parses the reply into roundInfo and calls updateLayout. updateLayout
 * clears every view and then rebuilds the screen from roundInfo through buildGrid, buildWinners
 * and buildCard. request holds the lookup in flight, so a new lookup or onDestroy can cancel it,
 * and the print button sends the current roundInfo to PrinterAgent.printRound.
 */
package com.lanvitix.bgppdv;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.lanvitix.bgppdv.classes.CardInfo;
import com.lanvitix.bgppdv.classes.IndexedObjectException;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.classes.RoundInfo;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FragmentReviewRound extends MyFragment
{
    private EditText etRound, etCard;
    private TextView tvTitle, tvValue, tvPrize1, tvPrize2, tvPrize3, tvCard, tvNoRound, tvCardNotFound;
    private Button btDoit, btPrint;
    private LinearLayout llCard;
    /**
     * One cell per card number; index i shows cardInfo.Numbers[i], so buildCard expects exactly 15
     * numbers per card.
     */
    private final TextView[] tvNumbers = new TextView[15];

    private LinearLayout gvGrid;
    private LinearLayout lvWinners;
    /**
     * Non-null only while a lookup is in flight; the callback clears it.
     */
    private Request request;
    /**
     * The last round that parsed successfully; it outlives the view, so updateLayout can redisplay
     * it when the view is rebuilt.
     */
    private RoundInfo roundInfo;

    private FragmentReviewRoundInterface listener;

    public interface FragmentReviewRoundInterface
    {
        void onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        if (mView == null)
            mView = inflater.inflate(R.layout.fragment_round_review, container, false);

        lvWinners = mView.findViewById(R.id.lvWinners);
        etRound = mView.findViewById(R.id.editTextNumber2);
        etCard = mView.findViewById(R.id.editTextNumber3);
        btDoit = mView.findViewById(R.id.button42);
        gvGrid = mView.findViewById(R.id.gvGrid);
        tvTitle = mView.findViewById(R.id.textView89);
        llCard = mView.findViewById(R.id.llCard);
        tvValue = mView.findViewById(R.id.textView45);
        tvPrize1 = mView.findViewById(R.id.textView47);
        tvPrize2 = mView.findViewById(R.id.textView49);
        tvPrize3 = mView.findViewById(R.id.textView51);
        tvCardNotFound = mView.findViewById(R.id.textView90);
        tvCard = mView.findViewById(R.id.textView73);
        tvNoRound = mView.findViewById(R.id.textView94);

        btDoit.setOnClickListener(v -> update());

        tvNumbers[0] = mView.findViewById(R.id.textView74);
        tvNumbers[1] = mView.findViewById(R.id.textView75);
        tvNumbers[2] = mView.findViewById(R.id.textView76);
        tvNumbers[3] = mView.findViewById(R.id.textView77);
        tvNumbers[4] = mView.findViewById(R.id.textView78);
        tvNumbers[5] = mView.findViewById(R.id.textView79);
        tvNumbers[6] = mView.findViewById(R.id.textView80);
        tvNumbers[7] = mView.findViewById(R.id.textView81);
        tvNumbers[8] = mView.findViewById(R.id.textView82);
        tvNumbers[9] = mView.findViewById(R.id.textView83);
        tvNumbers[10] = mView.findViewById(R.id.textView84);
        tvNumbers[11] = mView.findViewById(R.id.textView85);
        tvNumbers[12] = mView.findViewById(R.id.textView86);
        tvNumbers[13] = mView.findViewById(R.id.textView87);
        tvNumbers[14] = mView.findViewById(R.id.textView88);

        btPrint = mView.findViewById(R.id.button43);
        if (!PrinterAgent.printerAvailable(getContext()))
            btPrint.setVisibility(View.GONE);
        else
        {
            btPrint.setOnClickListener(view ->
            {
                showWaitDialog(3000L);

                PrinterAgent.printDocument(getActivity(), PrinterAgent.printRound(getActivity(), roundInfo));
            });
        }

        // On first creation roundInfo is null, so this only clears the screen and disables
        // printing.
        updateLayout();

        return mView;
    }

    private void update()
    {
        // A cancelled Volley request does not deliver its response, so only the newest lookup can
        // update the screen.
        if (request != null)
            request.cancel();

        if (etRound.getText().toString().length() == 0)
        {
            Toast.makeText(getActivity(), getString(R.string.digite_a_rodada), Toast.LENGTH_SHORT).show();
            etRound.requestFocus();
            return;
        }

        int round = 0;
        try
        {
            // Non-numeric or out-of-range text, for example "12a" or "99999999999", throws here
            // and asks for the round again.
            round = Integer.parseInt(etRound.getText().toString());
        }
        catch (Exception ee)
        {
            Toast.makeText(getActivity(), getString(R.string.digite_a_rodada), Toast.LENGTH_SHORT).show();
            etRound.requestFocus();
            return;
        }

        // -1 means no card was typed; only positive numbers are sent, so typing 0 sends an empty
        // "us" value like no card at all.
        int card = -1;
        if (etCard.getText().toString().length() > 0)
        {
            try
            {
                card = Integer.parseInt(etCard.getText().toString());
            }
            catch (Exception ee)
            {
                Toast.makeText(getActivity(), getString(R.string.digite_a_cartela_valida), Toast.LENGTH_SHORT).show();
                etCard.requestFocus();
                return;
            }
        }

        // The inputs stay locked until the callback runs, and the callback unlocks them whatever
        // the reply is.
        etCard.setEnabled(false);
        etRound.setEnabled(false);
        btDoit.setEnabled(false);
        tvValue.setText("");
        tvPrize1.setText("");
        tvPrize2.setText("");
        tvPrize3.setText("");
        tvCardNotFound.setVisibility(View.GONE);

        HashMap<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(round));
        params.put("us", card > 0 ? String.valueOf(card) : "");
        showWaitDialog(0L);
        request = Globals.netServices.getRaw(NetServices.GET_ROUND, params, wsr ->
        {
            hideWaitDialog();
            request = null;
            etCard.setEnabled(true);
            etRound.setEnabled(true);
            btDoit.setEnabled(true);

            if (wsr.Success && wsr.ResponseData instanceof String)
            {
                String response = (String) wsr.ResponseData;

                if (response.startsWith("NO"))
                {
                    // Only a "NO" reply ending in "RODADAS" shows the missing-round text; any
                    // other "NO" reply leaves the screen and roundInfo as they were.
                    if (response.endsWith("RODADAS"))
                    {
                        tvTitle.setText(R.string.rodada_nao_existe);
                    }
                }
                else
                {
                    try
                    {
                        roundInfo = RoundInfo.fromRaw(response);

                        // MyCards is present only when the server matched a card, and its first
                        // entry takes the typed card number as its Id.
                        if (roundInfo.MyCards != null) // avoiding nullpointerException
                            roundInfo.MyCards.get(0).Id = Integer.parseInt(etCard.getText().toString());

                        btPrint.setEnabled(true);
                    }
                    catch (IndexedObjectException e)
                    {
                        // On a parse failure roundInfo keeps the previous round, and that old
                        // round is redrawn below if it exists.
                        e.printStackTrace();
                    }

                    if (roundInfo != null)
                        updateLayout();
                }
            }
        });
    }

    /**
     * Every field is reset first, so a round with fewer data, such as no draw or no card, leaves
     * nothing from the previous round.
     */
    private void updateLayout()
    {
        if (mView == null)
            return;

        tvPrize1.setText("");
        tvPrize2.setText("");
        tvPrize3.setText("");
        tvValue.setText("");
        tvTitle.setText("");
        tvCardNotFound.setVisibility(View.GONE);
        tvNoRound.setVisibility(View.GONE);
        tvCard.setText(R.string.cartela_m);
        btPrint.setEnabled(false);

        lvWinners.removeAllViews();

        gvGrid.setVisibility(View.GONE);
        llCard.setVisibility(View.GONE);

        if (roundInfo != null)
        {
            buildGrid();
            gvGrid.setVisibility(View.VISIBLE);

            buildWinners();
            btPrint.setEnabled(true);

            // A non-empty alternative prize text takes precedence over the numeric prize value;
            // the same holds for prizes 2 and 3.
            if (roundInfo.AltPrize1.length() > 0)
                tvPrize1.setText(roundInfo.AltPrize1);
            else
                tvPrize1.setText(Globals.floatToCurrencyString(roundInfo.Prize1Value));

            if (roundInfo.AltPrize2.length() > 0)
                tvPrize2.setText(roundInfo.AltPrize2);
            else
                tvPrize2.setText(Globals.floatToCurrencyString(roundInfo.Prize2Value));

            if (roundInfo.AltPrize3.length() > 0)
                tvPrize3.setText(roundInfo.AltPrize3);
            else
                tvPrize3.setText(Globals.floatToCurrencyString(roundInfo.Prize3Value));

            tvValue.setText(Globals.floatToCurrencyString(roundInfo.CardPrice));
            tvTitle.setText(String.format(Locale.US, "RODADA %d", roundInfo.Id));

            if (roundInfo.MyCards != null)
            {
                llCard.setVisibility(View.VISIBLE);
                buildCard();
            }
            else if (etCard.getText().toString().length() > 0)
                tvCardNotFound.setVisibility(View.VISIBLE);
        }
    }

    private void buildWinners()
    {
        // exibe os vencedores

        for(CardInfo winnerCard : roundInfo.WinnerCards)
        {
            // Inflating with a null parent drops the layout_ attributes of the row's root, and
            // addView then gives it default parameters.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.prize_info, null);

            TextView id = v.findViewById(R.id.textView91);
            TextView pname = v.findViewById(R.id.textView92);
            TextView pvalue = v.findViewById(R.id.textView93);

            id.setText(String.valueOf(winnerCard.Id));
            pname.setText(String.format(Locale.US, "%s (%s)", winnerCard.getFriendlyPrizeName(), winnerCard.AgentName));

            // nota: o acumulado é exibido mais abaixo
            pvalue.setText(Globals.floatToCurrencyString(winnerCard.PrizeValue));

            lvWinners.addView(v);
        }

        // é hora de calcular o jackpot, se houver
        if (roundInfo.Numbers != null && roundInfo.Numbers.size() <= roundInfo.JackpotLimit)
        {
            int bingos = 0;
            for (CardInfo winnerCard : roundInfo.WinnerCards)
            {
                if (winnerCard.PrizeType != CardInfo.PRIZE_TYPE.BINGO)
                    continue;

                bingos++;
            }

            // The jackpot is split equally among BINGO winners; for example, a Jackpot of 900 with
            // 3 BINGO cards gives 300 per card.
            float jpot = roundInfo.Jackpot / bingos;

            // The "ACUMULADO" rows are added after all regular prize rows, one for each BINGO
            // card.
            for (CardInfo winnerCard : roundInfo.WinnerCards)
            {
                if (winnerCard.PrizeType != CardInfo.PRIZE_TYPE.BINGO)
                    continue;

                View v = LayoutInflater.from(getActivity()).inflate(R.layout.prize_info, null);

                TextView id = v.findViewById(R.id.textView91);
                TextView pname = v.findViewById(R.id.textView92);
                TextView pvalue = v.findViewById(R.id.textView93);

                id.setText(String.valueOf(winnerCard.Id));
                pname.setText(String.format(Locale.US, "%s (%s)", "ACUMULADO", winnerCard.AgentName));
                pvalue.setText(Globals.floatToCurrencyString(jpot));

                lvWinners.addView(v);
            }
        }
    }

    private void buildCard()
    {
        List<CardInfo> cards = roundInfo.MyCards;
        CardInfo cardInfo = cards.get(0);
        tvCard.setText("CARTELA " + etCard.getText().toString());

        for (int i = 0; i < 15; i++)
        {
            tvNumbers[i].setText(String.valueOf(cardInfo.Numbers[i]));
            // Drawn numbers get one background colour and undrawn numbers another. Before the draw
            // every number is undrawn.
            tvNumbers[i].setBackgroundColor(roundInfo.Numbers != null && roundInfo.Numbers.contains(cardInfo.Numbers[i]) ? 0xff0e3f65 : 0xffff0000);
        }
    }

    /**
     * Lays the drawn numbers out in rows of 15 equal cells: each row has a weight sum of 15, and
     * each cell has weight 1.
     */
    private void buildGrid()
    {
        gvGrid.removeAllViews();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = 2;
        layoutParams.topMargin = 2;
        layoutParams.leftMargin = 2;
        layoutParams.rightMargin = 2;
        layoutParams.weight = 1.0f;

        LinearLayout.LayoutParams layoutParamsL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (roundInfo.Numbers == null)
            tvNoRound.setVisibility(View.VISIBLE);
        else
        {
            tvNoRound.setVisibility(View.GONE);

            LinearLayout ll = null;
            int i;
            for (i = 0; i < roundInfo.Numbers.size(); i++)
            {
                // A new row starts at every multiple of 15, so 32 numbers give rows of 15, 15 and
                // 2.
                if ((i % 15) == 0)
                {
                    ll = new LinearLayout(getActivity());
                    ll.setLayoutParams(layoutParamsL);
                    ll.setWeightSum(15f);
                    gvGrid.addView(ll);
                }

                TextView number = new TextView(getActivity());
                number.setGravity(Gravity.CENTER);
                number.setPadding(3, 3, 3, 3);
                number.setLayoutParams(layoutParams);
                number.setBackgroundColor(0xff0066ff);
                number.setTextColor(0xffffffff);
                number.setText(Globals.leftPadding(String.valueOf(roundInfo.Numbers.get(i)), "0", 2));
                number.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                number.setTypeface(null, Typeface.BOLD);

                ll.addView(number);
            }

            // completa a última linha com células vazias
            for (; (i % 15) > 0; i++)
            {
                TextView number = new TextView(getActivity());
                number.setLayoutParams(layoutParams);
                ll.addView(number);
            }
        }
    }

    public void setListener(FragmentReviewRoundInterface listener)
    {
        this.listener = listener;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels a lookup still in flight so its callback cannot touch the views after the
        // fragment is destroyed.
        cancelRequest(request, null);
    }
}
