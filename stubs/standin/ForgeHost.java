/* Stand-in host launcher part (placeholder until written): not part of the mod. */
package standin;

public final class ForgeHost {
    private ForgeHost() {
    }

    public static void main(String mode, String... args) throws Exception {
        throw new UnsupportedOperationException("ForgeHost is not written yet");
    }
}
