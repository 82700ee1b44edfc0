// Stand-in server, clients and password changes: routes added to StandInServer.routes, state kept in memory.
final class Clients {
    static void register() {
    }
}
