/*
 * Picks a class-name suffix from the running Minecraft version, then loads and instantiates the
 * class with that name from this package. Failures of optional features can be logged as warnings.
 */
package com.alrotro.furiamemory.port;

import net.fabricmc.loader.api.FabricLoader;

/** Resolves version-specific classes by the running Minecraft version. */
final class VersionRouter {
	static String variant(String game) {
		// matches needs the whole string, so 26.1 and 26.1.4 give V261, while 26.10 matches no
		// pattern and throws.
		if (game.matches("26\\.1(\\.[0-9]+)*")) return "V261";
		if (game.matches("26\\.2(\\.[0-9]+)*")) return "V262";
		if (game.matches("26\\.3(\\.[0-9]+)*")) return "V263";
		throw new IllegalArgumentException("Unsupported Minecraft version: " + game);
	}

	static <T> T create(String prefix, Class<T> role) throws ReflectiveOperationException {
		// orElseThrow throws NoSuchElementException when no minecraft container is loaded.
		String game = FabricLoader.getInstance().getModContainer("minecraft")
			.orElseThrow().getMetadata().getVersion().getFriendlyString();
		// E.g. prefix Foo on 26.3 resolves com.alrotro.furiamemory.port.FooV263.
		String name = VersionRouter.class.getPackageName() + "." + prefix + variant(game);
		Class<?> implementation = Class.forName(name, true, VersionRouter.class.getClassLoader());
		// The class needs a no-argument constructor; role.cast throws ClassCastException if the
		// instance is not a T.
		return role.cast(implementation.getDeclaredConstructor().newInstance());
	}

	static void log(Throwable error) {
		System.getLogger("FuriaMemory").log(System.Logger.Level.WARNING,
			"Optional client feature unavailable on this Minecraft version", error);
	}
}
