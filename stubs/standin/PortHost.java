/* Stand-in host launcher part (placeholder until written): not part of the mod. */
package standin;

public final class PortHost {
    private PortHost() {
    }

    public static void main(String... args) throws Exception {
        throw new UnsupportedOperationException("PortHost is not written yet");
    }
}
