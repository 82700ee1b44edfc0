// Stand-in server, rounds, card sales and tickets (pay, cancel): routes added to StandInServer.routes, state kept in memory.
final class Sales {
    static void register() {
    }
}
