// Stand-in host glue: the event bus behind MinecraftForge.EVENT_BUS and each mod's bus.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps every listener in one list and sorts the ones matching a posted event's class by priority,
 * then by registration order, caching that list per event class until the next listener is added.
 * Listeners registered for a parent event type also get its subclasses, and a listener exception
 * thrown inside a reflective call is rethrown unwrapped.
 */
public class HostEventBus implements IEventBus {
    private record Listener(Class<?> eventType, EventPriority priority, boolean receiveCanceled, long order,
                            Consumer<Event> call) {
    }

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<Class<?>, List<Listener>> byEventClass = new HashMap<>();
    private long nextOrder;

    public HostEventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> clazz = isClass ? (Class<?>) target : target.getClass();
        int found = listeners.size();
        for (Method method : clazz.getMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method + " must take exactly one Event parameter");
            }
            Object receiver = isClass ? null : target;
            method.setAccessible(true);
            add(params[0], sub.priority(), sub.receiveCanceled(), event -> invoke(method, receiver, event));
        }
        // Like Forge's bus, registering something with no listener methods is an error.
        if (listeners.size() == found) {
            throw new IllegalArgumentException(clazz.getName() + " has no @SubscribeEvent methods to register");
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == null || type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Cannot tell which event this listener takes: " + consumer);
        }
        add(type, EventPriority.NORMAL, false, event -> ((Consumer<Event>) consumer).accept(event));
    }

    private void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {
        listeners.add(new Listener(type, priority, receiveCanceled, nextOrder++, call));
        byEventClass.clear();
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = byEventClass.computeIfAbsent(event.getClass(), this::listenersFor);
        for (Listener listener : matching) {
            if (event.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            listener.call().accept(event);
        }
        return event.isCanceled();
    }

    private List<Listener> listenersFor(Class<?> eventClass) {
        List<Listener> result = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.eventType().isAssignableFrom(eventClass)) {
                result.add(listener);
            }
        }
        result.sort(Comparator.comparing(Listener::priority).thenComparingLong(Listener::order));
        return result;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
