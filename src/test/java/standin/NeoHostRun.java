/*
 * Runs Launcher.main in neo mode with the given options, feeding the lines plus a closing quit
 * through System.in. System.out is captured meanwhile, both streams are restored afterwards, and
 * the captured text is returned.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Test helper: runs the launcher's neo mode with console lines and returns what it printed. */
public final class NeoHostRun {
    private NeoHostRun() {
    }

    public static String run(String[] options, String... lines) throws Exception {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // quit is appended so the launcher's console loop ends after the given lines.
        System.setIn(new ByteArrayInputStream((String.join("\n", lines) + "\nquit\n").getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            String[] args = new String[options.length + 1];
            args[0] = "neo";
            System.arraycopy(options, 0, args, 1, options.length);
            Launcher.main(args);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        // Echoes the captured text to the real console so it still appears in the test output.
        System.out.print(text);
        return text;
    }
}
