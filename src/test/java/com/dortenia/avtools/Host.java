package com.dortenia.avtools;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does Android's part for the app under Robolectric, and no more: the user grants the storage
 * permission when MainActivity asks, the two services are created and bound when the tabs bind
 * them, and intents passed to startService reach onStartCommand.
 */
class Host {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ConvertService convertService;
    AsrService asrService;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    static Host launch() {
        // A device has its storage mounted (Robolectric starts with it removed), and a new process
        // has no listeners left from an earlier activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.activityListeners.clear();
        Host host = new Host();
        host.convertService = host.bind(ConvertService.class);
        host.asrService = host.bind(AsrService.class);
        host.controller = Robolectric.buildActivity(MainActivity.class).create();
        host.activity = host.controller.get();
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (shadowOf(host.activity).getLastRequestedPermission() != null) {
            host.shadowApp.grantPermissions(permission);
            host.activity.onRequestPermissionsResult(13, new String[]{permission},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        host.controller.start().resume().visible();
        // Robolectric lists the tabs' bindService intents as started; binding starts nothing.
        host.shadowApp.clearStartedServices();
        host.idle();
        return host;
    }

    private <T extends android.app.Service> T bind(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent intent = new Intent(app, serviceClass);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** Runs what is posted to the main thread and hands started intents to their service. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(ConvertService.class.getName())) {
                convertService.onStartCommand(started, 0, 1);
            } else {
                asrService.onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main thread until the condition holds, or fails after the given seconds. */
    void waitFor(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + seconds + " s");
            }
            Thread.sleep(50);
            idle();
        }
    }
}
