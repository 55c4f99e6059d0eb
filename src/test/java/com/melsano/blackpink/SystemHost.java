package com.melsano.blackpink;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric, which records startService, bindService and
 * PendingIntent.send but runs no service: each started intent is handed to the real service
 * (built once with Robolectric.buildService), bindService is answered with the real service's
 * binder, AsyncTasks and IntentService workers are run to the end, and MediaPlayer gets a
 * media-info provider as the device's decoder. Shared by Launch and the tests.
 */
public final class SystemHost {

    /** What the "decoder" reports for every source: a ten second track, ready at once. */
    static final int TRACK_MILLIS = 10000;

    /**
     * Tests that reuse these statics and the Robolectric application see whatever earlier tests
     * left there, unless the constructor resets it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private final ConcurrentLinkedQueue<Runnable> backgroundWork = new ConcurrentLinkedQueue<>();
    /**
     * An identity set, so an equal Intent started twice counts as two starts. Only the very same
     * object returning marks a bind.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Counts every delivered start across all services, so the first start gets id 1.
     */
    private int startId;

    public SystemHost() {
        // A test starts with no receivers and no cache maps left from an earlier one
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheMaps", null);
        // Every data source reports TRACK_MILLIS with zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks are queued here instead of running, so they run only inside settle().
        ShadowPausedAsyncTask.overrideExecutor(backgroundWork::add);
        // bindService answers AudioService by default and AudioCacheService for its plain intent
        Intent cache = new Intent(app, AudioCacheService.class);
        // This creates the services before any screen starts. Their binders then belong to the
        // same instances that later receive start commands.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /**
     * Robolectric records bindService calls among the started services: the screens bind
     * AudioService with START and AudioCacheService with a plain intent, and bind again with an
     * intent they have just started. None of those is a start.
     */
    private boolean isBind(Intent intent) {
        // The intent must name a component, or this throws a NullPointerException.
        String type = intent.getComponent().getClassName();
        // add() runs first every time, so bind intents are recorded as well.
        return !delivered.add(intent)
                || type.equals(AudioService.class.getName()) && "com.melsano.blackpink.audio.action.START".equals(intent.getAction())
                || type.equals(AudioCacheService.class.getName()) && intent.getAction() == null;
    }

    /** Starts a screen as the launcher does and lets it settle. */
    public <T extends Activity> ActivityController<T> launch(Class<T> type) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, type.getName());
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Work the screen started in its lifecycle callbacks has finished before the controller is
        // returned.
        settle();
        return controller;
    }

    /** Destroys the services, as the system does when the app's process ends. */
    public void close() {
        // Services are destroyed in HashMap order, which is not fixed.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Cleared so that a later service() call builds fresh instances.
        services.clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Runs started services, background tasks and the main looper until nothing is left. */
    public void settle() {
        // The 200-round cap stops work that keeps queuing more work. It returns quietly with that
        // work still pending.
        for (int round = 0; round < 200; round++) {
            boolean worked = false;
            // Every waiting start command first, then the IntentService workers take theirs
            Set<Service> workers = Collections.newSetFromMap(new IdentityHashMap<>());
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                Service service = deliver(intent);
                if (service instanceof IntentService) {
                    workers.add(service);
                }
                worked = true;
            }
            for (Service worker : workers) {
                // An IntentService handles intents on its own looper. Idling it after every start
                // of the round has been delivered lets it handle all of them.
                idleWorker(worker);
            }
            Runnable work;
            while ((work = backgroundWork.poll()) != null) {
                work.run();
                worked = true;
            }
            // The main looper runs last so that results posted back from the workers and tasks
            // above are handled.
            shadowOf(Looper.getMainLooper()).idle();
            // Looper tasks do not set worked. The queues are checked again because the looper may
            // have added work.
            if (!worked && backgroundWork.isEmpty() && shadowApp.peekNextStartedService() == null) {
                return;
            }
        }
    }

    private Service deliver(Intent intent) {
        if (isBind(intent)) {
            // A bind is neither a start nor a worker, but settle() still counts it as work.
            return null;
        }
        try {
            // The component must name a Service subclass; otherwise asSubclass throws
            // ClassCastException.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = service(type.asSubclass(Service.class));
            // Flags are 0, and start ids rise across all services.
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void idleWorker(Service service) {
        try {
            // IntentService's private looper field is set in onCreate, which service() has already
            // run.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            shadowOf((Looper) field.get(service)).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
