/* Stand-in host launcher part (placeholder until written): not part of the mod. */
package standin;

public final class FabricHost {
    private FabricHost() {
    }

    public static void main(String... args) throws Exception {
        throw new UnsupportedOperationException("FabricHost is not written yet");
    }
}
