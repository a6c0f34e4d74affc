/*
 * Broadcasts calls on a listener interface to every object registered under it. Each interface
 * class maps to a ProxyClass holding the listener list, a per-listener method cache and one
 * dynamic proxy. of hands out that proxy, and calling a method on it runs the same-named method on
 * each listener in turn. of yields an empty result unless a listener is registered for the
 * interface.
 */
package com.zallemex.event_bus;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("rawtypes")
public class EventBus {

    private static class SingletonHolder {
        private static final EventBus INSTANCE = new EventBus();
    }

    public static EventBus getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Keyed by the interface Class given to register; holds at most one ProxyClass per interface.
     */
    private Map<Object, ProxyClass> observers;

    public EventBus() {
        observers = new HashMap<>();
    }

    public <T> void register(Object listener, Class<T> listenerInterface) {
        // The proxy is built only for an interface's first listener, using that listener's class
        // loader. Registering the same object twice makes it receive each call twice.
        ProxyClass proxyClass = observers.get(listenerInterface);
        if (proxyClass == null) {
            proxyClass = new ProxyClass<T>();
            proxyClass.createProxy(listenerInterface, listener);
            observers.put(listenerInterface, proxyClass);
        }

        proxyClass.add(listener);
    }

    public <T> void unRegister(Object listener, Class<T> listenerInterface) {
        ProxyClass<T> proxyClass = observers.get(listenerInterface);
        if (proxyClass != null) {
            // Removes one occurrence of the listener and its cached methods. Once the list is
            // empty the entry goes, so of returns empty and proxies handed out earlier reach no
            // listeners.
            proxyClass.list.remove(listener);
            proxyClass.methodsCache.remove(listener);
            if (proxyClass.list.size() == 0) {
                proxyClass.proxy = null;
                observers.remove(listenerInterface);
            }
        }
    }

    public <T> void unRegister(Class<T> listenerInterface) {
        ProxyClass<T> proxyClass = observers.get(listenerInterface);
        if (proxyClass != null) {
            proxyClass.list.clear();
            proxyClass.methodsCache.clear();

            proxyClass.proxy = null;
            observers.remove(listenerInterface);
        }
    }

    public <T> Optional<T> of(Class<? extends T> listenerInterface) {
        Optional<T> result = Optional.empty();
        ProxyClass<T> proxyClass = observers.get(listenerInterface);
        if (proxyClass != null) {
            result = Optional.of(proxyClass.proxy);
        }
        return result;
    }

    static class ProxyClass<R> {
        private List<Object> list;
        /**
         * Maps each listener to its method names and their resolved Methods; keyed by name only,
         * so overloads share one entry.
         */
        private Map<Object, Map<String, Method>> methodsCache;
        private R proxy;

        ProxyClass() {
            this.list = new CopyOnWriteArrayList<>();
            this.methodsCache = new HashMap<>();
        }

        public void add(Object o) {
            list.add(o);
        }

        public <T> void createProxy(Class<T> intf, Object obj) {
            //noinspection unchecked
            proxy = (R) Proxy.newProxyInstance(
                    obj.getClass().getClassLoader(),
                    new Class[]{intf},
                    new BroadcastHandler(this)
            );
        }

        private static class BroadcastHandler implements InvocationHandler {

            /**
             * Weak so that the proxy, which keeps this handler alive, does not keep the ProxyClass
             * reachable; once that is collected, calls through the proxy do nothing.
             */
            private WeakReference<ProxyClass> proxyClassWeakReference;

            public BroadcastHandler(ProxyClass proxyClass) {
                this.proxyClassWeakReference = new WeakReference<>(proxyClass);
            }

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                ProxyClass proxyClass = proxyClassWeakReference.get();
                if (proxyClass == null) return null;

                // Iterates a copy-on-write snapshot, so adding or removing listeners mid-broadcast
                // does not disturb the loop. Each failure is caught and printed, so one listener
                // cannot stop the rest.
                for (Object o : proxyClass.list) {
                    try {
                        Method cache = getMethodFromCache(o, method, proxyClass.methodsCache);
                        if (cache == null) cache = putMethodToCache(proxyClass, o, method);
                        if (cache != null) cache.invoke(o, args);
                    } catch (Throwable throwable) {
                        System.out.println("cant invoke method: " + method.getName() + " Exception: " + throwable.getLocalizedMessage());
                    }
                }
                return null;
            }

            private Method getMethodFromCache(Object o, Method method, Map<Object, Map<String, Method>> cache) {
                Map<String, Method> cacheMethods = cache.get(o);
                if (cacheMethods != null) {
                    return cacheMethods.get(method.getName());
                }
                return null;
            }

            // Looks up the listener's declared or inherited method by name and remembers it for this listener
            private Method putMethodToCache(ProxyClass proxyClass, Object o, Method method) throws NoSuchMethodException {
                Method cache = null;
                // Walks from the listener's class up through its superclasses and takes the first
                // declared method with a matching name, ignoring parameter types; for B extending
                // A where only A declares onEvent, B's methods are scanned, then A's.
                for (Class<?> type = o.getClass(); type != null && cache == null; type = type.getSuperclass()) {
                    for (Method declaredMethod : type.getDeclaredMethods()) {
                        if (declaredMethod.getName().equals(method.getName())) {
                            declaredMethod.setAccessible(true);
                            cache = declaredMethod;
                            break;
                        }
                    }
                }
                Map<String, Method> cacheMethods = (Map<String, Method>) proxyClass.methodsCache.get(o);
                if (cacheMethods == null) {
                    cacheMethods = new HashMap<>();
                    proxyClass.methodsCache.put(o, cacheMethods);
                }
                // A null result is stored too but reads back as null, so a listener lacking the
                // method is searched again on every call and skipped.
                cacheMethods.put(method.getName(), cache);
                return cache;
            }
        }
    }
}
