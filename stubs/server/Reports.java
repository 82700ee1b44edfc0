// Stand-in server, round review, movement, counters and statements: routes added to StandInServer.routes, state kept in memory.
// buscaCartela.php (a round's draw, winners and one card), listaMovtoUsr.php (the user's movement),
// ?f=getFinHistory?… (the same movement as JSON, for its print), leiturauser.php (counters) and
// pickerServicesJ.php with date and to (the daily statement, routed by Picks). Everything is read from Sales (sales,
// cancels, prizes paid) and Picks (collections), in the agent's cash view: a sale adds, a cancel or a
// prize paid takes away, a collection (received: positive, paid to the agent: negative) takes its value away.

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

final class Reports {
    static final int SALE = 0, CANCEL = 1, PRIZE = 2, PICK = 3;
    static final DateTimeFormatter ROW = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"),
            CLOCK = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    static final Locale PT_BR = new Locale("pt", "BR"); // totals shown as the app shows money

    record Entry(ZonedDateTime time, int kind, String desc, double value, int object) {}

    static void register() {
        String club = StandInServer.CLUB_HOST + "/rotinas_987/";
        StandInServer.routes.put(club + "buscaCartela.php", Reports::round);
        StandInServer.routes.put(club + "listaMovtoUsr.php", Reports::movement);
        StandInServer.routes.put(club, Reports::finHistory);
        StandInServer.routes.put(club + "leiturauser.php", Reports::counters);
    }

    // what moved the user's cash, in time order (Brasilia wall clock)
    static List<Entry> entries(StandInServer.User u) {
        Sales.tick();
        List<Entry> l = new ArrayList<>();
        for (Sales.Ticket t : Sales.tickets) {
            String about = " rodada " + t.round.id + " " + t.code;
            int id = Sales.tickets.indexOf(t) + 1;
            if (t.userId == u.id) l.add(new Entry(t.time, SALE, "Venda" + about, t.amount, id));
            if (t.userId == u.id && t.cancelled) l.add(new Entry(t.cancelTime, CANCEL, "Estorno" + about, -t.amount, id));
            if (t.paid && t.paidBy == u.id)
                l.add(new Entry(t.paidTime, PRIZE, "Prêmio" + about, -t.round.prizes.stream().filter(w -> w.ticket == t).mapToDouble(w -> w.value).sum(), id));
        }
        for (Picks.Pick x : Picks.picks)
            if (x.agent() == u) l.add(new Entry(x.utc().withZoneSameInstant(StandInServer.BR), PICK, "Recolha " + x.picker().name(), -x.value(), x.id()));
        l.sort(Comparator.comparing(Entry::time));
        return l;
    }

    static double sum(List<Entry> l, int kind) {
        return l.stream().filter(e -> e.kind() == kind).mapToDouble(Entry::value).sum();
    }

    // E12: OK@date@price@p2¨p1@p3@jackpot@limit@@@draw@@@id@@@@card; draw = ball;id!?!agent|…;count;value;type per ball;
    // the card (us) only once the round is drawn: the app colours it against the draw
    static Object round(Map<String, String> p) {
        Sales.tick();
        Sales.Round r = Sales.find(p.get("id"));
        if (StandInServer.agent(p) == null || r == null) return "NO|SEM RODADAS";
        List<String> draw = new ArrayList<>();
        for (int i = 0; r.balls != null && i < r.balls.size(); i++) {
            List<Integer> before = r.balls.subList(0, i), upTo = r.balls.subList(0, i + 1);
            List<Sales.Prize> won = r.prizes.stream().filter(w -> w.type < 3 && Sales.reached(card(w.ticket, w.card), upTo, w.type)
                    && !Sales.reached(card(w.ticket, w.card), before, w.type)).collect(Collectors.toList());
            draw.add(r.balls.get(i) + ";" + won.stream().map(w -> w.card + "!?!" + w.ticket.agent).collect(Collectors.joining("|")) + ";" + won.size()
                    + (won.isEmpty() ? "" : ";" + StandInServer.money(won.get(0).value) + ";" + won.get(0).type));
        }
        int[] card = null;
        for (Sales.Ticket t : Sales.tickets)
            if (t.round == r && !t.cancelled && r.balls != null) for (int[] c : t.cards) if (String.valueOf(c[0]).equals(p.get("us"))) card = c;
        String numbers = "NO";
        if (card != null) numbers = Arrays.stream(card, 1, 16).mapToObj(String::valueOf).collect(Collectors.joining("|"));
        return String.join("@", "OK", r.start.format(StandInServer.DT), StandInServer.money(r.price), StandInServer.money(r.prize2) + "¨" + StandInServer.money(r.prize1),
                StandInServer.money(r.prize3), StandInServer.money(r.jackpot), String.valueOf(r.jackpotLimit), "", "", String.join(",", draw), "", "",
                String.valueOf(r.id), "", "", "", numbers);
    }

