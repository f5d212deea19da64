/*
 * Tests create one Host each. The constructor registers a recorder on the application's
 * LocalBroadcastManager, and start builds and starts a service with an increasing start id. pump
 * repeatedly starts queued services and idles the main looper until a condition holds or ten
 * seconds pass. close must run in teardown, or the recorder stays registered and the services stay
 * alive.
 */
package com.pelridex.soundaryalahari;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for services: starts each service that the code starts, delivers its
 * intent, and records local broadcasts. close() destroys what it started.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * LocalBroadcastManager delivers through the main looper, so entries appear only while pump
     * idles it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * One counter for the whole host, so every start through it gets a distinct start id.
     */
    private int startId;

    Host(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // Lets broadcasts that carry the default category match as well; intents without
        // categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    <T extends Service> T start(Class<T> cls, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        services.add(controller);
        // startCommand runs onStartCommand with flags 0 and the next id, and get returns the
        // service instance.
        return controller.startCommand(0, ++startId).get();
    }

    /** Runs started services and the main looper until the condition holds. */
    @SuppressWarnings("unchecked")
    void pump(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock limit is used because the awaited work may finish off the main looper; the
        // loop sleeps 10ms between rounds.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Intent next;
            // Robolectric only queues services started with startService, so each is built and
            // started here, including ones queued by services started earlier in this same loop.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                try {
                    start((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so broadcasts delivered in this round count.
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        // On timeout the failure lists every recorded broadcast to show how far the work got.
        fail("timed out; broadcasts: " + broadcasts);
    }

    List<Intent> received(String action) {
        List<Intent> matching = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) matching.add(intent);
        }
        return matching;
    }

    /** Destroys a service that this host started. */
    void stop(Service service) {
        for (ServiceController<?> controller : services) {
            if (controller.get() == service) {
                controller.destroy();
                // Returns right after removing, so the loop never goes on over the list it just
                // changed.
                services.remove(controller);
                return;
            }
        }
    }

    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> service : services) service.destroy();
    }
}
