// Stand-in for Forge 47's event bus: listeners taken from @SubscribeEvent methods, called highest
// priority first; a canceled event skips the listeners that do not receive canceled events.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EventBus {
    private record Listener(Object target, Method method, SubscribeEvent info) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** A Class registers its static listeners, an object its instance listeners. */
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent info = method.getAnnotation(SubscribeEvent.class);
            // Skips a listener whose static-ness does not match the target; Forge's bus refuses
            // such a registration with an exception.
            if (info == null || Modifier.isStatic(method.getModifiers()) != isClass) continue;
            method.setAccessible(true);
            listeners.add(new Listener(isClass ? null : target, method, info));
        }
        listeners.sort(Comparator.comparing(listener -> listener.info().priority()));
    }

    /** Returns whether the event ended canceled. */
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.method().getParameterTypes()[0].isInstance(event)
                    || event.isCanceled() && !listener.info().receiveCanceled()) continue;
            try {
                listener.method().invoke(listener.target(), event);
            } catch (InvocationTargetException failure) {
                if (failure.getCause() instanceof RuntimeException cause) throw cause;
                if (failure.getCause() instanceof Error cause) throw cause;
                throw new IllegalStateException(failure.getCause());
            } catch (IllegalAccessException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
        return event.isCanceled();
    }
}
