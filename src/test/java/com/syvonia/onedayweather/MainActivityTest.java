/*
 * Robolectric checks of MainActivity's startup. The launcher intent must resolve to MainActivity,
 * and setup must leave one daily alarm at 06:00, in the future, that broadcasts to
 * NotificationReceiver. Fine location is requested only when it is not granted, and the settings
 * button must start Settings.
 */
package com.syvonia.onedayweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensMainScreenThatSchedulesTheDailyFetchAsksForLocationAndOpensSettings() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup drives create, start and resume, so the alarm and the permission request from
        // onCreate exist before the next checks run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // The shadow returns the alarm that onCreate registered, with its interval, trigger time
        // and PendingIntent.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(6, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, trigger.get(Calendar.MINUTE));
        // This holds at any hour, because onCreate moves a 06:00 that has already passed to the
        // next day.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isBroadcastIntent());
        assertEquals(NotificationReceiver.class.getName(), operation.getSavedIntent().getComponent().getClassName());

        // The permission is not granted in this application, so onCreate must have requested
        // exactly fine location.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.findViewById(R.id.settingsButton).performClick();
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantedLocationIsNotAskedAgain() {
        // The grant is made before setup, so onCreate's permission check passes and no request is
        // recorded.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
