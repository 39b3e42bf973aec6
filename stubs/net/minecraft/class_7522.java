/* Stand-in for Minecraft 1.21.1, intermediary names (not the real game): only the members this mod calls. */
package net.minecraft;

import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

/** ReadableContainer. */
public interface class_7522<T> {
    record class_6562<T>(List<T> paletteEntries, Optional<LongStream> storage) {
    }
}
