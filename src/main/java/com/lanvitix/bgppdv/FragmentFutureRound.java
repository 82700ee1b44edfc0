/*
 * Shows the rounds open for future sale, fetched from the server, and sells cards for the round
 * the user picks. On confirmation it sends a purchase keyed by a time-based buy code. A ticket
 * reply opens the print dialog, stores the ticket locally and refreshes the list. On a timeout or
 * a "NO|RETRY" reply it polls the server with that buy code until the purchase is found, fails or
 * runs out of retries. The request fields mark the calls in flight, and the shared progress dialog
 * stays up until one of these flows ends.
 */
package com.lanvitix.bgppdv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lanvitix.bgppdv.classes.IndexedObjectException;
import com.lanvitix.bgppdv.classes.MyFragment;
import com.lanvitix.bgppdv.classes.RoundInfo;
import com.lanvitix.bgppdv.classes.TicketInfo;
import com.lanvitix.bgppdv.printer_agent.PrinterAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class FragmentFutureRound extends MyFragment {

    private static final String TAG = "FragmentFutureRound";
    /**
     * Created on first purchase and reused; shown by buyCards and dismissed by whichever reply
     * ends the purchase or its checks.
     */
    private ProgressDialog pd;
    private boolean updateRequestPending = false;
    private RelativeLayout llRoot;
    private TextView lbRoundId, tvStatus, lbCardPrice, lbPrize1Value, lbPrize2Value, lbPrize3Value;
    private Button btConf;
    private ListView lvRounds;
    private EditText etQtty, etName, etPhone;

    /**
     * Counts verification polls for one buy code; it is reset to 0 before the first poll.
     */
    private int checks = 0;
    /**
     * onPause removes any callbacks queued on this handler.
     */
    private final Handler handler = new Handler();

    /**
     * request loads the round list, cardsRequest is the purchase and checkRequest is a
     * verification poll; each is non-null only while its call is in flight, and its reply sets it
     * back to null.
     */
    private Request request, cardsRequest, checkRequest;
    protected List<RoundInfo> futureRounds = new ArrayList<>();
    private final RoundsAdapter adapter = new RoundsAdapter();
    /**
     * Null means no round is chosen; updateDisplay then clears the form and disables the buy
     * button.
     */
    private RoundInfo selectedRoundInfo = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(mView == null)
            mView = inflater.inflate(R.layout.fragment_round_future, container, false);

        llRoot = mView.findViewById(R.id.llRoot);
        lbRoundId = mView.findViewById(R.id.textView27);
        tvStatus = mView.findViewById(R.id.textView29);
        lbCardPrice = mView.findViewById(R.id.textView45);
        lbPrize1Value = mView.findViewById(R.id.textView47);
        lbPrize2Value = mView.findViewById(R.id.textView49);
        lbPrize3Value = mView.findViewById(R.id.textView51);
        btConf = mView.findViewById(R.id.button41);

        btConf.setOnClickListener(view -> {

            if (selectedRoundInfo == null) return;

            // The printer check is skipped when the model name contains "SDK" or the device is
            // "vbox86p".
            if(!PrinterAgent.printerAvailable(getContext()) && !Build.MODEL.contains("SDK") && !"vbox86p".equals(Build.DEVICE)) {

                Globals.showMessage(getActivity(), "Instale a impressora");
                return;
            }

            // Empty or non-numeric input leaves 0, and the click then does nothing.
            int qtty = 0;
            try {
                qtty = Integer.parseInt(etQtty.getText().toString());
            } catch (Exception ignore) {

            }

            if (qtty == 0) return;

            // The button stays disabled while the dialog is open. "No" enables it again; after
            // "Yes" the purchase's reply does.
            btConf.setEnabled(false);

            if (getActivity() == null) return;
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.confirmation_dialog);
            TextView textView = dialog.findViewById(R.id.textView);
            // For example, 1 gives "1 cartela?" and 3 gives "3 cartelas?".
            textView.setText(String.format(Locale.US, "Confirma a compra de \n%d cartela%s?", qtty, qtty == 1 ? "" : "s"));

            View.OnClickListener dialogClick = view1 -> {
                if(view1.getId() == R.id.buttonYes) {
                    buyCards();
                }

                dialog.dismiss();
            };

            dialog.findViewById(R.id.buttonYes).setOnClickListener(dialogClick);
            dialog.findViewById(R.id.buttonNo).setOnClickListener(view1 -> {

                btConf.setEnabled(true);
                dialog.dismiss();
            });

            Window window = dialog.getWindow();
            // With no window the dialog is never shown, and the button remains disabled.
            if(window == null) return;
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so only Yes or No can close it.
            dialog.setCancelable(false);
            dialog.show();
        });


        lvRounds = mView.findViewById(R.id.lvCards);
        etQtty = mView.findViewById(R.id.editTextNumber);
        etName = mView.findViewById(R.id.editTextTextPersonName9);
        etPhone = mView.findViewById(R.id.editTextPhone);

        // The position indexes futureRounds, the same list the adapter shows.
        lvRounds.setOnItemClickListener((adapterView, view, i, l) -> {
            selectedRoundInfo = futureRounds.get(i);
            updateDisplay();
        });

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The buy button starts disabled until a round is picked.
        btConf.setEnabled(false);
        lvRounds.setAdapter(adapter);

        if(updateRequestPending) update();
        updateRequestPending = false;

        lbRoundId.setText("");
        tvStatus.setText("");
        lbCardPrice.setText("");
        lbPrize1Value.setText("");
        lbPrize2Value.setText("");
        lbPrize3Value.setText("");

        llRoot.setEnabled(false);
    }

    /**
     * Sends one purchase for selectedRoundInfo; a second tap while cardsRequest is in flight only
     * shows a toast.
     */
    private void buyCards() {

        if(cardsRequest != null) {
            Toast.makeText(getActivity(), getString(R.string.compra_em_andamento), Toast.LENGTH_SHORT).show();
            return;
        }

        if(pd == null) pd = new ProgressDialog(getActivity());
        pd.setMessage(getString(R.string.aguarde_));
        pd.setCancelable(false);
        pd.show();

        int qtd = 0;
        try {
            qtd = Integer.parseInt(etQtty.getText().toString());
        } catch (Exception ignore) {}

        if(qtd == 0) {
            Globals.showMessage(getActivity(), "Quantidade de cartelas inválida");
            return;
        }

        String nome = etName.getText().toString();
        String fone = etPhone.getText().toString();

        // The current time in milliseconds tags this purchase, so checkLastBuy can later ask the
        // server whether it was recorded.
        final long buyCode = Calendar.getInstance().getTimeInMillis();

        HashMap<String, String> params = new HashMap<>();
        params.put("qtd", String.valueOf(qtd));
        params.put("nome", nome);
        params.put("fone", fone);
        params.put("usr", String.valueOf(Globals.userInfo.Id));
        params.put("rod", String.valueOf(selectedRoundInfo.Id));
        params.put("vlr", String.valueOf(0));
        params.put("buy_code", String.valueOf(buyCode));

        cardsRequest = Globals.netServices.getRaw(NetServices.BUY_FUTURE_ROUNDS, params, result -> {

            cardsRequest = null;
            // A reply that comes after the screen is gone (e.g. a rotation) has no screen to show on.
            if(getActivity() == null) return;
            // The buy button is enabled again on every reply, whatever its outcome.
            btConf.setEnabled(true);

            if (result.Success && result.ResponseData != null) {

                if (result.ResponseData instanceof String) {

                    String codes = (String) result.ResponseData;

                    // The reply prefix picks the case. "NO|SD" and "NO|RETRY" are tested before
                    // the general "NO|" case, which would otherwise match them; that case shows
                    // the text after its first three characters, so "NO|abc" shows "abc". Any
                    // other text is parsed as a pipe-separated ticket.
                    if (codes.startsWith("NOK")) {
                        Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                        pd.dismiss();
                    } else if (codes.startsWith("NO|SD")) {
                        Globals.showMessage(getActivity(), getString(R.string.saldo_insuficiente));
                        pd.dismiss();
                    } else if (codes.startsWith("NO|RETRY")) {
                        Log.i(TAG, " ** RETRY **");

                        // The progress dialog stays up while the checks run, and no new poll
                        // starts if one is already in flight.
                        if(checkRequest == null) {
                            new Handler().post(() -> {
                                Log.i(TAG, "RETRY Timeout Handler");
                                checks = 0;
                                checkLastBuy(buyCode);
                            });
                        }
                    } else if(codes.startsWith("NO|")) {
                        Globals.showMessage(getActivity(), codes.substring(3));
                        pd.dismiss();
                    } else {

                        try {
                            TicketInfo ticketInfo = TicketInfo.fromIndexed(codes);
                            Toast.makeText(getActivity(), getString(R.string.compra_efetuada), Toast.LENGTH_SHORT).show();
                            // CardPrice and AgentName are set here from the selected round and the
                            // logged-in user.
                            ticketInfo.CardPrice = selectedRoundInfo.CardPrice;
                            ticketInfo.AgentName = Globals.userInfo.Username;

                            // The stored server time is the ticket's placement time plus three
                            // hours; a ticket placed at 10:00 sets LastServerTime to 13:00.
                            Calendar tzTime = Calendar.getInstance();
                            tzTime.setTimeInMillis(ticketInfo.DatePlaced.getTimeInMillis());
                            tzTime.add(Calendar.HOUR_OF_DAY, 3);
                            NetServices.LastServerTime.setTimeInMillis(tzTime.getTimeInMillis());

                            FragmentPrintTicket fragment = new FragmentPrintTicket();
                            fragment.setTicketInfo(ticketInfo, getString(R.string.bilhete_registrado));

                            if(getActivity() != null) {
                                fragment.show(getActivity().getSupportFragmentManager(), "print_ticket");
                            }

                            try {
                                saveToCache(ticketInfo.toJson());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The fifth pipe-separated field, at index 4, is parsed as a float and
                            // passed to blindUpdateLayout; in "a|b|c|d|12.5" that value is 12.5.
                            String[] d = codes.split("\\|");
                            float value = Globals.parseFloat(d[4]);
                            Globals.loginStatus.blindUpdateLayout(value);

                        } catch (IndexedObjectException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                        }

                        // Clearing the selection before update runs makes the reply's
                        // updateDisplay reset the form and disable the button.
                        selectedRoundInfo = null;
                        if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            pd.dismiss();
                            FragmentFutureRound.this.update();
                        });
                    }
                }
            } else {

                // A timeout does not dismiss the progress dialog; it stays up while the buy code
                // is checked.
                if(result.ResponseData instanceof TimeoutError) {

                    // the purchase may have gone through; ask the server for it
                    if(checkRequest == null) {
                        Log.i(TAG, "buyCards Timeout");
                        new Handler().post(() -> {
                            Log.i(TAG, "buyCards Timeout Handler");
                            checks = 0;
                            checkLastBuy(buyCode);
                        });
                    }

                } else {
                    Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Asks the server whether the purchase with this buy code was recorded. Error 3 means it
     * failed, and error 5 schedules another check after 5 seconds. checks++ < 12 allows 12 delayed
     * retries after the first check: at checks 12 the test fails and it gives up. A String reply
     * is a JSON ticket that is printed and cached.
     */
    private void checkLastBuy(final long buyCode) {

        // Only one check runs at a time; a call made during one is ignored.
        if(checkRequest != null) return;

        HashMap<String, String> params = new HashMap<>();
        params.put("buy_code", String.valueOf(buyCode));

        checkRequest = Globals.netServices.get(NetServices.VERIFY_BOUGHT_BUY_CODE, params, result -> {

            Log.i(TAG, "checkLastBuy");

            checkRequest = null;

            // A reply that comes after the screen is gone has no screen to show on; polling stops.
            if(getActivity() == null) return;

            if(!result.Success) {
                pd.dismiss();
                Globals.showMessage(getActivity(), getString(R.string.erro) + "[4]");
                return;
            }

            if(result.Error == 3) {
                pd.dismiss();
                Globals.showMessage(getActivity(), getString(R.string.erro_ao_comprar));
                return;
            }

            if(result.Error == 5) {
                Log.i(TAG, "checkLastBuy - retry "+checks);
                if(checks++ < 12) {
                    new Handler().postDelayed(() -> checkLastBuy(buyCode), 5000);
                } else {
                    Globals.showMessage(getActivity(), getString(R.string.erro_ao_comprar));
                    pd.dismiss();
                }

                return;
            }

            // Success with no data is reported as error [3].
            if(result.ResponseData == null) {
                pd.dismiss();
                Globals.showMessage(getActivity(), getString(R.string.erro) + "[3]");
                return;
            }

            pd.dismiss();

            if(result.ResponseData instanceof String) {

                try {
                    // This reply is JSON and is parsed with fromJson, unlike the pipe-separated
                    // purchase reply.
                    TicketInfo ticketInfo = TicketInfo.fromJson((String)result.ResponseData);
                    ticketInfo.AgentName = Globals.userInfo.Username;

                    // Refreshes the round list now that the purchase is confirmed.
                    if(getActivity() != null) getActivity().runOnUiThread(this::update);

                    try {
                        saveToCache(ticketInfo.toJson());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(getActivity(), "Compra concluída", Toast.LENGTH_SHORT).show();

                    FragmentPrintTicket fragment = new FragmentPrintTicket();
                    fragment.setTicketInfo(ticketInfo, getString(R.string.bilhete_registrado));
                    fragment.show(getActivity().getSupportFragmentManager(), "print_ticket");

                } catch (Exception e) {
                    e.printStackTrace();
                    Globals.showMessage(getActivity(), getString(R.string.erro) + "[1]");
                }

                return;
            }

            // Any other VolleyError payload is shown as "no response"; anything else falls through
            // to error [2].
            if(result.ResponseData instanceof VolleyError) {
                Globals.showMessage(getActivity(), getString(R.string.sem_resposta));
                return;
            }

            Globals.showMessage(getActivity(), getString(R.string.erro) + "[2]");
        });
    }

    /**
     * Overwrites the single stored last ticket in the "last_ticket_b" preferences and marks it not
     * canceled; apply writes in the background.
     */
    private void saveToCache(String data) {

        if(getActivity() == null) return;

        SharedPreferences prefs = getActivity().getSharedPreferences("last_ticket_b", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("data", data);
        editor.putBoolean("canceled", false);
        editor.apply();
    }

    /**
     * Any list request still in flight is cancelled, so only the latest response replaces futureRounds.
     */
    private void update() {

        // The old call is cancelled, and the new request replaces it in the field.
        if(request != null)
            request.cancel();

        HashMap<String, String> params = new HashMap<>();
        params.put("us", String.valueOf(Globals.userInfo.Id));

        request = Globals.netServices.getRaw(NetServices.GET_FUTURE_ROUNDS, params, result -> {

            request = null;

            if(result.Success && result.ResponseData != null) {
                // A successful reply is cast to String; a "NOK" prefix is treated as an error.
                String resultStr = (String) result.ResponseData;

                if(resultStr.startsWith("NOK"))
                    Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
                else {

                    List<RoundInfo> roundInfos = null;
                    try {
                        roundInfos = RoundInfo.arrayFromRaw(resultStr);
                    } catch (IndexedObjectException e) {
                        e.printStackTrace();
                    }

                    // If parsing fails, roundInfos stays null and the list already shown is kept.
                    if(roundInfos != null) {
                        futureRounds = roundInfos;
                        adapter.notifyDataSetChanged();
                        updateDisplay();
                    }
                }
            } else Toast.makeText(getActivity(), getString(R.string.houve_um_erro), Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Does nothing when the view or activity is gone. With no selection it clears labels and
     * inputs and disables the form; otherwise it shows the round id, card price and the three
     * prize values as currency.
     */
    private void updateDisplay() {
        if(mView != null && getActivity() != null) {

            if(selectedRoundInfo == null) {
                lbRoundId.setText(R.string.nenhuma_rodada_selecionada);
                lbCardPrice.setText("");
                lbPrize1Value.setText("");
                lbPrize2Value.setText("");
                lbPrize3Value.setText("");
                tvStatus.setText("");

                etName.setText("");
                etPhone.setText("");
                etQtty.setText("");

                btConf.setEnabled(false);
                llRoot.setEnabled(false);

            } else {

                btConf.setEnabled(true);
                llRoot.setEnabled(true);

                lbRoundId.setText(String.format(Locale.US, "%s: %d", getString(R.string.rodada), selectedRoundInfo.Id));
                lbCardPrice.setText(Globals.floatToCurrencyString(selectedRoundInfo.CardPrice, false));
                lbPrize1Value.setText(Globals.floatToCurrencyString(selectedRoundInfo.Prize1Value, false));
                lbPrize2Value.setText(Globals.floatToCurrencyString(selectedRoundInfo.Prize2Value, false));
                lbPrize3Value.setText(Globals.floatToCurrencyString(selectedRoundInfo.Prize3Value, false));
            }
        }
    }

    /**
     * Returns true while a purchase request is in flight and false otherwise.
     */
    public boolean onBackPressed() {
        return cardsRequest != null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again each time the screen resumes.
        llRoot.setEnabled(false);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the list request is cancelled; a purchase or verification call still in flight
        // keeps running, and its reply returns early if the activity is gone.
        if(request != null) request.cancel();
        request = null;

        handler.removeCallbacksAndMessages(null);
    }

    public void setListener(FragmentFutureRoundInterface listener) {

    }

    public interface FragmentFutureRoundInterface {
        public void onBackPressed();
    }

    /**
     * Reads futureRounds directly, so notifyDataSetChanged must follow any replacement of the list.
     */
    class RoundsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return futureRounds.size();
        }

        @Override
        public Object getItem(int i) {
            return futureRounds.get(i);
        }

        @Override
        public long getItemId(int i) {
            // A row's id is its round's Id.
            return futureRounds.get(i).Id;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Each row view comes from RoundInfo.getView, which is passed the recycled view.
            return futureRounds.get(i).getView(getActivity(), view);
        }
    }
}
