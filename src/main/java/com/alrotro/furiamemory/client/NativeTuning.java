/*
 * Reads, writes and persists numeric tuning values on FuriaConfig through reflection, and forwards
 * cleanup requests to NeoCleanup. Reads use public static fields and fall back to the caller's
 * value, or false, on any error. save first sets the stored config entries, then saves SPEC, and
 * only after that copies the values into the live fields, so a failure before that point leaves
 * the live values unchanged.
 */
package com.alrotro.furiamemory.client;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.auditfix.NeoCleanup;

import java.lang.reflect.Field;

final class NativeTuning {
	static final String[] LIVE_FIELDS = {"minHitRatePercent", "vertexCacheCap", "maxInternedStringLength", "cleanCooldownSeconds"};
	/**
	 * LIVE_FIELDS and CONFIG_FIELDS are parallel. CONFIG_FIELDS[i] is the stored config entry and
	 * LIVE_FIELDS[i] the public live field it backs. save() takes its arguments in this order too.
	 */
	static final String[] CONFIG_FIELDS = {"CFG_MIN_HIT_RATE", "CFG_VERTEX_CACHE_CAP", "CFG_MAX_STRING_LEN", "CFG_CLEAN_COOLDOWN"};

	static int get(String name, int fallback) {
		try {
			// getField finds only public fields; a missing or non-int field yields fallback.
			return FuriaConfig.class.getField(name).getInt(null);
		} catch (Exception | LinkageError ignored) {
			return fallback;
		}
	}

	static boolean flag(String name) {
		try {
			return FuriaConfig.class.getField(name).getBoolean(null);
		} catch (Exception | LinkageError ignored) {
			return false;
		}
	}

	static boolean save(int hit, int vertex, int length, int cleanCooldown) {
		try {
			Class<?> cfg = FuriaConfig.class;
			int[] values = {hit, vertex, length, cleanCooldown};
			for (int index = 0; index < LIVE_FIELDS.length; index++) {
				Field field = cfg.getDeclaredField(CONFIG_FIELDS[index]);
				field.setAccessible(true);
				Object typed = field.get(null);
				// Each value is boxed to Integer for set(Object); values[index] relies on the
				// parameter order of save matching both arrays.
				typed.getClass().getMethod("set", Object.class).invoke(typed, values[index]);
			}
			Object spec = cfg.getField("SPEC").get(null);
			spec.getClass().getMethod("save").invoke(spec);
			for (int index = 0; index < LIVE_FIELDS.length; index++) cfg.getField(LIVE_FIELDS[index]).setInt(null, values[index]);
			return true;
		} catch (Exception | LinkageError failure) {
			System.err.println("[Furia Memory] Could not save native tuning: " + failure);
			return false;
		}
	}

	static String clean() {
		return NeoCleanup.message(true);
	}

	static String cleanCaches() {
		return NeoCleanup.message(false);
	}

	private static String noCollection(long completedAt, String message) {
		return message;
	}
}
