package com.mivorio.dev681525.app842056;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for services under Robolectric, and no more: one instance per service
 * class, created when a screen binds or starts it; started intents are handed to it; bindService
 * is answered with its binder; every MediaPlayer data source gets a duration, as a decoder would.
 */
public class Host {
    public static final int DURATION_MS = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** The actions bind intents carry (none, or a START action); Robolectric lists them as started. */
    private static final String[] BIND_ACTIONS = {null, "com.mivorio.dev681525.app842056.audio.action.START",
            "com.mivorio.dev681525.app842056.AudioCache.action.START"};
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();

    /**
     * The classes given are the ones the screens bind; each one's binder answers bindService for
     * its own class. All are registered before any is created, as services bind one another.
     */
    @SafeVarargs
    public Host(Class<? extends Service>... bound) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        List<ServiceController<? extends Service>> created = new ArrayList<>();
        for (Class<? extends Service> cls : bound) {
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, new Intent(app, cls));
            services.put(cls, controller.get());
            created.add(controller);
            IBinder binder = controller.get().onBind(new Intent(app, cls));
            for (String action : BIND_ACTIONS) {
                Intent intent = new Intent(action, null, app, cls);
                bindIntents.add(new Intent.FilterComparison(intent));
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), binder);
            }
        }
        for (ServiceController<? extends Service> controller : created) {
            controller.create();
        }
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls, new Intent(app, cls)).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Destroys every service created, so none of them hears the broadcasts of a later test. */
    public void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /** Hands every started intent to its service and runs the main looper until all is idle. */
    public void pump() {
        Intent intent;
        do {
            ShadowLooper.idleMainLooper();
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    service(cls).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            ShadowLooper.idleMainLooper();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Pumps until the condition holds, as the services' workers run on their own threads; fails after 15 s. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        pump();
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); pump()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
