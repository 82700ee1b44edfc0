// Stand-in server, round review, movement, counters and statements: routes added to StandInServer.routes, state kept in memory.
final class Reports {
    static void register() {
    }
}
