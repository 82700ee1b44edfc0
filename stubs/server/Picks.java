// Stand-in server, the agent's debt and collections: routes added to StandInServer.routes, state kept in memory.
// pickerServicesJ.php (f=pickerUserDebt: the debt; f=pickerPickJ: a collection), pickerLoginJ.php (the
// collector's login) and pickerServices.php (raw tapes: f=pickerPicksToPick, f=pickerPicks).

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Picks {
    static final double START_DEBT = 200.00; // every agent's debt before any collection
    static final ZoneId UTC = ZoneId.of("UTC");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy"),
            NOW = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"), TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    record Picker(int id, String name) {}
    record Pick(int id, Picker picker, StandInServer.User agent, double value, ZonedDateTime utc) {}

    static final Map<String, Picker> pickers = new HashMap<>();  // collector's password (sent in clear) -> collector
    static final List<Pick> picks = new ArrayList<>();

    static void register() {
        pickers.put("4321", new Picker(7, "Recolhedor"));
        pickers.put("8765", new Picker(8, "Cobrador"));
        String club = StandInServer.CLUB_HOST + "/rotinas_987/";
        // the daily statement (date and to) shares this path
        StandInServer.routes.put(club + "pickerServicesJ.php", p -> "pickerPickJ".equals(p.get("f")) ? pick(p)
                : p.containsKey("to") ? Reports.statement(p) : debt(p));
        StandInServer.routes.put(club + "pickerLoginJ.php", Picks::login);
        StandInServer.routes.put(club + "pickerServices.php", Picks::tape);
    }

    // the statement's figure: the start plus the entries given (sales, cancels, prizes paid, collections)
    static double debtOf(List<Reports.Entry> entries) {
        return START_DEBT + entries.stream().mapToDouble(Reports.Entry::value).sum();
    }

    static String nok(String msg) { return StandInServer.env(0, StandInServer.q("NOK|" + msg)); }

    // E15: {debt: DebtInfo (date dd/MM/yyyy), now}: the debt before today, today's amounts and the debt now
    static Object debt(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        if (u == null) return nok("Usuário inválido");
        ZonedDateTime now = ZonedDateTime.now(StandInServer.BR);
        List<Reports.Entry> all = Reports.entries(u), today = all.stream().filter(e -> e.time().toLocalDate().equals(now.toLocalDate())).toList();
        double debt = debtOf(all), pre = debt - today.stream().mapToDouble(Reports.Entry::value).sum();
        return StandInServer.env(0, StandInServer.q("{\"debt\":{\"date\":\"" + now.format(DAY) + "\",\"pre_debt\":" + StandInServer.money(pre)
                + Reports.amounts(today) + ",\"total_debt\":" + StandInServer.money(debt) + "},\"now\":\"" + now.format(NOW) + "\"}"));
    }

    // E19: the collector whose password is pp, as UserInfo.fromJson reads it
    static Object login(Map<String, String> p) {
        Picker k = pickers.get(p.get("pp"));
        if (StandInServer.agent(p) == null || k == null) return nok("Senha inválida");
        return StandInServer.env(0, StandInServer.q("{\"id\":" + k.id() + ",\"nome\":" + StandInServer.q(k.name()) + "}"));
    }

    // E18: val is signed as the app sends it (receive < 0, pay > 0); the debt moves by it; PickInfo with a UTC date
    static Object pick(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        Picker k = pickers.get(p.get("pp"));
        if (u == null || k == null) return nok("Senha inválida");
        double val = Double.parseDouble(p.get("val"));
        Pick x = new Pick(picks.size() + 1, k, u, val, ZonedDateTime.now(UTC));
        picks.add(x);
        return StandInServer.env(0, StandInServer.q("{\"id\":" + x.id() + ",\"value\":" + StandInServer.money(val) + ",\"user_id\":" + u.id
                + ",\"picker_id\":" + k.id() + ",\"agent\":" + StandInServer.q(u.login) + ",\"date\":\"" + x.utc().format(StandInServer.DT) + "\"}"));
    }

    // E20: OK|picker|base date||agent id|agent|debt||…||total (agents owing or owed);
    // E21: OK|picker|name|dd/MM/yyyy||id|HH:mm:ss|value|agent||…||total (the collector's picks of that Brasília day)
    static Object tape(Map<String, String> p) {
        Picker k = pickers.get(p.get("pp"));
        if (StandInServer.agent(p) == null || k == null) return "NOK|Senha inválida";
        StringBuilder b = new StringBuilder("OK|" + k.id());
        double total = 0;
        int n = 0;
        if ("pickerPicksToPick".equals(p.get("f"))) {
            b.append('|').append(LocalDate.now(StandInServer.BR)).append(" 00:00:00");
            for (StandInServer.User u : new TreeMap<>(StandInServer.users).values()) {
                double debt = debtOf(Reports.entries(u));
                if (debt == 0) continue;
                b.append("||").append(u.id).append('|').append(u.login).append('|').append(StandInServer.money(debt));
                total += debt;
                n++;
            }
        } else if ("pickerPicks".equals(p.get("f"))) {
            LocalDate day = LocalDate.parse(p.get("date"));
            b.append('|').append(k.name()).append('|').append(day.format(DAY));
            for (Pick x : picks) {
                ZonedDateTime local = x.utc().withZoneSameInstant(StandInServer.BR);
                if (x.picker() != k || !local.toLocalDate().equals(day)) continue;
                b.append("||").append(x.id()).append('|').append(local.format(TIME)).append('|').append(StandInServer.money(x.value())).append('|').append(x.agent().login);
                total += x.value();
                n++;
            }
        } else return "NOK|Função desconhecida";
        return n == 0 ? b.toString() : b.append("||").append(StandInServer.money(total)).toString();
    }
}
