/* Stand-in for DataFixerUpper (not the real library): only the members this mod calls. */
package com.mojang.datafixers;

import java.util.Set;
import java.util.concurrent.Executor;

public class DataFixerBuilder {
    public DataFixer buildUnoptimized() {
        return new DataFixer() {
        };
    }

    /** Builds the fixer and starts optimising the rewrite rules for the given types on the executor. */
    public DataFixer buildOptimized(Set<DSL.TypeReference> types, Executor executor) {
        DataFixer fixer = buildUnoptimized();
        for (DSL.TypeReference type : types) executor.execute(type::typeName);
        return fixer;
    }
}
