/*
 * Clears weak references whose referents have been collected, in either an atomic or a plain
 * array. Each overload returns its array while any referent is still alive and null otherwise, so
 * callers can drop a pool that has emptied.
 */
package com.alrotro.furiamemory.review;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class PoolTrim {

	private PoolTrim() {

	}

	public static AtomicReferenceArray<WeakReference<Object>> trim(
			AtomicReferenceArray<WeakReference<Object>> array) {

		if (array == null) {
			return null;
		}

		boolean found = false;

		for (int i = 0; i < array.length(); i++) {
			WeakReference<Object> ref = array.get(i);

			if (ref == null) {
				continue;
			}

			if (ref.get() != null) {
				found = true;
				continue;
			}

			// A failed compare-and-set means another thread changed the slot, so the pool counts
			// as still in use.
			if (!array.compareAndSet(i, ref, null)) {
				found = true;
			}
		}

		return found ? array : null;
	}

	/**
	 * Does the same scan without atomics: {live, cleared} becomes {live, null}, and that array is
	 * returned.
	 */
	public static WeakReference<?>[] trim(WeakReference<?>[] refs) {
		if (refs == null) {
			return null;
		}

		boolean found = false;

		for (int i = 0; i < refs.length; i++) {
			WeakReference<?> ref = refs[i];

			if (ref == null) {
				continue;
			}

			if (ref.get() == null) {
				refs[i] = null;
			} else {
				found = true;
			}
		}

		return found ? refs : null;
	}
}
