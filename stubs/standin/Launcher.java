/*
 * Stand-in host launcher: not part of the mod and never in its jar.
 * It does the loader's part for one version of the mod's classes and then reads console lines.
 *   client | server      Forge 1.20.1 main program (ForgeHost)
 *   neo                  NeoForge-version classes (NeoHost)
 *   fabric               Fabric 1.21.1 classes, fabricport/ (FabricHost)
 *   port <mc version>    Fabric 26.x classes, port/ (PortHost)
 */
package standin;

import java.util.Arrays;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "server";
        String[] rest = Arrays.copyOfRange(args, Math.min(1, args.length), args.length);
        switch (mode) {
            case "client", "server" -> ForgeHost.main(mode, rest);
            case "neo" -> NeoHost.main(rest);
            case "fabric" -> FabricHost.main(rest);
            case "port" -> PortHost.main(rest);
            default -> System.out.println("Usage: Launcher client|server|neo|fabric|port <version> [options]");
        }
    }
}
