/*
 * A screen of five toggles that mirrors the alert flags held as static fields on MainActivity. On
 * creation the flags are loaded through MainActivity.loadSettings and shown on the toggles. On
 * pause the toggle states are copied back and stored through MainActivity.saveSettings.
 */
package com.syvonia.onedayweather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ToggleButton;

public class Settings extends AppCompatActivity {


    ToggleButton rainToggle, windToggle, iceToggle, snowToggle, sunToggle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        assignToggles();

        // Runs before the toggles are set so they show the stored values.
        MainActivity.loadSettings();

        // Load in settings
        rainToggle.setChecked(MainActivity.rainAlert);
        windToggle.setChecked(MainActivity.windAlert);
        iceToggle.setChecked(MainActivity.iceAlert);
        snowToggle.setChecked(MainActivity.snowAlert);
        sunToggle.setChecked(MainActivity.sunAlert);
    }

    private void assignToggles() {
        rainToggle = findViewById(R.id.rainToggle);
        windToggle = findViewById(R.id.windToggle);
        iceToggle = findViewById(R.id.iceToggle);
        snowToggle = findViewById(R.id.snowToggle);
        sunToggle = findViewById(R.id.sunToggle);
    }

    @Override
    protected void onPause() {
        // Looks up the toggles again before reading their states.
        assignToggles();

        MainActivity.rainAlert = rainToggle.isChecked();
        MainActivity.windAlert = windToggle.isChecked();
        MainActivity.iceAlert = iceToggle.isChecked();
        MainActivity.snowAlert = snowToggle.isChecked();
        MainActivity.sunAlert = sunToggle.isChecked();

        // Runs every time the screen is paused, so changes are stored without an explicit save
        // action.
        MainActivity.saveSettings();

        super.onPause();
    }
}
