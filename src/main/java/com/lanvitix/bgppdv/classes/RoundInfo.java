/*
 * Holds one round's schedule, card price, prizes, discount and related cards, built from one of
 * three server formats and drawn into a row of the future_round layout. fromRaw reads an
 * '@'-separated record that also carries drawn numbers, winner cards and the user's own card;
 * arrayFromRaw reads a list of '!'-separated rows whose fields are split on '|'; fromJson reads a
 * JSON object. Each builder starts from a new instance and sets only the fields its format
 * carries, so the rest keep their defaults (zero, false, empty alternative prizes, or null lists).
 * Both getView overloads write the same row texts; the one taking a position also colours the row.
 */
package com.lanvitix.bgppdv.classes;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvitix.bgppdv.Globals;
import com.lanvitix.bgppdv.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RoundInfo {
    public int Id;
    /**
     * Every parser overwrites both dates, so the construction-time default only matters for
     * instances built directly.
     */
    public Calendar DtInicio = Calendar.getInstance();
    public Calendar DtRodada = Calendar.getInstance();

    public int Status;
	public int InitialCard;
	public int FinalCard;
	public int CardQuantity;
	public int Type;
    public int PrizeType;
	public float CardPrice;
	public float Prize1Value;
	public float Prize2Value;
	public float Prize3Value;
	public boolean ShowQuantity;
    public String PrizeDescription;
    public float Jackpot;
    public int JackpotLimit;
    public float DiscountPerc;
    public int DiscountQuant;

    /**
     * Set only by fromJson, where an integer 1 means true.
     */
    public boolean Started = false;
    public boolean Finished = false;

    /**
     * When non-empty, getView shows this text in place of the matching prize's currency value.
     */
    public String AltPrize1 = "";
    public String AltPrize2 = "";
    public String AltPrize3 = "";

    /**
     * Stays null unless the raw record carries a 15-number card or the JSON carries "my".
     */
    public List<CardInfo> MyCards;


    ///////////////////////////////////////////////////////////////////////////
    // Divide os dados em pedaços separados por '@'
    public static RoundInfo fromRaw(String rawRoundInfo) throws IndexedObjectException {
        // Fields are read by index: 1 date, 2 card price, 3 two prizes, 4 third prize, 5 jackpot,
        // 6 jackpot limit, 9 drawn numbers with winners, 12 id, 16 user card, 18 alternative prize
        // texts.
        String[] dat = rawRoundInfo.split("@");

        // A string with no '@' yields a single element and is rejected here; the reads below
        // expect at least 13 fields.
        if (dat.length <= 1) {
            throw new IndexedObjectException("Dados inválidos");
        }

        RoundInfo ret = new RoundInfo();

        ret.Id = Integer.parseInt(dat[12]);
        // The same field fills both dates; slashes become dashes before the mysql-style date
        // parser reads it.
        ret.DtInicio = Globals.mysqlDateToCalendar(dat[1].replace('/', '-'));
        ret.DtRodada = Globals.mysqlDateToCalendar(dat[1].replace('/', '-'));
        ret.CardPrice = Globals.parseFloat(dat[2]);

        // Field 3 holds two values split on '¨': the second part becomes Prize1Value and the first
        // Prize2Value.
        String[] prize = dat[3].split("¨");
        ret.Prize1Value = Globals.parseFloat(prize[1]);
        ret.Prize2Value = Globals.parseFloat(prize[0]);

        ret.Prize3Value = Globals.parseFloat(dat[4]);

        // After fromRaw, WinnerCards is a list even when field 9 is empty, while Numbers stays
        // null in that case.
        ret.WinnerCards = new ArrayList<CardInfo>();
        // Jackpot fields are optional: a missing or unparsable value is swallowed and leaves the
        // field at 0.
        try {
            ret.JackpotLimit = Integer.parseInt(dat[6]);
        }
        catch (Exception e) {
        }

        try {
            ret.Jackpot = Float.parseFloat(dat[5]);
        }
        catch (Exception e) {
        }


        // Field 9 holds ','-separated groups; within a group, ';' separates the drawn number, the
        // '|'-separated cards, the card count, the prize value and the prize type index.
        if (dat[9].length() > 0) {
            String[] prizeCards = dat[9].split(",");

            ret.Numbers = new ArrayList<Integer>();

            for (String card : prizeCards) {
                String[] cardDat = card.split(";");

                // pega o número sorteado
                ret.Numbers.add(Integer.parseInt(cardDat[0]));

                // Only the first cardCount card entries are read; extra entries after them are
                // ignored.
                int cardCount = Integer.parseInt(cardDat[2]);
                String[] cards = cardDat[1].split("\\|");

                for (int i = 0; i < cardCount; i++) {
                    // Text before "!n" is split on '!'; part 0 is the card id and part 2, when
                    // present, the agent name.
                    String[] info = cards[i].split("!n");
                    CardInfo cardInfo = new CardInfo();

                    String[] cardParts = info[0].split("!");

                    // Verifica se o item da cartela é válido
                    try {
                        cardInfo.Id = Integer.parseInt(cardParts[0]);
                        // Prize type and value come from the group, so every card in one group
                        // shares them.
                        cardInfo.PrizeType = CardInfo.PRIZE_TYPE.values()[Integer.parseInt(cardDat[4])];
                        cardInfo.PrizeValue = Globals.parseFloat(cardDat[3]);
                        if (cardParts.length > 2) {
                            cardInfo.AgentName = cardParts[2];
                        } else {
                            cardInfo.AgentName = "";
                        }

                        ret.WinnerCards.add(cardInfo);
                    } catch (Exception e) {
                        // não é inteiro
                    }


                }
            }
        }

        // Field 16 is "NO" when the user has no card; otherwise it must split into exactly 15
        // numbers, and any other count leaves MyCards null.
        if (dat.length >= 17 && !"NO".equals(dat[16])) {
            String[] myCards = dat[16].split("\\|");
            if (myCards.length == 15) {
                ret.MyCards = new ArrayList<CardInfo>();

                // cria uma carteal
                CardInfo card = new CardInfo();
                card.Numbers = new int[15];
                for (int i = 0; i < 15; i++) {
                    card.Numbers[i] = Integer.parseInt(myCards[i]);
                }
                ret.MyCards.add(card);
            }
        }

        // Empty means getView falls back to the currency value; field 18, when present, overrides
        // them.
        ret.AltPrize1 = "";
        ret.AltPrize2 = "";
        ret.AltPrize3 = "";

        if (dat.length >= 19) {
            // Limit -1 keeps trailing empty parts, so "x||" gives ["x", "", ""] and the second and
            // third texts become empty.
            String[] tmp = dat[18].split("\\|", -1);
            if (tmp.length > 0) {
                ret.AltPrize1 = tmp[0];
                ret.AltPrize2 = tmp[1];
                ret.AltPrize3 = tmp[2];
            }
        }

        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Rodadas separadas por '!', campos separados por '|'
    public static ArrayList<RoundInfo> arrayFromRaw(String rawRoundInfos) throws IndexedObjectException {
        // Removes every character from U+FEFF to U+FFFF, which includes the byte order mark,
        // before trimming and splitting.
        rawRoundInfos = rawRoundInfos.replaceAll("[\uFEFF-\uFFFF]", "");
        ArrayList<RoundInfo> infos = new ArrayList<RoundInfo>();

        // Empty input trims to "" and splits to [""], which the first-entry length check turns
        // into an empty list.
        String[] infosStr = rawRoundInfos.trim().split("!");

        if (infosStr.length > 0) {
            if (infosStr[0].length() > 0) {
                // 1 - data
                // 2 - valor
                // 3 - liinha
                // 4 - bingo
                // 5 - id da rodada
                // 6 - qtd cartelas

                for (String current : infosStr) {
                    // Limit -1 keeps trailing empty fields, so blank alternative prizes still
                    // occupy indexes 10 to 12.
                    String[] dados = current.split("\\|", -1);

                    RoundInfo ri = new RoundInfo();
                    ri.Id = Integer.parseInt(dados[4]);

                    // Field 0 is "dd/MM/yy HH:mm" or "dd/MM/yyyy HH:mm"; the date part is reversed
                    // and a two-digit year gets "20", giving "yyyy/MM/dd HH:mm:00".
                    String[] dateParts = dados[0].split(" ")[0].split("/");
                    if (dateParts[2].length() == 2) {
                        dateParts[2] = "20" + dateParts[2];
                    }

                    dados[0] = dateParts[2].trim() + "/" + dateParts[1].trim() + "/" + dateParts[0].trim() + " " + dados[0].split(" ")[1] + ":00";


                    ri.DtInicio = Globals.mysqlDateToCalendar(dados[0].replace('/', '-'));
                    ri.DtRodada = Globals.mysqlDateToCalendar(dados[0].replace('/', '-'));

                    ri.CardPrice = Globals.parseFloat(dados[1]);

                    // Beyond the listed fields, index 7 is the first prize, 8 the discount
                    // percentage and 9 the discount card count.
                    ri.Prize1Value = Globals.parseFloat(dados[7]);
                    ri.Prize2Value = Globals.parseFloat(dados[2]);
                    ri.Prize3Value = Globals.parseFloat(dados[3]);

                    ri.CardQuantity = Integer.parseInt(dados[5]);

                    ri.DiscountPerc = Globals.parseFloat(dados[8]);
                    ri.DiscountQuant = Integer.parseInt(dados[9]);

                    // A row with more than 10 fields must have at least 13.
                    if (dados.length > 10) {
                        ri.AltPrize1 = dados[10];
                        ri.AltPrize2 = dados[11];
                        ri.AltPrize3 = dados[12];
                    }

                    infos.add(ri);
                }
            }
        }


        return infos;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Ultilizado a partir do JSON
    public static RoundInfo fromJson(JSONObject value) throws JSONException {
        // Every key read here except "my" must be present, since org.json's getters throw
        // JSONException for a missing key.
        RoundInfo ret = new RoundInfo();

        ret.Id = value.getInt("id");

        ret.DtInicio = Globals.mysqlDateToCalendar(value.getString("DtInicio"));
        ret.DtRodada = Globals.mysqlDateToCalendar(value.getString("DtRodada"));

        ret.Status = value.getInt("status");
        ret.InitialCard = value.getInt("cartela1i");
        ret.FinalCard = value.getInt("cartela1f");
        ret.CardQuantity = value.getInt("cartela2f");
        ret.Type = value.getInt("tipo");
        ret.CardPrice = (float) value.getDouble("vrCartela");

        ret.Prize1Value = (float) value.getDouble("vrQuadra");
        ret.Prize2Value = (float) value.getDouble("vrLinha");
        ret.Prize3Value = (float) value.getDouble("vrBingo");

        // Stored as an integer: 1 means true, any other value false.
        ret.ShowQuantity = value.getInt("mostraVendidas") == 1;

        ret.PrizeDescription = value.getString("premioDescricao");
        ret.PrizeType = value.getInt("tipoJogo");
        ret.Jackpot = (float)value.getDouble("jackpot");
        ret.JackpotLimit = value.getInt("jackpot_limit");
        ret.Started = value.getInt("started") == 1;
        ret.Finished = value.getInt("finished") == 1;

        ret.AltPrize1 = value.getString("premio1");
        ret.AltPrize2 = value.getString("premio2");
        ret.AltPrize3 = value.getString("premio3");

        // "my" is optional; its string value is handed to CardInfo.arrayFromJson.
        if (value.has("my")) {
            ret.MyCards = CardInfo.arrayFromJson(value.getString("my"));
        }

        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ultilizado para montar o grid de rodada futuras.
    public View getView(Context context, View convertView, int position) {
        // A recycled row is reused as is, so every text below is rewritten on each call, or values
        // from an earlier round would remain.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.future_round, null);
        }

        ((TextView) convertView.findViewById(R.id.textView69)).setText("ROD. " + Id);
        ((TextView) convertView.findViewById(R.id.textView70)).setText(Globals.dateToString(DtInicio, "dd/MM/yyyy HH:mm"));


        // The weekday name appears only when the round is not on the device's current day, month
        // and year; today's rounds leave it blank.
        Calendar today = Calendar.getInstance();
        if (today.get(Calendar.DAY_OF_MONTH) == DtInicio.get(Calendar.DAY_OF_MONTH) &&
                today.get(Calendar.MONTH) == DtInicio.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == DtInicio.get(Calendar.YEAR)) {
            ((TextView) convertView.findViewById(R.id.textView63)).setText("");
        } else {
            ((TextView) convertView.findViewById(R.id.textView63)).setText(Globals.dateToString(DtInicio, "EEEE"));
        }

        ((TextView) convertView.findViewById(R.id.textView71)).setText("PREÇO: " + Globals.floatToCurrencyString(CardPrice, false));
        ((TextView) convertView.findViewById(R.id.textView72)).setText(CardQuantity + "/    " +
                (AltPrize1.length() > 0 ? AltPrize1 : Globals.floatToCurrencyString(Prize1Value, false)) +
                "/" + (AltPrize2.length() > 0 ? AltPrize2 : Globals.floatToCurrencyString(Prize2Value, false)) +
                "/" + (AltPrize3.length() > 0 ? AltPrize3 : Globals.floatToCurrencyString(Prize3Value, false))
        );

        TextView desconto = convertView.findViewById(R.id.textView64);
        // Cleared first so a recycled row loses a previous round's discount.
        desconto.setText("");
        if (DiscountQuant > 0) {
            // DiscountQuant 10 with DiscountPerc 5.0 shows "10ct/5.0%", since the float is
            // concatenated as is.
            desconto.setText(DiscountQuant + "ct/" + DiscountPerc + "%");
        }

        RelativeLayout layout = convertView.findViewById(R.id.root);

        // The first row gets a blue border with white text and the others a yellow border with
        // black text; both branches set colours because rows are recycled.
        if (position == 0) {
            convertView.setBackgroundResource(R.drawable.border_blue);

            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof  TextView) {
                    ((TextView) layout.getChildAt(i)).setTextColor(Color.WHITE);
                }
            }


        } else {
            convertView.setBackgroundResource(R.drawable.border_yellow);

            for (int i = 0; i < layout.getChildCount(); i++) {
                if (layout.getChildAt(i) instanceof  TextView) {
                    ((TextView) layout.getChildAt(i)).setTextColor(Color.BLACK);
                }
            }
        }

        return convertView;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ultilizado para montar o grid de rodada futuras.
    public View getView(Context context, View convertView) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.future_round, null);
        }

        ((TextView) convertView.findViewById(R.id.textView69)).setText("ROD. " + Id);
        ((TextView) convertView.findViewById(R.id.textView70)).setText(Globals.dateToString(DtInicio, "dd/MM/yyyy HH:mm"));

        Calendar today = Calendar.getInstance();
        if (today.get(Calendar.DAY_OF_MONTH) == DtInicio.get(Calendar.DAY_OF_MONTH) &&
                today.get(Calendar.MONTH) == DtInicio.get(Calendar.MONTH) &&
                today.get(Calendar.YEAR) == DtInicio.get(Calendar.YEAR)) {
            ((TextView) convertView.findViewById(R.id.textView63)).setText("");
        } else {
            ((TextView) convertView.findViewById(R.id.textView63)).setText(Globals.dateToString(DtInicio, "EEEE"));
        }

        ((TextView) convertView.findViewById(R.id.textView71)).setText("PREÇO: " + Globals.floatToCurrencyString(CardPrice, false));
        ((TextView) convertView.findViewById(R.id.textView72)).setText(CardQuantity + "/    " +
                (AltPrize1.length() > 0 ? AltPrize1 : Globals.floatToCurrencyString(Prize1Value, false)) +
                "/" + (AltPrize2.length() > 0 ? AltPrize2 : Globals.floatToCurrencyString(Prize2Value, false)) +
                "/" + (AltPrize3.length() > 0 ? AltPrize3 : Globals.floatToCurrencyString(Prize3Value, false))
        );

        TextView desconto = convertView.findViewById(R.id.textView64);
        desconto.setText("");
        if (DiscountQuant > 0) {
            desconto.setText(DiscountQuant + "ct/" + DiscountPerc + "%");
        }

        return convertView;
    }

    /**
     * Both lists are filled only by fromRaw, Numbers one entry per group in field 9.
     */
    public List<Integer> Numbers;
    public List<CardInfo> WinnerCards;

    @Override
    public String toString() {
        String retorno = "";

        retorno += "RODADA " + Id + " - " + Globals.dateTimeToString(DtInicio) + "\n";
        retorno += "Valor: " + Globals.floatToCurrencyString(CardPrice, false) + "\n";
        retorno += "Prêmio 1: " + Globals.floatToCurrencyString(Prize1Value, false) + "\n";
        retorno += "Prêmio 2: " + Globals.floatToCurrencyString(Prize2Value, false) + "\n";
        retorno += "Prêmio 3: " + Globals.floatToCurrencyString(Prize3Value, false) + "\n";

        return retorno;
    }
}
