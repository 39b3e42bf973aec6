/*
 * Exposes the boolean config entries of FuriaConfig by index so a settings UI can show and flip
 * them, and wraps a forced native cleanup as a status string. LABELS and FIELDS are parallel:
 * index i pairs a display label with a config field read through reflection. Each entry object is
 * driven only through its public get, set(Object) and save methods. Failures become short messages
 * rather than exceptions.
 */
package com.alrotro.furiamemory.client;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.MemoryManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reads and toggles the native config entries through reflection. */
final class NativeSettings {
	static final String[] LABELS = {"String tags", "Resource identifiers", "Compact NBT", "NBT keys", "NBT lists",
			"Vertex deduplication", "Lazy data fixer", "Auto compatibility"};
	private static final String[] FIELDS = {"CFG_STRING_TAG", "CFG_RESOURCE_LOCATION", "CFG_COMPOUND_TAG",
			"CFG_COMPOUND_TAG_KEY", "CFG_LIST_TAG", "CFG_VERTEX", "CFG_LAZY_DFU", "CFG_AUTO_YIELD"};

	private static Object value(int index) throws ReflectiveOperationException {
		Field field = FuriaConfig.class.getDeclaredField(FIELDS[index]);
		field.setAccessible(true);
		return field.get(null);
	}

	static String state(int index) {
		try {
			Object value = value(index);
			// Anything other than Boolean.TRUE, including null from get, reads as OFF; a missing
			// field, a null entry or an out-of-range index ends in the catch and gives
			// Unavailable.
			return Boolean.TRUE.equals(value.getClass().getMethod("get").invoke(value)) ? "ON" : "OFF";
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			return "Unavailable";
		}
	}

	static String toggle(int index) {
		try {
			Object value = value(index);
			boolean old = Boolean.TRUE.equals(value.getClass().getMethod("get").invoke(value));
			Method set = value.getClass().getMethod("set", Object.class);
			set.invoke(value, !old);
			try {
				value.getClass().getMethod("save").invoke(value);
				return "Saved; restart recommended";
			} catch (ReflectiveOperationException | RuntimeException failure) {
				// A failed save puts the old value back so memory matches what is stored, then
				// rethrows so the outer handler logs it and reports the failure.
				set.invoke(value, old);
				throw failure;
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
			System.err.println("[Furia Memory] Native setting: " + failure);
			return "Could not save setting";
		}
	}

	static String clean() {
		try {
			MemoryManager.CleanResult result = MemoryManager.forceClean();
			if (result.skippedByCooldown()) return "Native cooldown: " + result.cooldownRemainingSeconds() + " s";
			return "Native: " + result.releasedVertexEntries() + " entries; " + result.reactivatedModules() + " resumed";
		} catch (RuntimeException | LinkageError ignored) {
			return "Native cleanup failed";
		}
	}
}
