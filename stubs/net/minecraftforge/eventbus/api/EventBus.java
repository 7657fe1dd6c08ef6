// Stand-in for Forge's event bus: registers a subscriber class's static @SubscribeEvent methods and
// posts each event to those whose parameter type it is.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private final List<Method> listeners = new CopyOnWriteArrayList<>();

    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            // This stub skips methods that fail these checks without a word; Forge throws for an
            // @SubscribeEvent method with the wrong parameters.
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])
                    && !listeners.contains(method)) {
                method.setAccessible(true);
                listeners.add(method);
            }
        }
    }

    public void post(Event event) {
        // Listeners run in registration order here; Forge orders them by EventPriority.
        for (Method listener : listeners) {
            if (listener.getParameterTypes()[0].isInstance(event)) {
                try {
                    listener.invoke(null, event);
                } catch (InvocationTargetException exception) {
                    throw new IllegalStateException("Event listener " + listener + " failed", exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }
}
