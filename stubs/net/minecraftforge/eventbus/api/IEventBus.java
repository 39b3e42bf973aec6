/* Stand-in for Forge 1.20.1 (not the real loader): only the members this mod calls. */
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public interface IEventBus {
    /** The event type is read from the listener's generic parameter, as Forge does. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers the static @SubscribeEvent methods of a class. */
    void register(Object target);

    boolean post(Event event);

    /** The stand-in bus: listeners are called in registration order for every event of their type. */
    static IEventBus create() {
        return new IEventBus() {
            private final List<Object[]> listeners = new CopyOnWriteArrayList<>();

            @Override
            @SuppressWarnings("unchecked")
            public <T extends Event> void addListener(Consumer<T> listener) {
                listeners.add(new Object[]{TypeResolver.resolveRawArgument(Consumer.class, listener.getClass()), listener});
            }

            @Override
            public void register(Object target) {
                for (Method m : ((Class<?>) target).getDeclaredMethods()) {
                    if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers())) {
                        m.setAccessible(true);
                        listeners.add(new Object[]{m.getParameterTypes()[0], (Consumer<Event>) e -> {
                            try {
                                m.invoke(null, e);
                            } catch (ReflectiveOperationException ex) {
                                throw new RuntimeException(ex.getCause() != null ? ex.getCause() : ex);
                            }
                        }});
                    }
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public boolean post(Event event) {
                for (Object[] l : listeners) {
                    if (((Class<?>) l[0]).isInstance(event)) {
                        ((Consumer<Event>) l[1]).accept(event);
                    }
                }
                return false;
            }
        };
    }
}
