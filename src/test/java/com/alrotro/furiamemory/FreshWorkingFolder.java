package com.alrotro.furiamemory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Every test class starts like a fresh game folder: the files the mod and the hosts write relative
 * to the working directory (config/, logs/, furialab/) are removed before the class runs, so no
 * class sees what another left behind. Registered for all classes through the service file.
 */
public final class FreshWorkingFolder implements BeforeAllCallback {
    @Override
    public void beforeAll(ExtensionContext context) throws IOException {
        for (String folder : new String[] {"config", "logs", "furialab"}) {
            Path root = Path.of(folder);
            if (!Files.exists(root)) continue;
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
    }
}
