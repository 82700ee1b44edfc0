/*
 * Shows one round from the server, keeps it refreshed every 15 seconds, draws a time bar each
 * second and lets the user buy cards for it. setRound stores the round id, and update fetches a
 * RoundInfo through TransactionHelper, feeds updateCardsList and updateDisplay, then schedules
 * itself again. A purchase runs from the buy button through the quantity dialog, beforeBuyCards'
 * name/phone and confirmation dialogs, to buyCards. After a timeout or a RETRY reply, checkLastBuy
 * polls the server by buy code. myCards feeds the list adapter, and the request fields stop
 * duplicate calls. onResume starts both timed loops and onPause stops them.
 */
package com.lanvitix.bgppdv;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lanvitix.bgppdv.classes.CardInfo;
import com.lanvitix.bgppdv.classes.MyClock;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.classes.RoundInfo;
import com.lanvitix.bgppdv.classes.TicketInfo;
import com.lanvitix.bgppdv.classes.TransactionHelper;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class FragmentRound extends MyFragment {

    private static final String TAG = "FragmentRound";

    /**
     * Cards shown in the list. Purchases and refreshes add to it, updateCardsList skips Ids
     * already present, and it is emptied when the round changes or setRound is called.
     */
    protected final List<CardInfo> myCards;
    private final MyCardsAdapter adapter;
    /**
     * request is the round refresh and is cancelled before a new one starts; cardsRequest is
     * non-null while a purchase is in flight and blocks another purchase and the back key;
     * checkRequest is non-null while a buy-code check runs and blocks a second check.
     */
    private Request request, cardsRequest, checkRequest;

    /**
     * Set when setRound is called before a view exists, so that onCreateView runs the refresh it
     * missed.
     */
    private boolean updateRequestPending = false;
    /**
     * handler carries the 15-second refresh loop and barHandler the one-second bar loop; onPause
     * clears both.
     */
    private final Handler handler = new Handler(), barHandler = new Handler();

    private static final long UPDATE_INTERVAL = 15000;

    /**
     * roundId is the round asked for; currentRoundId is the Id of the last round received, used to
     * spot a round change and shown on every list row.
     */
    private int roundId, currentRoundId;

    private RoundInfo roundInfo;

    private RelativeLayout llRoot;
    private TextView lbRoundId, lbCardPrice, lbPrize1Value, lbPrize2Value, lbPrize3Value, lbSoldQuantity, lbJackpot, lbBallNumber, tvStatus, tvTimeBar;
    private Button btBuy;

    /**
     * One progress dialog reused across purchases; buyCards shows it and whichever reply ends the
     * purchase dismisses it.
     */
    private ProgressDialog pd;

    /**
     * List and adapter are made once here, so they outlive any view recreation and keep their
     * cards.
     */
    public FragmentRound(){
        myCards = new ArrayList<>();
        adapter = new MyCardsAdapter();
        FRAGMENT_TAG = "round";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept, but every field below is looked up again on each
        // call.
        if (mView == null)
            mView = inflater.inflate(R.layout.fragment_round, container, false);

        llRoot = mView.findViewById(R.id.llRoot);
        lbRoundId = mView.findViewById(R.id.textView27);
        tvStatus = mView.findViewById(R.id.textView29);
        lbCardPrice = mView.findViewById(R.id.textView45);
        lbPrize1Value = mView.findViewById(R.id.textView47);
        lbPrize2Value = mView.findViewById(R.id.textView49);
        lbPrize3Value = mView.findViewById(R.id.textView51);
        lbSoldQuantity = mView.findViewById(R.id.textView31);
        lbJackpot = mView.findViewById(R.id.textView33);
        lbBallNumber = mView.findViewById(R.id.textView35);
        ListView cardsList = mView.findViewById(R.id.lvCards);
        tvTimeBar = mView.findViewById(R.id.tvRoundTimeBar);
        btBuy = mView.findViewById(R.id.btQuantity);

        // Labels start blank and the bar empty until the first refresh reply fills them.
        lbRoundId.setText("");
        tvStatus.setText("");
        lbCardPrice.setText("");
        lbPrize1Value.setText("");
        lbPrize2Value.setText("");
        lbPrize3Value.setText("");
        lbSoldQuantity.setText("");
        lbJackpot.setText("");
        lbBallNumber.setText("");
        tvTimeBar.setWidth(0);

        // Hidden until updateDisplay finds a round that has not started.
        btBuy.setVisibility(View.GONE);
        btBuy.setOnClickListener( v -> {
            PrinterAgent.init(getActivity());

            if (roundInfo == null){
                Globals.showMessage(getActivity(), "Nenhuma rodada disponível");
                return;
            }

            // exibe o dialog para a escolha da quantidade de cartelas
            CardsQuantityDialogFragment fragment = new CardsQuantityDialogFragment(quantity -> new Handler().post(() -> beforeBuyCards(quantity)));

            if (getActivity() == null)
                return;

            fragment.show(getActivity().getSupportFragmentManager(), "fragment_qtty");
        });

        cardsList.setAdapter(adapter);

        // Runs the refresh that setRound deferred; onResume calls update again later, which
        // cancels this request and starts another.
        if (updateRequestPending)
            update();
        updateRequestPending = false;
        // The root stays disabled until a refresh brings a round.
        llRoot.setEnabled(false);
        return mView;
    }

    /**
     * Stores the round to show and refreshes now if the view exists, or defers it to onCreateView;
     * the cards already listed belonged to the earlier round, so they are cleared.
     */
    public void setRound(int round){
        roundId = round;
        if (mView != null)
            update();
        else
            updateRequestPending = true;

        myCards.clear();
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    private void beforeBuyCards(int quantity){
        if (getActivity() == null)
            return;
        // A quantity of zero ends here, before the buy button is disabled, so nothing needs to be
        // re-enabled.
        if (quantity == 0)
            return;

        // Disabled while the dialogs are open; the Cancel, No and Yes handlers each enable it
        // again.
        btBuy.setEnabled(false);

        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(R.string.confirme_o_nome_e_telefone);
        dialog.setContentView(R.layout.print_ticket_form);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not cancelable, so only its buttons close it, and each of them restores the buy button.
        dialog.setCancelable(false);

        final EditText etName = dialog.findViewById(R.id.editText1);
        final EditText etPhone = dialog.findViewById(R.id.editText2);
        etName.setText("");
        etPhone.setText("");

        Button btContinue = dialog.findViewById(R.id.button1);
        btContinue.setOnClickListener(v -> {
            dialog.dismiss();

            final Dialog confirmationDialog = new Dialog(getActivity());
            confirmationDialog.setContentView(R.layout.confirmation_dialog);

            TextView title = confirmationDialog.findViewById(R.id.textView);
            // Plural by quantity: 1 gives "cartela", 3 gives "cartelas".
            title.setText("Confirma a compra de \n" + quantity + " cartela" + ( (quantity == 1 ) ? "" : "s") + "?");

            Button btYes = confirmationDialog.findViewById(R.id.buttonYes);
            Button btNo = confirmationDialog.findViewById(R.id.buttonNo);

            btYes.setOnClickListener(v1 -> {
                // Name and phone are read at the moment Yes is pressed and passed as typed, even
                // when left blank.
                buyCards(quantity, etName.getText().toString(), etPhone.getText().toString());
                confirmationDialog.dismiss();
                btBuy.setEnabled(true);
            });

            btNo.setOnClickListener(v1 -> {
                confirmationDialog.dismiss();
                btBuy.setEnabled(true);
            });

            confirmationDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            confirmationDialog.setCancelable(false);
            confirmationDialog.show();
        });

        Button btCancel = dialog.findViewById(R.id.button2);
        btCancel.setOnClickListener(v -> {
            btBuy.setEnabled(true);
            dialog.dismiss();
        });

        dialog.show();
    }

    private void buyCards(int quantity, String name, String phone){
        // Only one purchase may be in flight; the reply callback clears cardsRequest before
        // anything else.
        if (cardsRequest != null) {
            Toast.makeText(getActivity(), getString(R.string.compra_em_andamento), Toast.LENGTH_SHORT).show();
            return;
        }
        // A refresh between the dialogs and this call can set roundInfo to null when the round is
        // gone.
        if (roundInfo == null){
            Globals.showMessage(getActivity(), "A rodada não está mais disponível");
            return;
        }
        pd = (pd != null) ? pd : new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.aguarde_));
        pd.setCancelable(false);
        pd.show();

        btBuy.setEnabled(false);
        // Current time in milliseconds tags this purchase, so after a timeout checkLastBuy can ask
        // the server whether this code was bought.
        long buyCode = Calendar.getInstance().getTimeInMillis();
        cardsRequest = new TransactionHelper().buyCards(getActivity(), roundInfo.Id, quantity, name, phone, buyCode, result -> {
            Log.i(TAG, "buyCards");
            cardsRequest = null;
            // A reply that comes after the screen is gone (e.g. a rotation) has no screen to show on.
            if (getActivity() == null)
                return;
            if (result.Data instanceof TicketInfo){
                pd.dismiss();
                TicketInfo ti = (TicketInfo) result.Data;
                // The agent name is set before caching and printing, so both the saved JSON and
                // the printed ticket carry it.
                ti.AgentName = Globals.userInfo.Username;
                // Cards appear at once; the refresh that follows merges the server's list and
                // skips these by Id.
                myCards.addAll(ti.Cards);
                adapter.notifyDataSetChanged();
                btBuy.setEnabled(true);
                if (getActivity() != null)
                    getActivity().runOnUiThread(this::update);
                try {
                    // The ticket JSON becomes the last ticket kept in preferences.
                    saveToCache(ti.toJson());
                } catch (JSONException e) { e.printStackTrace(); }
                Toast.makeText(getActivity(), getString(R.string.compra_efetuada), Toast.LENGTH_SHORT).show();
                FragmentPrintTicket fpt = new FragmentPrintTicket();
                fpt.setTicketInfo(ti, getString(R.string.bilhete_registrado));
                fpt.show(getActivity().getSupportFragmentManager(), "print_ticket");
            }
            else{
                // A timeout leaves the progress dialog up, because the server may still have taken
                // the purchase; the buy code is polled instead, with the retry count reset, and
                // only if no check is already running.
                if (result.Data instanceof TimeoutError){
                    if (checkRequest == null) {
                        Log.i(TAG, "buyCards Timeout");
                        new Handler().post(() -> {
                            Log.i(TAG, "buyCards Timeout Handler");
                            checks = 0;
                            checkLastBuy(buyCode);
                        });
                    }
                }else if (result.Data instanceof String){
                    // A "RETRY" reply is handled the same way as a timeout.
                    if ("RETRY".equals(result.Data)){
                        Log.i(TAG, " ** RETRY **");
                        if (checkRequest == null) {
                            new Handler().post(() -> {
                                Log.i(TAG, "RETRY Timeout Handler");
                                checks = 0;
                                checkLastBuy(buyCode);
                            });
                        }
                    }else {
                        // Any other text is a server message, shown as it came.
                        Globals.showMessage(getActivity(), (String) result.Data);
                        pd.dismiss();
                    }
                }else {
                    Globals.showMessage(getActivity(), getString(R.string.erro));
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Counts polls across checkLastBuy calls; it is reset to 0 before each first poll.
     */
    int checks = 0;
    /**
     * Asks the server about one buy code and, depending on the reply's Error value, gives up,
     * polls again or completes the purchase the same way buyCards does on success.
     */
    private void checkLastBuy(long buyCode) {
        if (checkRequest != null) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("buy_code", String.valueOf(buyCode));

        checkRequest = Globals.netServices.get(NetServices.VERIFY_BOUGHT_BUY_CODE, params, result -> {
            Log.i(TAG, "checkLastBuy");
            checkRequest = null;
            // A reply that comes after the screen is gone has no screen to show on; polling stops.
            if (getActivity() == null)
                return;
            if (result.Success) {
                // Error 3 ends polling with the buy-error message, and Error 5 polls again after 5
                // s. checks++ < 12 passes for 0 through 11, so there are at most 12 delayed
                // retries (13 checks, about 60 s of waiting) before the buy-error message.
                if (result.Error == 3) {
                    pd.dismiss();
                    Globals.showMessage(getActivity(), getString(R.string.erro_ao_comprar));
                } else if (result.Error == 5) {
                    Log.i(TAG, "checkLastBuy - retry " + checks);
                    if (checks++ < 12) {
                        new Handler().postDelayed(() -> checkLastBuy(buyCode), 5000);
                    } else {
                        Globals.showMessage(getActivity(), getString(R.string.erro_ao_comprar));
                        pd.dismiss();
                    }
                } else if (result.ResponseData != null) {
                    pd.dismiss();
                    if (result.ResponseData instanceof String) {
                        try {
                            TicketInfo ti = TicketInfo.fromJson((String) result.ResponseData);
                            ti.AgentName = Globals.userInfo.Username;
                            myCards.addAll(ti.Cards);
                            adapter.notifyDataSetChanged();
                            btBuy.setEnabled(true);
                            if (getActivity() != null)
                                getActivity().runOnUiThread(this::update);
                            try {
                                saveToCache(ti.toJson());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(getActivity(), "Compra concluída", Toast.LENGTH_SHORT).show();
                            FragmentPrintTicket fpt = new FragmentPrintTicket();
                            fpt.setTicketInfo(ti, getString(R.string.bilhete_registrado));
                            fpt.show(getActivity().getSupportFragmentManager(), "print_ticket");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The numbered suffixes [1] to [4] tell which branch produced the
                            // generic error.
                            Globals.showMessage(getActivity(), getString(R.string.erro) + "[1]");
                        }
                    } else if (result.ResponseData instanceof VolleyError) {
                        Globals.showMessage(getActivity(), getString(R.string.sem_resposta));
                    } else {
                        Globals.showMessage(getActivity(), getString(R.string.erro) + "[2]");
                    }
                } else {
                    pd.dismiss();
                    Globals.showMessage(getActivity(), getString(R.string.erro) + "[3]");
                }
            } else {
                pd.dismiss();
                Globals.showMessage(getActivity(), getString(R.string.erro) + "[4]");
            }
        });
    }

    private void update() {
        // The earlier refresh is cancelled, so only one reply at a time updates roundInfo.
        if (request != null)
            request.cancel();
        request = new TransactionHelper().getRoundInfo(getActivity(), roundId, result -> {
            request = null;
            // Any result that is not a RoundInfo clears roundInfo, and the display then shows the
            // no-rounds state.
            if (result.Data instanceof RoundInfo) {
                roundInfo = (RoundInfo) result.Data;
                // A different round Id means the listed cards belong to the old round, so they are
                // dropped before merging.
                if (roundInfo.Id != currentRoundId) {
                    myCards.clear();
                    adapter.notifyDataSetChanged();
                }
                updateCardsList(roundInfo.MyCards);
                llRoot.setEnabled(true);
                currentRoundId = roundInfo.Id;
            }
            else
                roundInfo = null;

            updateDisplay();
            // Every reply, with or without a round, schedules the next refresh 15 s later; onPause
            // removes it.
            handler.postDelayed(this::update, UPDATE_INTERVAL);
        });
    }

    /**
     * Appends each card whose Id is not yet listed and keeps the existing order. For example,
     * listed Ids {4, 7} merged with {7, 9} give {4, 7, 9}. Each card is compared with every listed
     * card.
     */
    private void updateCardsList(List<CardInfo> cards){
        boolean inside;
        for (CardInfo c : cards){
            inside = false;
            for (CardInfo g : myCards)
                if (c.Id == g.Id){
                    inside = true;
                    break;
                }
            if (!inside)
                myCards.add(c);
        }
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("SetTextI18n")
    private void updateDisplay() {
        // Refresh replies can arrive after the view or activity is gone.
        if (mView == null || getActivity() == null)
            return;

        if (roundInfo == null) {
            lbRoundId.setText(R.string.sem_rodadas);
            lbCardPrice.setText("");
            lbPrize1Value.setText("");
            lbPrize2Value.setText("");
            lbPrize3Value.setText("");
            lbSoldQuantity.setText("");
            lbJackpot.setText("");
            lbBallNumber.setText("");
            tvStatus.setText("");
            tvTimeBar.setWidth(0);
            llRoot.setEnabled(false);
        } else {
            llRoot.setEnabled(true);
            lbRoundId.setText(String.format(Locale.US, "%s: %d", getString(R.string.rodada), roundInfo.Id));
            lbCardPrice.setText(Globals.floatToCurrencyString(roundInfo.CardPrice, true));
            lbPrize1Value.setText(Globals.floatToCurrencyString(roundInfo.Prize1Value, true));
            lbPrize2Value.setText(Globals.floatToCurrencyString(roundInfo.Prize2Value, false));
            lbPrize3Value.setText(Globals.floatToCurrencyString(roundInfo.Prize3Value, false));

            // Non-empty alternative prize text replaces the currency value set above.
            if (roundInfo.AltPrize1.length() > 0) {
                lbPrize1Value.setText(roundInfo.AltPrize1);
            } else {
                lbPrize1Value.setText(Globals.floatToCurrencyString(roundInfo.Prize1Value, false));
            }
            if (roundInfo.AltPrize2.length() > 0) {
                lbPrize2Value.setText(roundInfo.AltPrize2);
            } else {
                lbPrize2Value.setText(Globals.floatToCurrencyString(roundInfo.Prize2Value, false));
            }
            if (roundInfo.AltPrize3.length() > 0) {
                lbPrize3Value.setText(roundInfo.AltPrize3);
            } else {
                lbPrize3Value.setText(Globals.floatToCurrencyString(roundInfo.Prize3Value, false));
            }

            lbJackpot.setText(Globals.floatToCurrencyString(roundInfo.Jackpot, false));

            // The sold count is shown only when the round allows it.
            lbSoldQuantity.setText(roundInfo.ShowQuantity ? String.valueOf(roundInfo.CardQuantity) : "");

            // Cards can be bought only before the round starts.
            if (roundInfo.Started)
                btBuy.setVisibility(View.GONE);
            else
                btBuy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the bar by the share of time elapsed between the earlier and the later of DtRodada and
     * DtInicio, in whole seconds. With a start of 1000, an end of 1600 and now at 1300, the
     * fraction is 0.5, so the bar takes half the width of the round label. The status text then
     * counts down to the end.
     */
    private void fillBar(){
        if (this.roundInfo != null) {
            long dateStart = Math.min(roundInfo.DtRodada.getTimeInMillis(), roundInfo.DtInicio.getTimeInMillis()) / 1000;
            long dateEnd = Math.max(roundInfo.DtRodada.getTimeInMillis(), roundInfo.DtInicio.getTimeInMillis()) / 1000;
            // Current time comes from MyClock through Globals.utcToLocal, reduced to seconds like
            // both round dates.
            long nowDate = Globals.utcToLocal(MyClock.getInstance()).getTimeInMillis() / 1000;

            // Seconds left until the later of the two round dates.
            long between = dateEnd - nowDate;

            float percentFill = (float)(nowDate - dateStart) / (dateEnd - dateStart);
            int barLength = (int)(lbRoundId.getWidth() * percentFill);

            tvTimeBar.setWidth(barLength);
            if (roundInfo.Started)
                tvStatus.setText(String.format(Locale.US, getString(R.string.jogando_rodada), roundInfo.Id));
            else{
                if (between == 0)
                    tvStatus.setText("");
                // Under 30 s, including zero and negative values, the last-cards text is shown.
                if (between < 30) {
                    tvStatus.setText(R.string.ultimas_cartelas);
                }
                else {
                    // Whole minutes by integer division: 45 s gives 0 and a blank status, while
                    // 150 s gives 2, shown with "S" appended.
                    between = between / 60;
                    if (between == 0)
                        tvStatus.setText("");
                    else {
                        tvStatus.setText(String.format(Locale.US, getString(R.string.nova_rodada_em), between));
                        if (between >= 2)
                            tvStatus.setText(tvStatus.getText() + "S");
                    }
                }
            }
        } else {
            tvTimeBar.setWidth(0);
        }
        // Reschedules every second whether or not there is a round; onPause removes it.
        barHandler.postDelayed(this::fillBar, 1000);
    }

    /**
     * Returns true only while a purchase request is pending.
     */
    public boolean onBackPressed(){
        return cardsRequest != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Disabled until the refresh started here brings a round; the refresh and bar loops both
        // start here.
        llRoot.setEnabled(false);
        update();
        fillBar();
    }

    @Override
    public void onPause() {
        // Only the refresh and the two loops stop here; purchase and check requests keep running,
        // and their callbacks return early once the activity is gone.
        super.onPause();
        if (request != null)
            request.cancel();
        request = null;
        handler.removeCallbacksAndMessages(null);
        barHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads myCards directly, so every change to that list is followed by notifyDataSetChanged.
     */
    class MyCardsAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return myCards.size();
        }

        @Override
        public Object getItem(int position) {
            return myCards.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Each row's id is the card's Id.
            return myCards.get(position).Id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row shows the Id of the round whose cards are listed (a new round empties the
            // list), which stays known when a refresh finds no round.
            View view = myCards.get(position).getView(getActivity(), convertView);
            ((TextView)view.findViewById(R.id.tvRound)).setText(String.valueOf(currentRoundId));
            return view;
        }
    }

    /**
     * Overwrites the single "data" entry in the "last_ticket_b" preferences with the ticket JSON
     * and sets "canceled" to false; apply writes in the background.
     */
    private void saveToCache(String data){
        if (getActivity() == null)
            return;
        SharedPreferences sp = getActivity().getSharedPreferences("last_ticket_b", Context.MODE_PRIVATE);
        SharedPreferences.Editor e= sp.edit();
        e.putString("data", data);
        e.putBoolean("canceled", false);
        e.apply();
    }
}
