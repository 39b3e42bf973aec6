package com.alrotro.furiamemory.fabricport.optimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.google.common.collect.Interner;

import org.junit.jupiter.api.Test;

/** A pool stripe that misses below the minimum hit rate passes values straight through for a while. */
class FabricBoundedPoolTest {
    @Test
    void stripesPauseUnderTheirHitRate() {
        Interner<String> pool = BoundedPool.keys();
        for (int i = 0; i < 40_000; i++) pool.intern("key" + i);
        assertEquals(16, ((BoundedPool<String>) pool).paused());
        // Unpaused, the third equal value would come back as the second (stored on its second sighting).
        pool.intern(new String("Count"));
        String second = pool.intern(new String("Count"));
        assertNotSame(second, pool.intern(new String("Count")));
    }
}
