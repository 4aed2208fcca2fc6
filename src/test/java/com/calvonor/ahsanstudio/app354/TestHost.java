package com.calvonor.ahsanstudio.app354;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The test's part as the app's host, as Android would play it: it creates the services, hands the
 * bound ones their binder, runs the services that the app starts, and gives the media player
 * every data source it is handed.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    TestHost() {
        // A fresh process: no receivers left registered by the activities of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // nor the cache maps that the cache services of earlier tests registered
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bind(new Intent("com.calvonor.ahsanstudio.app354.audio.action.START", null, app, AudioService.class));
        bind(new Intent("com.calvonor.ahsanstudio.app354.audio.action.PLAY", null, app, AudioService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    private void bind(Intent intent) {
        Service service = service(intent.getComponent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The one running instance of a (non-intent) service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(new ComponentName(app, type));
    }

    private Service service(ComponentName name) {
        try {
            Class<? extends Service> type = Class.forName(name.getClassName()).asSubclass(Service.class);
            Service service = running.get(type);
            if (service == null) {
                service = Robolectric.buildService(type).create().get();
                running.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the services started so far, and those they start in turn, each to the end of its work. */
    void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!bindOnly(intent)) {
                run(intent);
            }
        }
        idle();
    }

    /** Robolectric records bindService intents with the started ones; these two only ever bind. */
    private boolean bindOnly(Intent intent) {
        return intent.filterEquals(new Intent("com.calvonor.ahsanstudio.app354.audio.action.START", null, app, AudioService.class))
                || intent.filterEquals(new Intent(app, AudioCacheService.class));
    }

    /** Hands one intent to its service; an IntentService does its work before this returns. */
    void run(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(looper).idle();
                controller.destroy();
            } else {
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
            idle();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys, as Android does, each service that has stopped itself, once no client is bound. */
    void releaseUnboundServices() {
        if (shadowOf(app).getBoundServiceConnections().isEmpty()) {
            for (Iterator<Service> services = running.values().iterator(); services.hasNext(); ) {
                Service service = services.next();
                if (shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    services.remove();
                }
            }
        }
        runStartedServices();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android's own managed dialogs, which ShadowActivity replaces: prepared on every show, dismissed
     * on remove, saved and restored with the activity's state (robolectric.properties applies it).
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
