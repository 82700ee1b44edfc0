// Stand-in server, rounds, card sales and tickets (pay, cancel): routes added to StandInServer.routes, state kept in memory.
// Rounds are placed relative to the server's start: rounds 99 and 100 began 40 and 20 min before it (drawn), the
// current round 101 (the first one not yet started) begins 30 min after it, then later ones. A round
// is drawn as soon as its start has passed; the draw decides the prizes. Other areas read
// Sales.rounds and Sales.tickets (sales, payments, cancels); balances are StandInServer.User.balance.

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

final class Sales {
    static final double LIMIT = 0;                             // a sale may not take a balance below this
    static final String[] PRIZED_CODES = {"PG7Q2K9X", "PH8R3M4Y"}; // vendedor's tickets in the drawn rounds 99, 100
    static final DateTimeFormatter DT = StandInServer.DT, MIN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"),
            SEC = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"), LIST = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm");

    static final class Round {
        int id, jackpotLimit = 40, discount, discountQty, nextCard = 1001;
        ZonedDateTime start;
        double price, prize1, prize2, prize3, jackpot = 1000;
        List<Integer> balls;                               // drawn balls in order; null until the draw
        final List<Prize> prizes = new ArrayList<>();
    }

    static final class Ticket {
        int userId, discount, paidBy;
        String agent, code, name, phone;
        Round round;
        long buyCode;
        List<int[]> cards = new ArrayList<>();             // each: card id, then its 15 numbers
        double price, amount;                              // card price; what the sale took from the balance
        ZonedDateTime time, paidTime, cancelTime;
        boolean paid, cancelled;
    }

    static final class Prize {                             // type: 0 quadra, 1 linha, 2 bingo, 3 acumulado
        final Ticket ticket; final int card, type; double value;
        Prize(Ticket ticket, int card, int type, double value) { this.ticket = ticket; this.card = card; this.type = type; this.value = value; }
    }

    static final List<Round> rounds = new ArrayList<>();
    static final List<Ticket> tickets = new ArrayList<>();
    static final Random random = new Random();

    static void register() {
        ZonedDateTime now = ZonedDateTime.now(StandInServer.BR).withNano(0);
        round(99, now.minusMinutes(40), 2.00, 0, 0);
        round(100, now.minusMinutes(20), 2.00, 0, 0);
        round(101, now.plusMinutes(30), 2.50, 0, 0);
        round(102, now.plusHours(2), 2.00, 0, 0);
        round(103, now.plusDays(1), 1.50, 10, 5);
        for (int i = 0; i < 2; i++) // the only sale of its round, so the draw gives it every prize
            sell(StandInServer.users.get("vendedor"), rounds.get(i), 2, "Maria", "11988887777", i + 1).code = PRIZED_CODES[i];
        tick();
        String base = StandInServer.CLUB_HOST + "/rotinas_987/";
        StandInServer.routes.put(base + "getRoundInfo.php", Sales::getRoundInfo);
        StandInServer.routes.put(base + "vendeCartela.php", Sales::sale);
        StandInServer.routes.put(base + "vendeCartelaProgramada.php", Sales::sale);
        StandInServer.routes.put(base + "myLastCardBuyCode.php", Sales::myLastCardBuyCode);
        StandInServer.routes.put(base + "listaRodadasProgramadas.php", Sales::listaRodadasProgramadas);
        StandInServer.routes.put(base + "payTicket.php", Sales::payTicket);
        StandInServer.routes.put(base + "cancelTicket.php", Sales::cancelTicket);
    }

    static Round round(int id, ZonedDateTime start, double price, int discount, int discountQty) {
        Round r = new Round();
        r.id = id; r.start = start; r.price = price; r.discount = discount; r.discountQty = discountQty;
        r.prize1 = price * 8; r.prize2 = price * 20; r.prize3 = price * 120;
        rounds.add(r);
        return r;
    }

    // draws every round whose start has passed and keeps three rounds ahead
    static void tick() {
        ZonedDateTime now = ZonedDateTime.now(StandInServer.BR);
        for (Round r : rounds) if (r.balls == null && !r.start.isAfter(now)) draw(r);
        if (rounds.stream().filter(r -> r.balls == null).count() < 3) {
            Round last = rounds.get(rounds.size() - 1);
            round(last.id + 1, last.start.plusHours(1), last.price, 0, 0);
        }
    }

    static Round current() {
        return rounds.stream().filter(r -> r.balls == null).findFirst().orElse(null);
    }

    static Round find(String id) {
        return rounds.stream().filter(r -> String.valueOf(r.id).equals(id)).findFirst().orElse(null);
    }

    // balls 1..75 in a shuffled order until a bingo: after each ball, the cards that first reach
    // four of a row (quadra), a full row (linha) or all 15 numbers (bingo) share that prize;
    // a bingo within jackpotLimit balls also shares the jackpot
    static void draw(Round r) {
        List<Integer> pool = new ArrayList<>();
        for (int b = 1; b <= 75; b++) pool.add(b);
        Collections.shuffle(pool, new Random(r.id));
        r.balls = new ArrayList<>();
        int type = 0;
        for (int ball : pool) {
            if (type > 2) break;
            r.balls.add(ball);
            while (type <= 2 && award(r, type)) type++;
        }
    }

    static boolean award(Round r, int type) {
        List<Prize> won = new ArrayList<>();
        for (Ticket t : tickets)
            if (t.round == r && !t.cancelled)
                for (int[] c : t.cards) if (reached(c, r.balls, type)) won.add(new Prize(t, c[0], type, 0));
        double value = type == 0 ? r.prize1 : type == 1 ? r.prize2 : r.prize3;
        for (Prize p : won) p.value = value / won.size();
        r.prizes.addAll(won);
        if (type == 2 && r.balls.size() <= r.jackpotLimit)
            for (Prize p : won) r.prizes.add(new Prize(p.ticket, p.card, 3, r.jackpot / won.size()));
        return !won.isEmpty();
    }

    static boolean reached(int[] card, List<Integer> balls, int type) {
        int total = 0, best = 0;
        for (int row = 0; row < 3; row++) {
            int n = 0;
            for (int i = 1; i <= 5; i++) if (balls.contains(card[row * 5 + i])) n++;
            best = Math.max(best, n);
            total += n;
        }
        return type == 0 ? best >= 4 : type == 1 ? best == 5 : total == 15;
    }

    // a sale: cards of 15 distinct numbers 1..75, a code whose first 4 characters are unique in the round
    static Ticket sell(StandInServer.User u, Round r, int qty, String name, String phone, long buyCode) {
        Ticket t = new Ticket();
        t.userId = u.id; t.agent = u.login; t.round = r; t.name = name; t.phone = phone; t.buyCode = buyCode;
        t.price = r.price;
        t.discount = discount(r, qty);
        t.amount = amount(r, qty);
        t.time = ZonedDateTime.now(StandInServer.BR).withNano(0);
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 8; i++) b.append(letters.charAt(random.nextInt(letters.length())));
            t.code = b.toString();
        } while (tickets.stream().anyMatch(o -> o.round == r && o.code.startsWith(t.code.substring(0, 4))));
        for (int i = 0; i < qty; i++) {
            List<Integer> pool = new ArrayList<>();
            for (int n = 1; n <= 75; n++) pool.add(n);
            Collections.shuffle(pool, random);
            List<Integer> numbers = new ArrayList<>(pool.subList(0, 15));
            Collections.sort(numbers);
            int[] card = new int[16];
            card[0] = r.nextCard++;
            for (int n = 0; n < 15; n++) card[n + 1] = numbers.get(n);
            t.cards.add(card);
        }
        tickets.add(t);
        return t;
    }

    // the round's discount (percent) applies from discountQty cards on
    static int discount(Round r, int qty) {
        return r.discount > 0 && qty >= r.discountQty ? r.discount : 0;
    }

    static double amount(Round r, int qty) {
        return Math.round(qty * r.price * (100 - discount(r, qty))) / 100.0;
    }

    // E7: rid 0 = the current round; "my" = the user's cards in it
    static Object getRoundInfo(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        if (u == null) return StandInServer.env(1, StandInServer.q("NOK|Usuário inválido"));
        tick();
        String rid = p.getOrDefault("rid", "0");
        Round r = "0".equals(rid) ? current() : find(rid);
        if (r == null) return StandInServer.env(1, StandInServer.q("NOK|Sem rodada"));
        int index = rounds.indexOf(r);
        ZonedDateTime opens = index > 0 ? rounds.get(index - 1).start : r.start.minusMinutes(30);
        List<int[]> my = new ArrayList<>();
        for (Ticket t : tickets) if (t.round == r && t.userId == u.id && !t.cancelled) my.addAll(t.cards);
        int drawn = r.balls == null ? 0 : 1;
        String json = "{\"id\":" + r.id + ",\"DtInicio\":\"" + opens.format(DT) + "\",\"DtRodada\":\"" + r.start.format(DT)
                + "\",\"status\":1,\"cartela1i\":1001,\"cartela1f\":" + (r.nextCard - 1) + ",\"cartela2f\":" + sold(r)
                + ",\"tipo\":1,\"vrCartela\":" + r.price + ",\"vrQuadra\":" + r.prize1 + ",\"vrLinha\":" + r.prize2
                + ",\"vrBingo\":" + r.prize3 + ",\"mostraVendidas\":1,\"premioDescricao\":\"\",\"tipoJogo\":0,\"jackpot\":" + r.jackpot
                + ",\"jackpot_limit\":" + r.jackpotLimit + ",\"started\":" + drawn + ",\"finished\":" + drawn
                + ",\"premio1\":\"\",\"premio2\":\"\",\"premio3\":\"\",\"my\":" + cardsJson(my) + "}";
        return StandInServer.env(0, StandInServer.q(json));
    }

    static int sold(Round r) {
        return tickets.stream().filter(t -> t.round == r && !t.cancelled).mapToInt(t -> t.cards.size()).sum();
    }

    // E8/E11: qtd, rod, nome, fone, buy_code (usr and vlr are not needed: the common block names the user)
    static Object sale(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        if (u == null) return "NOK|Usuário inválido";
        tick();
        Round r = find(p.get("rod"));
        if (r == null || r.balls != null) return "NO|Rodada encerrada";
        int qty = Integer.parseInt(p.get("qtd"));
        if (qty < 1 || qty > 50) return "NO|Quantidade inválida";
        if (u.balance - amount(r, qty) < LIMIT) return "NO|SD";
        Ticket t = sell(u, r, qty, p.getOrDefault("nome", ""), p.getOrDefault("fone", ""), Long.parseLong(p.get("buy_code")));
        u.balance -= t.amount;
        // TicketInfo.fromIndexed, 14 fields (15 with a discount): [4] new balance, [5] cards id#n1#..#n15 joined by !
        String cards = t.cards.stream().map(c -> Arrays.stream(c).mapToObj(String::valueOf).collect(Collectors.joining("#")))
                .collect(Collectors.joining("!"));
        String reply = String.join("|", "OK", "VD", "x", "x", StandInServer.money(u.balance), cards, t.code, t.name, t.phone,
                String.valueOf(r.id), r.start.format(MIN), String.valueOf(t.buyCode), t.time.format(SEC), StandInServer.money(t.price));
        return t.discount > 0 ? reply + "|" + t.discount : reply;
    }

    // E9: the user's sale with this buy_code as TicketInfo.fromJson reads it; error 3 when there is none
    static Object myLastCardBuyCode(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        for (Ticket t : tickets)
            if (u != null && t.userId == u.id && String.valueOf(t.buyCode).equals(p.get("buy_code"))) {
                String json = "{\"cards\":" + cardsJson(t.cards) + ",\"player_name\":" + StandInServer.q(t.name)
                        + ",\"player_phone\":" + StandInServer.q(t.phone) + ",\"round_id\":" + t.round.id + ",\"agent_id\":" + t.userId
                        + ",\"agent_name\":" + StandInServer.q(t.agent) + ",\"card_price\":" + t.price + ",\"code\":\"" + t.code
                        + "\",\"round_date\":\"" + t.round.start.format(DT) + "\",\"date_placed\":\"" + t.time.format(DT)
                        + "\",\"buy_code\":" + t.buyCode + ",\"discount\":" + t.discount + "}";
                return StandInServer.env(0, StandInServer.q(json));
            }
        return StandInServer.env(3, "\"\"");
    }

    // E10: the rounds after the current one, not yet started
    static Object listaRodadasProgramadas(Map<String, String> p) {
        if (StandInServer.agent(p) == null) return "NOK|Usuário inválido";
        tick();
        Round current = current();
        return rounds.stream().filter(r -> r.balls == null && r != current)
                .map(r -> String.join("|", r.start.format(LIST), StandInServer.money(r.price), StandInServer.money(r.prize2), StandInServer.money(r.prize3), String.valueOf(r.id),
                        String.valueOf(sold(r)), "x", StandInServer.money(r.prize1), String.valueOf(r.discount), String.valueOf(r.discountQty)))
                .collect(Collectors.joining("!"));
    }

    // E22: rd = round, ver = the code or its first 4 characters; a drawn ticket with prizes is paid once
    static Object payTicket(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        if (u == null) return StandInServer.env(1, StandInServer.q("Usuário inválido"));
        tick();
        Ticket t = ticket(p);
        if (t == null) return StandInServer.env(1, StandInServer.q("Bilhete não encontrado"));
        if (t.cancelled) return StandInServer.env(2, StandInServer.q("Bilhete cancelado"));
        if (t.round.balls == null) return StandInServer.env(3, StandInServer.q("Rodada ainda não sorteada"));
        List<Prize> won = t.round.prizes.stream().filter(w -> w.ticket == t).collect(Collectors.toList());
        if (won.isEmpty()) return StandInServer.env(4, StandInServer.q("Bilhete não premiado"));
        if (t.paid) return StandInServer.env(5, StandInServer.q("Bilhete já pago"));
        t.paid = true; t.paidBy = u.id; t.paidTime = ZonedDateTime.now(StandInServer.BR).withNano(0);
        String json = won.stream().map(w -> "{\"id\":" + t.round.prizes.indexOf(w) + ",\"datahora\":\"" + t.round.start.format(DT)
                + "\",\"date_paid\":\"" + t.paidTime.format(DT) + "\",\"rodada\":" + t.round.id + ",\"cartela\":" + w.card
                + ",\"local\":" + t.userId + ",\"tipo\":" + w.type + ",\"valor\":" + w.value + ",\"pago\":1}")
                .collect(Collectors.joining(",", "[", "]"));
        return StandInServer.env(0, StandInServer.q(json));
    }

    // E23: a ticket of a round not yet drawn is cancelled once; the sale's amount goes back to the seller
    static Object cancelTicket(Map<String, String> p) {
        if (StandInServer.agent(p) == null) return StandInServer.env(1, StandInServer.q("Usuário inválido"));
        tick();
        Ticket t = ticket(p);
        if (t == null) return StandInServer.env(1, StandInServer.q("Bilhete não encontrado"));
        if (t.cancelled) return StandInServer.env(2, StandInServer.q("Bilhete já cancelado"));
        if (t.round.balls != null) return StandInServer.env(3, StandInServer.q("Rodada já sorteada"));
        t.cancelled = true;
        t.cancelTime = ZonedDateTime.now(StandInServer.BR).withNano(0);
        for (StandInServer.User seller : StandInServer.users.values()) if (seller.id == t.userId) seller.balance += t.amount;
        return StandInServer.env(0, StandInServer.q("OK"));
    }

    // codes shorter than 4 characters match nothing (the app prints the first 4 of a cancelled code)
    static Ticket ticket(Map<String, String> p) {
        String ver = p.getOrDefault("ver", "").toUpperCase(Locale.ROOT);
        for (Ticket t : tickets)
            if (String.valueOf(t.round.id).equals(p.get("rd")) && ver.length() >= 4 && t.code.startsWith(ver)) return t;
        return null;
    }

    static String cardsJson(List<int[]> cards) {
        return cards.stream().map(c -> {
            StringBuilder b = new StringBuilder("{\"id\":" + c[0]);
            for (int i = 1; i <= 15; i++) b.append(String.format(",\"n%02d\":%d", i, c[i]));
            return b.append('}').toString();
        }).collect(Collectors.joining(",", "[", "]"));
    }
}
