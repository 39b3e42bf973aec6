/* Stand-in host launcher part (placeholder until written): not part of the mod. */
package standin;

public final class NeoHost {
    private NeoHost() {
    }

    public static void main(String... args) throws Exception {
        throw new UnsupportedOperationException("NeoHost is not written yet");
    }
}
