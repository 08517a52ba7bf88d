/*
 * Checks that Settings shows the stored alert choices and stores them when it is left. snowAlert
 * is stored off before MainActivity loads, and Settings is built from the intent that the settings
 * button started. After rain is clicked off and Settings is paused, rain and snow must both read
 * false, while the untouched wind alert stays true.
 */
package com.syvonia.onedayweather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsShowTheStoredChoicesAndStoreASwitchedOffAlertWhenLeft() {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("onedayweather", Context.MODE_PRIVATE);
        // This must be stored before MainActivity's onCreate calls loadSettings, or the toggle
        // would show the default.
        preferences.edit().putBoolean("snowAlert", false).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsButton).performClick();
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup();

        ToggleButton snowToggle = settings.get().findViewById(R.id.snowToggle);
        ToggleButton rainToggle = settings.get().findViewById(R.id.rainToggle);
        assertFalse(snowToggle.isChecked());
        assertTrue(rainToggle.isChecked());

        rainToggle.performClick();
        // Pausing is what triggers the save. Each read below uses the opposite of its expected
        // value as the default, so a key that was never written fails.
        settings.pause();
        assertFalse(preferences.getBoolean("rainAlert", true));
        assertFalse(preferences.getBoolean("snowAlert", true));
        assertTrue(preferences.getBoolean("windAlert", false));
    }
}
