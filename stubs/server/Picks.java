// Stand-in server, the agent's debt and collections: routes added to StandInServer.routes, state kept in memory.
final class Picks {
    static void register() {
    }
}
