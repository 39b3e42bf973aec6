/* Stand-in for DataFixerUpper (not the real library): only the members this mod calls. */
package com.mojang.datafixers;

public interface DataFixer {
}
