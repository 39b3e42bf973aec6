/* Stand-in host launcher part (placeholder until written): the mixin host's part for furiamemory.mixins.json. Not part of the mod. */
package standin;

public final class MixinHost {
    private MixinHost() {
    }

    /** Called by ForgeHost before the mod is constructed; dist is "client" or "server". */
    public static void run(String dist) {
    }
}
