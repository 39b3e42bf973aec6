/*
 * Resets the model, NBT and identifier pools in that order, running each as a labelled CleanSteps
 * step and joining the three results into one string.
 */
package com.alrotro.furiamemory.port;

import com.alrotro.furiamemory.fabricfix.CleanSteps;
import com.alrotro.furiamemory.optimization.PortPools;

final class ManualCacheReset {

    static String clear() {
        return CleanSteps.join(CleanSteps.join(CleanSteps.run("model pools", PortPools::reset),
                CleanSteps.run("NBT pools", Core::clearNbt)),
                CleanSteps.run("identifier pools", IdentifierPool::clear));
    }
}
