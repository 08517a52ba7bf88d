/*
 * End-to-end Robolectric tests of the daily warning. Each test writes forecast lines, starts
 * WeatherServer on a free local port and points the "weatherUrl" preference at it. It then sends
 * the NotificationReceiver broadcast and lets PhoneLauncher run the looper and the AsyncTask queue
 * before reading notification 100 and the latest toast. messages skips the network: it sets
 * NotificationReceiver's static sharedPreferences and finalWeather directly, so each get*Message
 * method reads two hand-built WeatherBlocks, the first as overnight and the second as morning.
 */
package com.syvonia.onedayweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import weather.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the same file name MainActivity opens, so edits here reach the app's code.
     */
    private final SharedPreferences preferences = app.getSharedPreferences("onedayweather", Context.MODE_PRIVATE);
    /**
     * Set by serve; stopServer frees its port after each test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void dailyAlarmPostsTheWarningsForTheDeviceLocation() throws Exception {
        serve(Paths.get("stubs/weather-server/forecast.csv"));
        // This becomes the GPS last-known location, which LocationServices.getLastLocation returns
        // as the newest one.
        PhoneLauncher.setLocation(55.9533, -3.1883);
        Robolectric.buildActivity(MainActivity.class).setup();
        // fireAlarm sends the PendingIntent that onCreate scheduled, so this also checks that the
        // alarm reaches the receiver.
        PhoneLauncher.fireAlarm();

        Notification notification = PhoneLauncher.postedNotification();
        assertEquals("Weather Warnings!", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Windy overnight and windy in the morning. Freezing overnight and freezing in the morning. "
                + "Light snow overnight and snow in the morning. ", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        // Snow is the last message in the text, and its icon is expected.
        assertEquals(R.drawable.ic_snow, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // No toast is expected, because a location was found.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The broadcast was kept open past onReceive and ended once the fetch was done.
        BroadcastReceiver receiver = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().get(0).broadcastReceiver;
        // wentAsync is true only if onReceive called goAsync. A done future on the pending result
        // shows finish was called.
        assertTrue(shadowOf(receiver).wentAsync());
        assertTrue(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone());
    }

    @Test
    public void noLocationFallsBackToCentralLondonWithAToast() throws Exception {
        // No location is set here, so the receiver is expected to fall back, show the toast, and
        // read the forecast for the place nearest the fallback.
        serve(Paths.get("stubs/weather-server/forecast.csv"));
        receive();
        assertEquals("One Day Weather. Location Not Found. Using Central London.", ShadowToast.getTextOfLatestToast());
        assertEquals("Rain overnight and light rain in the morning. ", text());
    }

    @Test
    public void blocksBeforeMidnightAndAfterTheSecondThreeOclockAreLeftOutAndTooFewPostNothing() throws Exception {
        // Heavy rain before the first 00:00 and heavy snow after the second 15:00 must not count.
        serve(block("2026-12-16 06:00:00", 10, 5, 50, 10, 0), block("2026-12-16 15:00:00", 10, 5, 50, 10, 0),
                block("2026-12-16 21:00:00", 10, 5, 50, 10, 0), block("2026-12-17 00:00:00", 10, 5, 50, 0, 0),
                block("2026-12-17 03:00:00", 10, 5, 50, 0, 0), block("2026-12-17 06:00:00", 10, 5, 50, 0, 0),
                block("2026-12-17 09:00:00", 10, 25, 50, 0, 0), block("2026-12-17 12:00:00", 10, 5, 50, 0, 0),
                block("2026-12-17 15:00:00", 10, 5, 50, 0, 0), block("2026-12-17 18:00:00", 10, 5, 50, 0, 30));
        // Ten blocks are served. The three before the first 00:00 carry rain 10, and the 18:00
        // block carries snow 30; all four are expected to be dropped. That leaves the six from
        // 00:00 to 15:00, where only the 09:00 wind of 25 reaches a band.
        receive();
        assertEquals("Windy in the morning. ", text());
        // weatherList is static, so it still holds the blocks kept by this receive. The asserts
        // check that it starts at 00:00 and ends at 15:00.
        assertEquals(6, NotificationReceiver.weatherList.size());
        assertEquals("00:00", NotificationReceiver.weatherList.get(0).time);
        assertEquals("15:00", NotificationReceiver.weatherList.get(5).time);

        // Cancelling notification 100 means the later null check cannot be satisfied or defeated
        // by the first round's notification.
        server.stop(0);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Only five blocks, 00:00 to 12:00, all windy. Too few blocks must post nothing, even
        // though the wind would warn.
        serve(block("2026-12-17 00:00:00", 10, 25, 50, 0, 0), block("2026-12-17 03:00:00", 10, 25, 50, 0, 0),
                block("2026-12-17 06:00:00", 10, 25, 50, 0, 0), block("2026-12-17 09:00:00", 10, 25, 50, 0, 0),
                block("2026-12-17 12:00:00", 10, 25, 50, 0, 0));
        receive();
        assertNull(PhoneLauncher.postedNotification());
    }

    @Test
    public void theLastMessageSetsTheIconAndAnAlertSwitchedOffGivesNoMessage() throws Exception {
        // Rain 3 at 00:00 falls in the rain band for overnight, and snow 6 at 09:00 falls in the
        // snow band for the morning. Every other block has wind 5 and 10 °C, below any band.
        serve(block("2026-12-17 00:00:00", 10, 5, 50, 3, 0), block("2026-12-17 03:00:00", 10, 5, 50, 0, 0),
                block("2026-12-17 06:00:00", 10, 5, 50, 0, 0), block("2026-12-17 09:00:00", 10, 5, 50, 0, 6),
                block("2026-12-17 12:00:00", 10, 5, 50, 0, 0), block("2026-12-17 15:00:00", 10, 5, 50, 0, 0));
        receive();
        assertEquals("Rain overnight. Snow in the morning. ", text());
        assertEquals(R.drawable.ic_snow, PhoneLauncher.postedNotification().getSmallIcon().getResId());

        // The receiver reads this key from the same preferences, so snow is left out of the next
        // receive.
        preferences.edit().putBoolean("snowAlert", false).apply();
        receive();
        assertEquals("Rain overnight. ", text());
        // With snow gone, rain is the last message, so its icon is expected.
        assertEquals(R.drawable.ic_rain, PhoneLauncher.postedNotification().getSmallIcon().getResId());
    }

    @Test
    public void failedRequestPostsNothing() throws Exception {
        serve(Paths.get("stubs/weather-server/forecast.csv"));
        // The server has no handler for this path and answers 404, so the fetch fails and nothing
        // may be posted.
        preferences.edit().putString("weatherUrl", "http://localhost:" + server.getAddress().getPort() + "/data/2.5/missing?").apply();
        receive();
        assertNull(PhoneLauncher.postedNotification());
    }

    @Test
    public void messagesFollowTheirBandsAndJoinOvernightWithMorning() {
        // Order: wind, temperature, rain, clouds, snow.
        assertArrayEquals(new String[]{"", "", "", "", ""},
                messages(segment(0, 19.9, 0, 0, 5), segment(0, 0, 0, 10, 5)));
        // Bands are read from these cases. Wind is none below 20, windy from 20 and very windy
        // from 40. Rain is light below 2.5, plain from 2.5 and heavy from 7.6. Snow is light below
        // 5, plain from 5 and heavy from 20. A low of 1 is freezing, 2 to 4 is possible freezing
        // and 5 is none. Clouds below 10 give sunny only in the morning.
        assertArrayEquals(new String[]{"Very windy overnight.", "Freezing overnight.", "Light rain overnight.", "", "Heavy snow overnight."},
                messages(segment(2.49, 40, 20, 100, 1), segment(0, 19.9, 0, 10, 5)));
        assertArrayEquals(new String[]{"Windy in the morning.", "Possible freezing in the morning.", "Heavy rain in the morning.",
                        "Sunny in the morning.", "Light snow in the morning."},
                messages(segment(0, 0, 0, 100, 5), segment(7.6, 20, 4.9, 9, 4)));
        // When both parts warn, one sentence joins them with "and", and the morning word is
        // lowercased.
        assertArrayEquals(new String[]{"Windy overnight and very windy in the morning.", "Possible freezing overnight and freezing in the morning.",
                        "Rain overnight and rain in the morning.", "", "Snow overnight and snow in the morning."},
                messages(segment(2.5, 20, 5, 0, 2), segment(7.59, 40, 19.9, 50, 1)));
    }

    /**
     * Writes one block per line to a temporary file that is deleted when the JVM exits.
     */
    private void serve(String... blocks) throws Exception {
        File data = File.createTempFile("forecast", ".csv");
        data.deleteOnExit();
        serve(Files.write(data.toPath(), Arrays.asList(blocks)));
    }

    private void serve(Path data) throws Exception {
        // Port 0 lets the OS pick a free port, and the real port is read back from the server
        // address.
        server = WeatherServer.start(data, 0);
        preferences.edit().putString("weatherUrl", "http://localhost:" + server.getAddress().getPort() + "/data/2.5/forecast?").apply();
        // Grants fine location, as the app would hold after MainActivity's request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** One 3-hour block at the fallback location, temperatures in °C. */
    private static String block(String time, double temperature, double wind, int clouds, double rain, double snow) {
        // Turns °C into the Kelvin the data file expects; for example, 10 gives temp_min 283.15
        // and temp_max 284.15. Rain or snow of 0 is left empty, so WeatherServer omits that
        // object. "Here" is the only place in the file, so it is always the nearest.
        return "Here,51.5186853,-0.1303376," + time + "," + (temperature + 273.15) + "," + (temperature + 274.15) + ","
                + wind + "," + clouds + "," + (rain > 0 ? rain : "") + "," + (snow > 0 ? snow : "") + ",clear sky";
    }

    private void receive() throws Exception {
        // sendBroadcast only queues the broadcast; runTasks delivers it and waits for the
        // background fetch and the posting on the main looper.
        app.sendBroadcast(new Intent(app, NotificationReceiver.class));
        PhoneLauncher.runTasks();
    }

    private static CharSequence text() {
        return PhoneLauncher.postedNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private String[] messages(WeatherBlock overnight, WeatherBlock morning) {
        NotificationReceiver.sharedPreferences = preferences;
        // Index 0 is read as overnight and index 1 as morning, matching the parameter names.
        NotificationReceiver.finalWeather = new ArrayList<>(Arrays.asList(overnight, morning));
        NotificationReceiver receiver = new NotificationReceiver();
        return new String[]{receiver.getWindMessage(), receiver.getTempMessage(), receiver.getRainMessage(),
                receiver.getCloudsMessage(), receiver.getSnowMessage()};
    }

    private static WeatherBlock segment(double rain, double wind, double snow, int clouds, int lowTemp) {
        // Unlike block, the arguments are ordered rain, wind, snow, clouds, lowTemp, and lowTemp
        // fills both of the last two constructor arguments.
        return new WeatherBlock("", "", rain, wind, snow, clouds, lowTemp, lowTemp);
    }
}
