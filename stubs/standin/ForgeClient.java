/* Stand-in host launcher part (placeholder until written): the game's client side for the Forge client mode. Not part of the mod. */
package standin;

public final class ForgeClient {
    private ForgeClient() {
    }

    /** Called by ForgeHost in client mode after the mod is set up. */
    public static void start() {
    }

    /** Called by ForgeHost in client mode for each console line first; true when the line was a client word. */
    public static boolean command(String line) {
        return false;
    }
}
