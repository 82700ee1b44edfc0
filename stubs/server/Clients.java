// Stand-in server, clients and password changes: routes added to StandInServer.routes, state kept in memory.

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class Clients {
    static class Client {
        int id, status; String name, phone, hash, since; double funds; String[] imeis = new String[5];
        String json() {
            StringBuilder b = new StringBuilder("{\"id\":" + id + ",\"nome\":" + StandInServer.q(name) + ",\"tel\":" + StandInServer.q(phone)
                    + ",\"saldo\":" + StandInServer.money(funds) + ",\"DtInicio\":" + StandInServer.q(since) + ",\"status\":" + status);
            for (int i = 0; i < 5; i++) b.append(",\"imei").append(i + 1).append("\":").append(StandInServer.q(imeis[i]));
            return b.append('}').toString();
        }
    }

    static final List<Client> clients = new ArrayList<>();
    static final List<String[]> pending = new ArrayList<>(); // id, name, imei, reg_date
    static int nextId = 100;

    static void register() {
        Client ana = new Client();
        ana.id = 7; ana.name = "ana"; ana.phone = "11999990000"; ana.funds = 50; ana.since = "2024-01-10 09:00:00";
        ana.hash = StandInServer.sha1("ana1" + StandInServer.PASS_SALT);
        Arrays.fill(ana.imeis, "");
        ana.imeis[0] = "356938035643809";
        clients.add(ana);
        pending.add(new String[] {"9", "carlos", "356938035643810", "2024-05-01 10:00:00"});
        pending.add(new String[] {"10", "bruno", "356938035643809", "2024-05-02 11:00:00"}); // ana's IMEI: error 6 first
        String club = StandInServer.CLUB_HOST + "/rotinas_987/";
        StandInServer.routes.put(club + "getClients.php", Clients::getClients);
        StandInServer.routes.put(club + "getAuthClientsList.php", Clients::getAuthClientsList);
        StandInServer.routes.put(club + "authorizeUser.php", Clients::authorizeUser);
        StandInServer.routes.put(club + "addUser.php", Clients::addUser);
        StandInServer.routes.put(club + "creditUser.php", Clients::creditUser);
        StandInServer.routes.put(club + "gravaSenha.php", Clients::gravaSenha);
    }

    static Client client(String id) {
        for (Client c : clients) if (String.valueOf(c.id).equals(id)) return c;
        return null;
    }

    // E25: data = JSON text of the client array
    static Object getClients(Map<String, String> p) {
        if (StandInServer.agent(p) == null) return StandInServer.env(1, StandInServer.q("NOK"));
        List<String> rows = new ArrayList<>();
        for (Client c : clients) rows.add(c.json());
        return StandInServer.env(0, StandInServer.q("[" + String.join(",", rows) + "]"));
    }

    // E26: devices waiting for authorization
    static Object getAuthClientsList(Map<String, String> p) {
        if (StandInServer.agent(p) == null) return StandInServer.env(1, StandInServer.q("NOK"));
        List<String> rows = new ArrayList<>();
        for (String[] d : pending)
            rows.add("{\"id\":" + d[0] + ",\"nome\":" + StandInServer.q(d[1]) + ",\"status\":0,\"imei\":" + StandInServer.q(d[2])
                    + ",\"reg_date\":" + StandInServer.q(d[3]) + ",\"auth_date\":\"\"}");
        return StandInServer.env(0, StandInServer.q("[" + String.join(",", rows) + "]"));
    }

    // E27: 6 while the IMEI belongs to a client and ii is absent; authorized devices leave the list
    static Object authorizeUser(Map<String, String> p) {
        if (StandInServer.agent(p) == null) return StandInServer.env(1, StandInServer.q("Acesso negado"));
        String[] d = pending.stream().filter(x -> x[2].equals(p.get("imei"))).findFirst().orElse(null);
        if (d == null) return StandInServer.env(2, StandInServer.q("IMEI não encontrado"));
        if (!p.containsKey("ii") && owner(d[2], null) != null) return StandInServer.env(6, StandInServer.q("IMEI já cadastrado"));
        pending.remove(d);
        return StandInServer.env(0, StandInServer.q("OK"));
    }

    static Client owner(String imei, Client except) {
        for (Client c : clients)
            if (c != except && !imei.isEmpty() && Arrays.asList(c.imeis).contains(imei)) return c;
        return null;
    }

    // E28: uid -1 adds, else edits; uupw "" keeps the password
    static Object addUser(Map<String, String> p) {
        if (StandInServer.agent(p) == null) return StandInServer.env(1, StandInServer.q("Acesso negado"));
        Client c = "-1".equals(p.get("uid")) ? new Client() : client(p.get("uid"));
        if (c == null) return StandInServer.env(1, StandInServer.q("Cliente não encontrado"));
        for (Client o : clients)
            if (o != c && o.name.equals(p.get("uun"))) return StandInServer.env(1, StandInServer.q("Nome já existe"));
        for (int i = 1; i <= 5; i++)
            if (!p.containsKey("ii") && owner(p.getOrDefault("imei" + i, ""), c) != null)
                return StandInServer.env(6, StandInServer.q("IMEI já cadastrado"));
        if (c.name == null) {
            c.id = nextId++;
            c.since = LocalDateTime.now().format(StandInServer.DT);
            clients.add(c);
        }
        c.name = p.get("uun");
        c.phone = p.get("uuph");
        if (!p.getOrDefault("uupw", "").isEmpty()) c.hash = p.get("uupw");
        for (int i = 0; i < 5; i++) c.imeis[i] = p.getOrDefault("imei" + (i + 1), "");
        return StandInServer.env(0, StandInServer.q("OK"));
    }

    // E29: type 0 credits, 1 withdraws (not beyond the funds)
    static Object creditUser(Map<String, String> p) {
        if (StandInServer.agent(p) == null) return StandInServer.env(1, StandInServer.q("Acesso negado"));
        Client c = client(p.get("uid"));
        if (c == null) return StandInServer.env(1, StandInServer.q("Cliente não encontrado"));
        double val = Double.parseDouble(p.get("val"));
        if ("1".equals(p.get("type")) && val > c.funds) return StandInServer.env(1, StandInServer.q("Saldo insuficiente"));
        c.funds += "1".equals(p.get("type")) ? -val : val;
        return StandInServer.env(0, StandInServer.q("OK"));
    }

    // E24: raw; old must be the agent's current hash, ss becomes it
    static Object gravaSenha(Map<String, String> p) {
        StandInServer.User u = StandInServer.agent(p);
        if (u == null || !String.valueOf(u.id).equals(p.get("id"))) return "NOK|Acesso negado";
        if (!u.hash.equals(p.get("old"))) return "NOK|Senha atual incorreta";
        u.hash = p.get("ss");
        return "OK";
    }
}
