/*
 * Keeps a registry of service classes by name and creates at most one live service per name on
 * demand, binding it to this context through init. WebService calls back into notifyObservers
 * whenever its status changes and into serviceCompleted when it succeeds, fails or is cancelled;
 * that callback drops the live instance, so the next getService with create creates a fresh one.
 * Observers are kept per service name, not per instance, and are called on the main thread through
 * HttpManagerService's handler.
 */
package com.lanvenix.http;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A context owns a set of named web services, creates them on demand from registered classes and
 * notifies observers when their status changes.
 */
public class WebServiceContext {

    private String name;
    /**
     * Created lazily by the public addObserver; removeObserver and notifyObservers return early
     * while it is still null.
     */
    private transient HashMap<String, ArrayList<IWebServiceObserver>> observers = null;
    /**
     * Live instances keyed by name; an entry lasts from getService(name, true) until
     * serviceCompleted removes it.
     */
    private transient HashMap<String, WebService> services = new HashMap<String, WebService>();
    private transient HashMap<String, Class<? extends WebService>> registry =
        new HashMap<String, Class<? extends WebService>>();

    public WebServiceContext() {
    }

    public WebServiceContext(String name) {
        this();
        this.name = name;
    }

    public final synchronized WebServiceContext registerService(
            String name, Class<? extends WebService> clazz) {
        // Registering a name again replaces its class; a live instance of the old class stays in
        // services until it completes.
        registry.put(name, clazz);
        return this;
    }

    /**
     * Returns the live instance if there is one; otherwise, only when create is true and the name
     * is registered, builds one through the class's no-argument constructor. Returns null when
     * create is false or the name is unknown with assertions off; the cast to T is unchecked, so a
     * wrong T fails at the caller.
     */
    public final synchronized <T extends WebService> T getService(String name, boolean create) {
        WebService service = services.get(name);
        if (service == null && create) {
            Class<T> clazz = (Class<T>) registry.get(name);
            assert clazz != null : "Undefined service " + name;

            if (clazz == null) {
                return null;
            } else {
                try {
                    service = clazz.newInstance();
                    // init must run before the service is stored or executed, since getRequestId
                    // and the callbacks rely on name and context.
                    service.init(name, this);
                    services.put(name, service);
                } catch (IllegalAccessException iae) {
                    throw new RuntimeException("Unable to create service " + name, iae);
                } catch (InstantiationException ie) {
                    throw new RuntimeException("Unable to create service " + name, ie);
                }
            }
        }
        return (T) service;
    }

    public String getWebServiceContextName() { return name; }
    public void initWebServiceContextName(String aName) {
        // The name may be set only once; with assertions off a second call silently renames the
        // context.
        assert name == null : "Attempt to rename a webservice with name " + name + " to " + aName;
        name = aName;
    }

    public final synchronized void cancelService(String name) {
        WebService service = services.get(name);
        if (service != null) {
            // cancel does nothing unless the service is in progress.
            service.cancel();
        }
    }

    public final synchronized void cancelAllServices() {
        for (WebService service: services.values()) {
            service.cancel();
        }
    }

    public String toString() {
        return "WebServiceContext[" + name + "]";
    }

    /*--------------------------------------------------------------------------------------------*/
    /* Observing services */
    /*--------------------------------------------------------------------------------------------*/
    private void addObserver(IWebServiceObserver observer, String name) {
        ArrayList<IWebServiceObserver> list = observers.get(name);
        if (list == null) {
            list = new ArrayList<IWebServiceObserver>();
            observers.put(name, list);
        }
        // Duplicates are caught only with assertions on; otherwise the observer is added twice and
        // notified twice.
        assert !list.contains(observer) : "Repetitive addition of observer " + observer;
        list.add(observer);
    }

    /** Adds an observer for the given services. If no service names are passed, the observer is
     * added for every service registered so far.
     */
    public synchronized void addObserver(IWebServiceObserver observer, String... names) {
        if (observers == null) {
            observers = new HashMap<String, ArrayList<IWebServiceObserver>>();
        }
        // With no names the observer is attached to the names registered so far; services
        // registered later are not covered.
        if (names.length > 0) {
            for (int i = 0; i < names.length; i++) {
                addObserver(observer, names[i]);
            }
        } else {
            for (String name: registry.keySet()) {
                addObserver(observer, name);
            }
        }
    }

    public synchronized void removeObserver(IWebServiceObserver observer, String... names) {
        if (observers == null) {
            return;
        }
        if (names.length > 0) {
            for (int i = 0; i < names.length; i++) {
                ArrayList<IWebServiceObserver> list = observers.get(names[i]);
                if (list != null) {
                    list.remove(observer);
                }
            }
            return;
        }
        // With no names the observer is removed from every name's list.
        for (ArrayList<IWebServiceObserver> list: observers.values()) {
            list.remove(observer);
        }
    }

    synchronized void notifyObservers(final WebService service) {
        if (observers == null) {
            return;
        }
        // Keyed by name, so an observer follows every instance created for that name.
        ArrayList<IWebServiceObserver> list = observers.get(service.name);
        // Without a running HttpManagerService the notification is dropped. Each observer gets its
        // own posted Runnable, so it reads the service's status when the Runnable runs, not when
        // it was posted.
        if (list != null && HttpManagerService.instance != null) {
            for (int i = 0; i < list.size(); i++) {
                final IWebServiceObserver observer = list.get(i);
                HttpManagerService.instance.mainThreadHandler.post(new Runnable() {
                    public void run() {
                        observer.onWebServiceChangedStatus(service);
                    }
                });
            }
        }
    }

    synchronized void serviceCompleted(WebService service) {
        // Removed by name, which lets getService create a new instance for the next request.
        services.remove(service.name);
    }
}
