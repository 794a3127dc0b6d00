/*
 * Drives the parts of Android that Robolectric leaves undone: queued services, broadcasts to
 * manifest receivers, and Build.MANUFACTURER. run() repeats a pass of idling the main looper,
 * running every queued started service, and delivering newly sent broadcasts. It stops only when a
 * pass finds no service and no receiver, because a service or receiver may post work, start a
 * service or send a broadcast. Broadcast delivery keeps a cursor (delivered) into the current
 * application's sent-broadcast list. The cursor restarts at zero whenever RuntimeEnvironment hands
 * back a different application object.
 */
package com.zalmeto.example;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part that Robolectric leaves to the host: the phone's maker, running the services that
 * startService names, and delivering sent broadcasts to the manifest's receivers.
 */
public final class ExampleAndroid {

    /**
     * The application whose broadcast list delivered indexes into.
     */
    private static Application app;
    /**
     * How many of app's sent broadcasts have been handed out already; it only grows, so each
     * broadcast is delivered once.
     */
    private static int delivered;

    private ExampleAndroid() {
    }

    /** The phone's maker (Build.MANUFACTURER), e.g. "xiaomi". */
    public static void setMaker(String maker) {
        ShadowBuild.setManufacturer(maker);
    }

    /** Idles the main looper, runs started services and delivers broadcasts until nothing is left; true if anything ran. */
    public static boolean run() {
        boolean any = false;
        boolean again;
        do {
            // Idled first, so work posted to the looper can start services or send broadcasts
            // before they are looked for.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The non-short-circuit | runs both steps each pass; with || the broadcasts would
                // wait a pass whenever a service ran.
                again = runServices() | deliverBroadcasts();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            any |= again;
        } while (again);
        return any;
    }

    private static boolean runServices() throws ReflectiveOperationException {
        Application application = RuntimeEnvironment.getApplication();
        boolean any = false;
        Intent intent;
        int startId = 0;
        // getNextStartedService takes the intent off Robolectric's queue, so each start runs once
        // and the loop ends when the queue is empty.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            // An implicit intent is resolved against the manifest and its first match is used;
            // with no match, the start is dropped.
            if (name == null) {
                List<ResolveInfo> found = application.getPackageManager().queryIntentServices(intent, 0);
                if (found.isEmpty()) {
                    continue;
                }
                name = found.get(0).serviceInfo.name;
            }
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            // Each start gets the whole lifecycle, create, onStartCommand with flags 0 and a
            // startId counting 1, 2, … within this call, then destroy, so no service instance
            // outlives one start.
            Robolectric.buildService(type, intent).create().startCommand(0, ++startId).destroy();
            any = true;
        }
        return any;
    }

    private static boolean deliverBroadcasts() throws ReflectiveOperationException {
        Application application = RuntimeEnvironment.getApplication();
        // A new application has a new broadcast list, so the old count would skip or misindex its
        // entries.
        if (app != application) {
            app = application;
            delivered = 0;
        }
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        boolean any = false;
        // size() is read on every turn, so broadcasts sent by a receiver during this loop are
        // delivered in the same pass.
        while (delivered < sent.size()) {
            Intent intent = sent.get(delivered++);
            for (ResolveInfo info : application.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                // A fresh receiver comes from its no-argument constructor for every delivery, and
                // it gets the application as its context.
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
                receiver.onReceive(application, intent);
                any = true;
            }
        }
        return any;
    }
}
