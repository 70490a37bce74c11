/*
 * Keeps one instance of each service class the test touches and plays the platform's part in
 * binding and starting it. `bindable` and `run` both go through `service()`, so a bound service
 * and a started one of the same class are the same object. `bindable` registers that object's
 * binder with the shadow application, so `bindService` returns it. `run` drains the `startService`
 * queue into `onStartCommand`, then idles each `IntentService` worker looper and the main looper.
 * It repeats until a pass leaves nothing queued, because handled intents can start others.
 */
package com.mivorio.dev230101.app279723;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The platform's part for services, which Robolectric leaves to the test: a bound service is
 * created and its binder handed to bindService, and intents given to startService reach the
 * onStartCommand of one running instance of their service, whose worker thread runs them.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order keeps `run` idling worker loopers in the order the services were first
     * created.
     */
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    /**
     * One counter for all services and never reset; pre-incremented, so the first intent delivered
     * gets id 1, the next 2, whatever their service.
     */
    private int startId;

    /** Creates the service, as a bindService to it would, and hands its binder to binders. */
    <T extends Service> T bindable(Class<T> serviceClass) {
        T service = service(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /**
     * As bindable(serviceClass), but only for binds with that action, so that a service bound
     * beside the one above gets its own binder.
     */
    <T extends Service> T bindable(Class<T> serviceClass, String action) {
        T service = service(serviceClass);
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** The running instance of the service, created at first use. */
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = running.get(serviceClass);
        if (service == null) {
            // `setupService` attaches and creates the service, so `onCreate` has run before
            // `onBind` or `onStartCommand` reach it.
            service = Robolectric.setupService(serviceClass);
            running.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }

    /**
     * Delivers the started intents, and those they start in turn, until none is left and every
     * worker thread and the main looper are idle. Intents for an abstract class are dropped, as
     * the platform would find no service for them.
     */
    void run() throws Exception {
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // The service is found only by the intent's component class name, so started
                // intents must name their component.
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                if (!Modifier.isAbstract(serviceClass.getModifiers())) {
                    service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                    busy = true;
                }
            }
            for (Service service : running.values()) {
                if (service instanceof IntentService) {
                    // `IntentService` keeps its worker looper in this private field; idling it
                    // runs the `onHandleIntent` work queued by `onStartCommand`.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Work run on the worker or main looper may start further services; peeking leaves
            // them queued for the next pass to deliver.
            busy |= shadowOf(app).peekNextStartedService() != null;
        }
    }
}
