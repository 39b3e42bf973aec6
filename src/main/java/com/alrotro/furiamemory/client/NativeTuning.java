package com.alrotro.furiamemory.client;

import com.alrotro.furiamemory.FuriaConfig;
import com.alrotro.furiamemory.auditfix.NeoCleanup;

import java.lang.reflect.Field;

final class NativeTuning {
	static final String[] N = {"minHitRatePercent", "vertexCacheCap", "maxInternedStringLength", "cleanCooldownSeconds"};
	/**
	 * N and C are parallel. C[i] is the stored config entry and N[i] the public live field it
	 * backs. save() takes its arguments in this order too.
	 */
	static final String[] C = {"CFG_MIN_HIT_RATE", "CFG_VERTEX_CACHE_CAP", "CFG_MAX_STRING_LEN", "CFG_CLEAN_COOLDOWN"};

	static int get(String name, int fallback) {
		try {
			// getField finds only public fields. A missing field, or one that is not int, returns
			// fallback.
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

	/**
	 * All four entries are set before one SPEC.save(). The public fields are written only after
	 * that save succeeds, so on failure they keep their old values.
	 */
	static boolean save(int hit, int vertex, int length, int cleanCooldown) {
		try {
			Class<?> cfg = FuriaConfig.class;
			int[] values = {hit, vertex, length, cleanCooldown};
			for (int index = 0; index < N.length; index++) {
				Field field = cfg.getDeclaredField(C[index]);
				field.setAccessible(true);
				Object typed = field.get(null);
				typed.getClass().getMethod("set", Object.class).invoke(typed, values[index]);
			}
			Object spec = cfg.getField("SPEC").get(null);
			spec.getClass().getMethod("save").invoke(spec);
			for (int index = 0; index < N.length; index++) cfg.getField(N[index]).setInt(null, values[index]);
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
