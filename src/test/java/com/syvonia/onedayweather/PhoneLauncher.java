package com.syvonia.onedayweather;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here, and does the phone's part of the weather warnings:
 * points the weather-URL setting at -DweatherUrl (the forecast stand-in), grants the location
 * permission that MainActivity asks for, sets the last-known location from -Dlat and -Dlon when
 * they are given, opens MainActivity from the launcher intent, fires the alarm that it scheduled
 * and prints the toast and notification that the app posted.
 * Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("onedayweather", Context.MODE_PRIVATE).edit()
                .putString("weatherUrl", System.getProperty("weatherUrl", "http://localhost:8089/data/2.5/forecast?")).apply();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        if (System.getProperty("lat") != null)
            setLocation(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher opens " + launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        fireAlarm();

        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println("Toast: " + (toast == null ? "none" : toast));
        Notification notification = postedNotification();
        if (notification == null) {
            System.out.println("No notification was posted.");
        } else {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("  text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            System.out.println("  icon: " + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        }
    }

    static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Sends the broadcast of the alarm that MainActivity scheduled and lets the app finish. */
    static void fireAlarm() throws Exception {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        runTasks();
    }

    /** Runs the main looper, waits for the AsyncTasks queued so far, then runs their results. */
    static void runTasks() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        FutureTask<Void> queuedBehind = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(queuedBehind);
        queuedBehind.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification postedNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(100);
    }
}
