/*
 * Bound Android service that hands its own instance to clients through a local Binder, keeps one
 * optional listener, and counts finished archive tasks in the default shared preferences. onCreate
 * fetches the power and notification managers and creates a Handler before any client uses the
 * service.
 */
package com.seldarex.arcfilemanager.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class ArcService extends Service {

    private ArcServiceListener mServiceListener;
    private Handler serviceHandler;
    private IBinder mBinder = new ArcBinder();
    private NotificationManager mNotificationManager;
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;


    @Override
    public void onCreate() {
        super.onCreate();
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = null;
        serviceHandler = new Handler();
        mNotificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Holds a single listener; a second registration replaces the first.
     */
    public void registerServiceListener(ArcServiceListener serviceListener) {
        mServiceListener = serviceListener;
    }

    public void unregisterServiceListener() {
        mServiceListener = null;
    }

    /**
     * The stored counter alternates: 0 becomes 1, and 1 or any higher value becomes 0. The new
     * value is written synchronously with commit.
     */
    public void archiveFinishCallback() {
        int tasksCompleted = PreferenceManager.getDefaultSharedPreferences(this).getInt("total_task_completed", 0);
        if (tasksCompleted < 1)
            tasksCompleted++;
        else
            tasksCompleted = 0;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("total_task_completed", tasksCompleted).commit();
    }


    /**
     * Lets a client in the same process call the service's methods directly.
     */
    public class ArcBinder extends Binder {
        public ArcService getService() {
            return ArcService.this;
        }
    }

}
