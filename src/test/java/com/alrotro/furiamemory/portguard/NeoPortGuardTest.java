/*
 * Runs the launcher's neo mode with starlight listed as a mod and ChunkAccess as a shared mixin
 * target. It then checks each decision line, two verified transforms and the loaded, blocked and
 * pending counts in the output. The second test parses LevelChunkTicks class bytes into a
 * PortGuard.Shape and checks rule strings against it. It then reports a runtime failure and reads
 * it back through details and summary.
 */
package com.alrotro.furiamemory.portguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.NeoHostRun;

/** N4 from the launcher (conflict rule, target veto, transforms on class bytes, summary, details), then the member check and runtime failure rules. */
class NeoPortGuardTest {
    @Test
    void decisionsTransformsSummaryAndDetails() throws Exception {
        String out = NeoHostRun.run(new String[] {"--mods", "starlight", "--shared-targets", "net.minecraft.world.level.chunk.ChunkAccess"});
        assertTrue(out.contains("SectionPack: Skipped: yielded to starlight (GOAT chunk compatibility)"), out);
        assertTrue(out.contains("SmallChunkMaps: Skipped: shared mixin target (external configuration): net.minecraft.world.level.chunk.ChunkAccess"), out);
        assertTrue(out.contains("net.minecraft.world.ticks.LevelChunkTicks transformed, bytes verified"), out);
        assertTrue(out.contains("net.minecraft.client.resources.model.WeightedBakedModel transformed, bytes verified"), out);
        assertTrue(out.contains("Compatibility - loaded: 13\nCompatibility - blocked: 4\nCompatibility - pending: 0"), out);
    }

    @Test
    void memberRulesAndRuntimeFailure() throws Exception {
        PortGuard.Shape ticks;
        try (InputStream in = getClass().getResourceAsStream("/net/minecraft/world/ticks/LevelChunkTicks.class")) {
            ticks = PortGuard.parse(in);
        }
        // Rules are separated by "|", each an F or M, a name and a descriptor; the empty
        // descriptor on ticksPerPosition still matches.
        assertNull(PortGuard.mismatch(ticks, "F:tickQueue:Ljava/util/Queue;|F:ticksPerPosition:|M:<init>:(Ljava/util/List;)V"));
        // A descriptor mismatch is reported as a missing field, with the name and descriptor
        // joined without a separator.
        assertEquals("missing field tickQueueLjava/util/List;", PortGuard.mismatch(ticks, "F:tickQueue:Ljava/util/List;"));
        assertEquals("missing method pack", PortGuard.mismatch(ticks, "M:pack:"));
        // Two colon-separated parts make the rule invalid rather than missing.
        assertEquals("invalid guard rule", PortGuard.mismatch(ticks, "M:pack"));

        // The mixin class name becomes the module name SmallTickQueue in the detail line, followed
        // by the exception's text after Skipped.
        PortGuard.runtimeFailure("com.alrotro.furiamemory.worldmixins.SmallTickQueueMixin", new IllegalStateException("broken"));
        assertEquals(List.of("SmallTickQueue: Skipped: java.lang.IllegalStateException: broken"), PortGuard.details(false));
        // Index 1 of the summary is the blocked line, matching the loaded, blocked, pending order
        // above.
        assertEquals("Compatibility - blocked: 1", PortGuard.summary(false)[1]);
    }
}
