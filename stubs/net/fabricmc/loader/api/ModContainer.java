/* Stand-in for the Fabric loader API (not the real loader): only the members this mod calls. */
package net.fabricmc.loader.api;

public class ModContainer {
    private final String version;

    public ModContainer(String version) {
        this.version = version;
    }

    public Metadata getMetadata() {
        return new Metadata();
    }

    public class Metadata {
        public Version getVersion() {
            return new Version();
        }
    }

    public class Version {
        public String getFriendlyString() {
            return version;
        }
    }
}