    static int[] card(Sales.Ticket t, int id) {
        return t.cards.stream().filter(c -> c[0] == id).findFirst().orElse(null);
    }

    // E13: DATA|DESCRICAO|VALOR!row!…!TOTAL x for the Brasilia days di..df
    static Object movement(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        if (u == null || !String.valueOf(u.id).equals(p.get("id"))) return "NOK|Usuário inválido";
        LocalDate from = LocalDate.parse(p.get("di")), to = LocalDate.parse(p.get("df"));
        StringBuilder b = new StringBuilder("DATA|DESCRICAO|VALOR");
        double total = 0;
        for (Entry e : entries(u)) {
            LocalDate day = e.time().toLocalDate();
            if (day.isBefore(from) || day.isAfter(to)) continue;
            b.append('!').append(e.time().format(ROW)).append('|').append(e.desc()).append('|').append(StandInServer.money(e.value()));
            total += e.value();
        }
        return b.append("!TOTAL ").append(String.format(PT_BR, "%,.2f", total)).toString();
    }

    // E31: f = "getFinHistory?vId=<id>" (the app's two "?"): FinHistoryItem objects from date on, UTC dates
    static Object finHistory(Map<String, String> p) {
        String f = p.getOrDefault("f", "");
        if (!f.startsWith("getFinHistory?vId=")) return null;
        p.put("vId", f.substring(f.indexOf('=') + 1));
        StandInServer.User u = StandInServer.agent(p);
        if (u == null) return Picks.nok("Usuário inválido");
        LocalDate from = LocalDate.parse(p.get("date"));
        String items = entries(u).stream().filter(e -> !e.time().toLocalDate().isBefore(from))
                .map(e -> "{\"id\":" + e.object() + ",\"object_id\":" + e.object() + ",\"type\":" + e.kind() + ",\"date\":\""
                        + e.time().withZoneSameInstant(Picks.UTC).format(StandInServer.DT) + "\",\"value\":" + StandInServer.money(e.value())
                        + ",\"desc\":" + StandInServer.q(e.desc()) + "}").collect(Collectors.joining(",", "[", "]"));
        return StandInServer.env(0, StandInServer.q(items));
    }

    // E14: OK|entries (sales less cancels)|exits (prizes paid)|dd-MM-yyyy HH:mm:ss Brasilia
    static Object counters(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        if (u == null || !String.valueOf(u.id).equals(p.get("us"))) return "NOK|Usuário inválido";
        List<Entry> l = entries(u);
        return "OK|" + String.format(PT_BR, "%,.2f", sum(l, SALE) + sum(l, CANCEL)) + "|" + String.format(PT_BR, "%,.2f", Math.abs(sum(l, PRIZE)))
                + "|" + ZonedDateTime.now(StandInServer.BR).format(CLOCK);
    }

    // E17: {debt: [period totals {from, to, …}, one {date, pre_debt, …, total_debt} per day], now}
    static Object statement(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        if (u == null) return Picks.nok("Usuário inválido");
        LocalDate from = LocalDate.parse(p.get("date")), to = LocalDate.parse(p.get("to"));
        List<Entry> all = entries(u);
        double debt = Picks.debtOf(all.stream().filter(e -> e.time().toLocalDate().isBefore(from)).toList());
        List<Entry> period = all.stream().filter(e -> !e.time().toLocalDate().isBefore(from) && !e.time().toLocalDate().isAfter(to)).collect(Collectors.toList());
        StringBuilder b = new StringBuilder("{\"debt\":[{\"from\":\"" + from.format(Picks.DAY) + "\",\"to\":\"" + to.format(Picks.DAY) + "\"" + amounts(period));
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            LocalDate day = d;
            List<Entry> l = period.stream().filter(e -> e.time().toLocalDate().equals(day)).collect(Collectors.toList());
            double pre = debt;
            debt += l.stream().mapToDouble(Entry::value).sum();
            b.append("},{\"date\":\"").append(d.format(Picks.DAY)).append("\",\"pre_debt\":").append(StandInServer.money(pre)).append(amounts(l))
                    .append(",\"total_debt\":").append(StandInServer.money(debt));
        }
        return StandInServer.env(0, StandInServer.q(b.append("}],\"now\":\"").append(ZonedDateTime.now(StandInServer.BR).format(Picks.NOW)).append("\"}").toString()));
    }

    static String amounts(List<Entry> l) {
        return ",\"total_amount\":" + StandInServer.money(sum(l, SALE)) + ",\"total_prize\":" + StandInServer.money(Math.abs(sum(l, PRIZE)))
                + ",\"chargeback\":" + StandInServer.money(Math.abs(sum(l, CANCEL))) + ",\"total_provision\":" + StandInServer.money(sum(l, PICK));
    }
}
