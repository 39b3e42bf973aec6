/* Stand-in for the Fabric API (not the real API): only the members this mod calls. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A list of registered callbacks; the host runs them in registration order through each(). */
public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: runs every listener. */
    public void each(Consumer<T> call) {
        listeners.forEach(call);
    }
}
