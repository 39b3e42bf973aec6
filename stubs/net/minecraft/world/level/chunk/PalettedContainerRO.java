/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

public interface PalettedContainerRO<T> {
    record PackedData<T>(List<T> paletteEntries, Optional<LongStream> storage) {
    }
}
