/*
 * Decides, from pause observations stamped with System.nanoTime values, when a singleplayer pause
 * has lasted three seconds; it fires once per pause, and never within two minutes of the previous
 * firing, even across separate pauses.
 */
package com.alrotro.furiamemory.client;

/** Pause clean policy without Minecraft types. */
public final class PausePolicy {
	private static final long DELAY = 3_000_000_000L;
	private static final long GAP = 120_000_000_000L;
	private boolean paused, done, attempted;
	private long since, last;
	public boolean ready(boolean pausedInSingleplayer, long now) {
		if (!pausedInSingleplayer) { paused = false; done = false; return false; }
		if (!paused) { paused = true; since = now; return false; }
		if (!done && now - since >= DELAY && (!attempted || now - last >= GAP)) {
			done = true; attempted = true; last = now; return true;
		}
		return false;
	}
}
