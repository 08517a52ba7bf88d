/*
 * Loads the five alert flags from the "onedayweather" preferences into static fields, asks for
 * fine location when it is not granted, and registers a daily RTC_WAKEUP alarm at 06:00 that
 * broadcasts to NotificationReceiver. loadSettings and saveSettings depend on sharedPreferences,
 * which is set only in onCreate, so they need this activity to have been created first.
 */
package com.syvonia.onedayweather;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.Calendar;

/**
 * The launcher screen. It holds the alert settings, asks for the location permission that
 * NotificationReceiver uses, and schedules the daily forecast check.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static, so every instance and any other class share one copy. They match storage only after
     * loadSettings, and changes are stored only by saveSettings.
     */
    public static boolean rainAlert, windAlert, iceAlert, snowAlert, sunAlert;
    /**
     * Null until the first onCreate, so calling loadSettings or saveSettings before then throws a
     * NullPointerException.
     */
    private static SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before loadSettings, which reads this field.
        sharedPreferences = getSharedPreferences("onedayweather", Context.MODE_PRIVATE);
        loadSettings();

        // The request is made only when the permission is missing; a granted permission skips it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        // Fetch the forecast every day at 06:00, starting tomorrow if 06:00 has passed.
        Calendar calendar = Calendar.getInstance();
        // For example, at 07:30 the trigger 06:00 today has passed, so the next step moves it to
        // 06:00 tomorrow; at 05:00 it stays at 06:00 today.
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() < System.currentTimeMillis())
            calendar.add(Calendar.DAY_OF_MONTH, 1);

        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every onCreate,
        // so AlarmManager replaces the earlier repeating alarm rather than adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Runs when the settings button is clicked, as MainActivityTest checks.
     */
    public void openSettings(View view) {
        startActivity(new Intent(this, Settings.class));
    }

    /**
     * Reads the alerts under the keys NotificationReceiver reads; an alert never set is on.
     */
    public static void loadSettings() {
        // Each default is true, so a fresh install has every alert on.
        rainAlert = sharedPreferences.getBoolean("rainAlert", true);
        windAlert = sharedPreferences.getBoolean("windAlert", true);
        iceAlert = sharedPreferences.getBoolean("iceAlert", true);
        snowAlert = sharedPreferences.getBoolean("snowAlert", true);
        sunAlert = sharedPreferences.getBoolean("sunAlert", true);
    }

    public static void saveSettings() {
        // apply writes to disk in the background, but the in-memory preferences return the new
        // values at once.
        sharedPreferences.edit()
                .putBoolean("rainAlert", rainAlert)
                .putBoolean("windAlert", windAlert)
                .putBoolean("iceAlert", iceAlert)
                .putBoolean("snowAlert", snowAlert)
                .putBoolean("sunAlert", sunAlert)
                .apply();
    }
}
