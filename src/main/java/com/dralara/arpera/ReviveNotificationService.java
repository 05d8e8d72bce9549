/*
 * Keeps one repeating task that asks the application to re-register its notifications every 1200
 * seconds, which is every 20 minutes, starting one second after setup. The single-thread scheduler
 * is static, so it outlives each service instance. A start request on a fresh instance schedules
 * the task on that scheduler. A later start on the same instance shuts the scheduler down and
 * schedules the task again on a new one.
 */
package com.dralara.arpera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ReviveNotificationService extends Service {

    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    String TAG = "ArperaService";
    boolean alarmStarted = false;

    /**
     * Binding returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if(!alarmStarted){
            // The shared scheduler may have been shut down by a previous instance
            if (scheduler.isShutdown()) {
                scheduler = Executors.newScheduledThreadPool(1);
            }
            setupAlarm();
        }else{
            // shutdownNow cancels the task that is already repeating. A shut-down executor refuses
            // new tasks, so a new one is created before setupAlarm.
            scheduler.shutdownNow();
            scheduler = Executors.newScheduledThreadPool(1);
            alarmStarted = false;
            setupAlarm();
        }
        // After being killed, the service is only restarted by a new start request.
        return START_NOT_STICKY;
    }

    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    public void onDestroy() {
        try {
            // Stops the repeating task when the service goes away. Any exception is dropped so
            // that onDestroy still finishes and logs, and onStartCommand rebuilds the executor if
            // a later instance finds it shut down.
            scheduler.shutdownNow();
        } catch (Exception e) {
        }
        
    	
        Log.d(TAG, "onDestroy");
    }

    public void setupAlarm() {
    	
        alarmStarted = true;
        
        // The task runs on the scheduler's own thread, not on the main thread.
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "re-registered notifications");
                        ((ArperaApplication)getApplicationContext()).serviceRegisterNotifications();
                    }
                }, 1, 1200, TimeUnit.SECONDS);
    }
}
