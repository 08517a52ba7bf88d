/*
 * Runs on each broadcast to get a forecast for the device's last known position, reduce it to an
 * overnight segment and a tomorrow-morning segment, and post one warning notification if any
 * enabled alert fires. Control goes from onReceive to the location client's connect, then
 * onConnected and getLastLocation, then GetWeather. GetWeather's background step fills the static
 * weatherList, and its main-thread step calls processWeather, which fills finalWeather and calls
 * checkNotifications. The get*Message methods read the two entries of finalWeather and the alert
 * flags in shared preferences. The broadcast is held open with goAsync and ends either on a failed
 * connection or after the fetch and processing finish.
 */
package com.syvonia.onedayweather;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver implements  GoogleApiClient.ConnectionCallbacks,  GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "NotificationReceiver";
    /**
     * Built in getLastLocation and read by GetWeather on its worker thread; like the other static
     * fields it is shared by every instance of this receiver.
     */
    private static String weatherUrl;
    public static SharedPreferences.Editor ed;
    public static String mLatitudeText, mLongitudeText, userLocation;
    public static Context thisContext;
    public static Location mLastLocation;
    public static SharedPreferences sharedPreferences;
    /**
     * weatherList holds parsed 3-hour periods in API order. finalWeather holds the overnight
     * segment at index 0 and the morning segment at index 1, which every get*Message method reads
     * by index.
     */
    public static ArrayList<WeatherBlock> weatherList, finalWeather;

    GoogleApiClient mGoogleApiClient;
    /**
     * Handle from goAsync; calling finish on it ends the broadcast, and that happens either in
     * onConnectionFailed or in GetWeather.onPostExecute.
     */
    PendingResult pendingResult;


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
        // Stored statically so the toast, preference and notification code, which run later from
        // callbacks, can reach a context.
        thisContext = context;


        // Get preferences
        sharedPreferences = context.getSharedPreferences("onedayweather", Context.MODE_PRIVATE);


        // The client is built only if this instance has none, and it registers this receiver for
        // both connection callbacks.
        if (mGoogleApiClient == null) {
            Log.i(TAG, "Building mGoogleApiClient");
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        // Fresh lists for this run: GetWeather clears and fills weatherList, and processWeather
        // fills finalWeather.
        weatherList = new ArrayList<WeatherBlock>();
        finalWeather = new ArrayList<WeatherBlock>();
        // Keeps the broadcast, and so the process, alive until the fetch is done.
        pendingResult = goAsync();
        // Asynchronous: the result arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "onConnected");
        getLastLocation();
    }

    @SuppressLint("MissingPermission")
    public void getLastLocation() {
        Log.i(TAG, "getLastLocation");
        // Returns null when no position is available, which sends control to the fallback branch
        // below.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            // Do things with location.
            Log.i(TAG, "Using location of device");
            mLatitudeText = String.valueOf(mLastLocation.getLatitude());
            mLongitudeText = String.valueOf(mLastLocation.getLongitude());
            // Forms the query part of the URL; for example, latitude 48.85 and longitude 2.35 give
            // "lat=48.85&lon=2.35".
            userLocation = "lat="+mLatitudeText+"&lon="+mLongitudeText;
        } else {
            Log.i(TAG, "Null location");
            // Fixed fallback coordinates, which the toast below reports as Central London.
            userLocation = "lat=51.5186853&lon=-0.1303376";
            Toast.makeText(thisContext, "One Day Weather. Location Not Found. Using Central London.", Toast.LENGTH_LONG).show();
        }
        // The base URL comes from the "weatherUrl" preference, falling back to the OpenWeatherMap
        // forecast endpoint, and the location query and APPID parameter are appended to it.
        weatherUrl = sharedPreferences.getString("weatherUrl", "http://api.openweathermap.org/data/2.5/forecast?")+ userLocation +"&APPID=YOUR_OPENWEATHERMAP_API_KEY";
        Log.i("(onCon) Getting Weather", userLocation);

        // Network access and parsing run off the main thread; the result reaches processWeather
        // through onPostExecute.
        new GetWeather().execute();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Ends the broadcast without fetching weather, so no notification is posted.
        pendingResult.finish();
    }

    /**
     * Turns the parsed periods into two segments and then runs the notification check; when too
     * little data came back, it only clears finalWeather.
     */
    private void processWeather() {

        finalWeather.clear();

        // Drops periods until the first "00:00" one so that index 0 is midnight; for example,
        // periods 18:00, 21:00, 00:00 lose the first two. With no midnight period the list empties
        // and the size check returns.
        while(!weatherList.isEmpty() && !weatherList.get(0).time.equals("00:00")) {
            weatherList.remove(0);
        }
        // Not enough forecast data to build both segments
        if (weatherList.size() < 6) return;

        // The running extremes start at 0 and 99 and are replaced by any larger max or smaller low
        // that is seen.
        int thisMaxTemp = 0, thisLowTemp = 99;
        String thisDesc;
        Double thisRain = 0.0, thisWind = 0.0, thisSnow = 0.0;
        int thisClouds = 0;

        // Combine the first 3 time blocks from midnight (00:00 - 06:00) into the overnight segment
        for (int i = 0; i < 3; i++) {
            // Temperatures, wind and cloud cover keep their extremes, while rain and snow are
            // summed; for example, rain of 0.5, 0.0 and 1.2 gives 1.7.
            if (weatherList.get(i).maxTemp > thisMaxTemp) thisMaxTemp = weatherList.get(i).maxTemp;
            if (weatherList.get(i).lowTemp < thisLowTemp) thisLowTemp = weatherList.get(i).lowTemp;
            thisRain += weatherList.get(i).rain;
            thisSnow += weatherList.get(i).snow;
            if (weatherList.get(i).wind > thisWind) thisWind = weatherList.get(i).wind;
            if (weatherList.get(i).clouds > thisClouds) thisClouds = weatherList.get(i).clouds;
        }
        // The description of the segment's last period stands for the whole segment.
        thisDesc = weatherList.get(2).desc;
        WeatherBlock thisSegment = new WeatherBlock(thisDesc, "Overnight Tonight", thisRain, thisWind, thisSnow, thisClouds, thisMaxTemp, thisLowTemp);
        finalWeather.add(thisSegment);


        // Reset so the morning segment does not carry over the overnight values.
        thisMaxTemp = 0;
        thisLowTemp = 99;
        thisRain = 0.0;
        thisClouds = 0;
        thisWind = 0.0;
        thisSnow = 0.0;

        // Combine the following 3 time blocks (09:00 - 15:00) into the tomorrow morning segment
        for (int i = 3; i < 6; i++) {
            if (weatherList.get(i).maxTemp > thisMaxTemp) thisMaxTemp = weatherList.get(i).maxTemp;
            if (weatherList.get(i).lowTemp < thisLowTemp) thisLowTemp = weatherList.get(i).lowTemp;
            thisRain += weatherList.get(i).rain;
            thisSnow += weatherList.get(i).snow;
            if (weatherList.get(i).wind > thisWind) thisWind = weatherList.get(i).wind;
            if (weatherList.get(i).clouds > thisClouds) thisClouds = weatherList.get(i).clouds;
        }
        // As for the overnight segment, the last period's description (index 5) is used.
        thisDesc = weatherList.get(5).desc;
        WeatherBlock nextSegment = new WeatherBlock(thisDesc, "Tomorrow Morning", thisRain, thisWind, thisSnow, thisClouds, thisMaxTemp, thisLowTemp);
        finalWeather.add(nextSegment);
        // Reached only after both segments have been added, which the get*Message methods depend
        // on.
        checkNotifications();
    }

    /**
     * Joins the enabled category messages into one text, each followed by a space, and posts it
     * only when at least one message is non-empty.
     */
    private void checkNotifications() {
        Log.i(TAG, "checkNotifications");

        String warningText = "";
        int notiColour = Color.BLUE;
        // Each non-empty message below overwrites the icon, so the last category that fires wins,
        // in the order wind, temperature, rain, clouds, snow. For example, rain plus snow shows
        // the snow icon.
        int icon = R.drawable.ic_launcher_foreground;

        String windMsg = getWindMessage();
        warningText = warningText+windMsg;
        if (!windMsg.equals("")) {
            warningText = warningText + " ";
            icon = R.drawable.ic_wind;
        }

        String tempMsg = getTempMessage();
        warningText = warningText+tempMsg;
        if (!tempMsg.equals("")) {
            warningText = warningText + " ";
            icon = R.drawable.ic_freezing;
        }

        String rainMsg = getRainMessage();
        warningText = warningText+rainMsg;
        if (!rainMsg.equals("")) {
            warningText = warningText + " ";
            icon = R.drawable.ic_rain;
        }

        String cloudsMsg = getCloudsMessage();
        warningText = warningText+cloudsMsg;
        if (!cloudsMsg.equals("")) {
            warningText = warningText + " ";
            icon = R.drawable.ic_sun;
        }

        String snowMsg = getSnowMessage();
        warningText = warningText+snowMsg;
        if (!snowMsg.equals("")) {
            warningText = warningText + " ";
            icon = R.drawable.ic_snow;
        }

        if (!warningText.equals("")) {

            // A fixed ID, so a newer warning replaces any that is still showing.
            int notificationID = 100;
            NotificationManager notificationManager = (NotificationManager) thisContext.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent resultIntent = new Intent(thisContext, MainActivity.class);
            // Brings an existing MainActivity to the top instead of stacking another copy.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


            // FLAG_UPDATE_CURRENT reuses the PendingIntent for this request code and updates it
            // with the latest intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(thisContext, notificationID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);



        // Build notification
        Notification.Builder notification;

        // Android O and later need a channel, and it is registered before notify on every run.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create Channel
            String CHANNEL_ID = "my_channel_01";
            CharSequence name = "Channel Name";
            String description = "Channel Desc";
            // IMPORTANCE_LOW shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);

            mChannel.enableVibration(true);
            // Values alternate off and on durations in milliseconds, starting with the delay
            // before the first vibration.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            notificationManager.createNotificationChannel(mChannel);
            notificationManager.notify(notificationID, new Notification.Builder(thisContext, CHANNEL_ID)
                            .setContentIntent(pendingIntent)
                            .setColorized(true)
                            .setColor(notiColour)
                            .setContentTitle("Weather Warnings!")
                            .setContentText(warningText)
                            .setSmallIcon(icon)
                            .setStyle(new Notification.BigTextStyle().bigText(warningText))
                            .setChannelId(CHANNEL_ID)
                            .setAutoCancel(true)
                            .build()
            );
        } else {
            // Older versions build without a channel and without the colour settings.
            notification = new Notification.Builder(thisContext)
                    .setContentIntent(pendingIntent)
                    .setContentTitle("Weather Warnings!")
                    .setContentText(warningText)
                    .setSmallIcon(icon)
                    .setStyle(new Notification.BigTextStyle().bigText(warningText))
                    .setAutoCancel(true);
            notificationManager.notify(notificationID, notification.build());
        }
    }}

    /**
     * Returns "" when the "rainAlert" preference is off (it defaults to on) or no rain is
     * expected. Otherwise it returns one sentence for whichever segments have rain, with bands of
     * below 2.5, 2.5 up to below 7.6, and 7.6 or more.
     */
    public String getRainMessage() {
        String returnString = "";
        String rainOvnText = "", rainMngText = "";

        if (sharedPreferences.getBoolean("rainAlert", true)) {
            Double overnightRain = finalWeather.get(0).rain, morningRain = finalWeather.get(1).rain;

            if (overnightRain > 0 && overnightRain < 2.5)
                rainOvnText = "Light rain overnight";
            else if (overnightRain >= 2.5 && overnightRain < 7.6)
                rainOvnText = "Rain overnight";
            else if (overnightRain >= 7.6)
                rainOvnText = "Heavy rain overnight";

            if (morningRain > 0 && morningRain < 2.5)
                rainMngText = "light rain in the morning.";
            else if (morningRain >= 2.5 && morningRain < 7.6)
                rainMngText = "rain in the morning.";
            else if (morningRain >= 7.6)
                rainMngText = "heavy rain in the morning.";

            // For example, overnight 0 and morning 3.0 give "Rain in the morning.", while
            // overnight 1.0 and morning 8.0 give "Light rain overnight and heavy rain in the
            // morning.".
            if (rainOvnText.equals("") && !rainMngText.equals(""))
                returnString = rainMngText.substring(0,1).toUpperCase()+rainMngText.substring(1);
            else if (!rainOvnText.equals("") && rainMngText.equals(""))
                returnString = rainOvnText + ".";
            else if (!rainOvnText.equals("") && !rainMngText.equals(""))
                returnString = rainOvnText + " and " + rainMngText;
        }
        return returnString;
    }

    /**
     * Uses each segment's lowest temperature. Above 1 and below 5 means possible freezing, and 1
     * or less means freezing; for example, lows of 3 and 0 give "Possible freezing overnight and
     * freezing in the morning.".
     */
    public String getTempMessage() {
        String returnString = "";
        String tempOvnText = "", tempMngText = "";

        if (sharedPreferences.getBoolean("iceAlert", true)) {
            int overnightTemp = finalWeather.get(0).lowTemp, morningTemp = finalWeather.get(1).lowTemp;

            if (overnightTemp > 1 && overnightTemp < 5)
                tempOvnText = "Possible freezing overnight";
            else if (overnightTemp <= 1)
                tempOvnText = "Freezing overnight";

            if (morningTemp > 1 && morningTemp < 5)
                tempMngText = "possible freezing in the morning.";
            else if (morningTemp <= 1)
                tempMngText = "freezing in the morning.";

            if (tempOvnText.equals("") && !tempMngText.equals(""))
                returnString = tempMngText.substring(0, 1).toUpperCase() + tempMngText.substring(1);
            else if (!tempOvnText.equals("") && tempMngText.equals(""))
                returnString = tempOvnText + ".";
            else if (!tempOvnText.equals("") && !tempMngText.equals(""))
                returnString = tempOvnText + " and " + tempMngText;
        }
        return returnString;
    }

    /**
     * Uses each segment's strongest wind: 20 up to below 40 is windy and 40 or more is very windy.
     * For example, overnight 10 and morning 25 give "Windy in the morning.".
     */
    public String getWindMessage() {
        String returnString = "";
        String windOvnText = "", windMngText = "";

        if (sharedPreferences.getBoolean("windAlert", true)) {
            Double overnightWind = finalWeather.get(0).wind, morningWind = finalWeather.get(1).wind;

            if (overnightWind >= 20 && overnightWind < 40)
                windOvnText = "Windy overnight";
            else if (overnightWind >= 40)
                windOvnText = "Very windy overnight";

            if (morningWind >= 20 && morningWind < 40)
                windMngText = "windy in the morning.";
            else if (morningWind >= 40)
                windMngText = "very windy in the morning.";

            if (windOvnText.equals("") && !windMngText.equals(""))
                returnString = windMngText.substring(0, 1).toUpperCase() + windMngText.substring(1);
            else if (!windOvnText.equals("") && windMngText.equals(""))
                returnString = windOvnText + ".";
            else if (!windOvnText.equals("") && !windMngText.equals(""))
                returnString = windOvnText + " and " + windMngText;
        }
        return returnString;
    }

    /**
     * Looks only at the morning segment's highest cloud cover: 8 gives the sunny message, but 10
     * does not.
     */
    public String getCloudsMessage() {
        String returnString = "";

        if (sharedPreferences.getBoolean("sunAlert", true)) {

            int morningClouds = finalWeather.get(1).clouds;
            Log.i("MorningClouds: ",""+morningClouds);

            if (morningClouds < 10)
                returnString = "Sunny in the morning.";
        }

        return returnString;
    }

    /**
     * Uses each segment's summed snow, with bands of below 5, 5 up to below 20, and 20 or more,
     * and combines the texts the same way as the rain message.
     */
    public String getSnowMessage() {
        String returnString = "";
        String snowOvnText = "", snowMngText = "";

        if (sharedPreferences.getBoolean("snowAlert", true)) {
            Double overnightSnow = finalWeather.get(0).snow, morningSnow = finalWeather.get(1).snow;

            if (overnightSnow > 0 && overnightSnow < 5)
                snowOvnText = "Light snow overnight";
            else if (overnightSnow >= 5 && overnightSnow < 20)
                snowOvnText = "Snow overnight";
            else if (overnightSnow >= 20)
                snowOvnText = "Heavy snow overnight";

            if (morningSnow > 0 && morningSnow < 5)
                snowMngText = "light snow in the morning.";
            else if (morningSnow >= 5 && morningSnow < 20)
                snowMngText = "snow in the morning.";
            else if (morningSnow >= 20)
                snowMngText = "heavy snow in the morning.";

            if (snowOvnText.equals("") && !snowMngText.equals(""))
                returnString = snowMngText.substring(0, 1).toUpperCase() + snowMngText.substring(1);
            else if (!snowOvnText.equals("") && snowMngText.equals(""))
                returnString = snowOvnText + ".";
            else if (!snowOvnText.equals("") && !snowMngText.equals(""))
                returnString = snowOvnText + " and " + snowMngText;
        }
        return returnString;
    }


    /**
     * Downloads and parses the forecast on a worker thread, then hands over to the main thread.
     */
    private class GetWeather extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i(TAG, "(Pre) Getting Weather");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Cleared so that only this response's periods are processed.
            weatherList.clear();
            Log.i(TAG, userLocation);
            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(weatherUrl);

            Log.e(TAG, "Response from url: " + jsonStr);

            // A null response skips parsing and leaves weatherList empty, so processWeather
            // returns without posting a notification.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // Getting JSON Array node
                    JSONArray daysWeather = jsonObj.getJSONArray("list");
                    Log.i(TAG, "Days Weather : " + daysWeather.length());

                    // Counts "15:00" periods: entries are kept up to and including the second one,
                    // and later entries are skipped. For example, a list starting at 18:00 keeps
                    // 16 periods.
                    int count = 0;

                    // looping through All daysWeather
                    for (int i = 0; i < daysWeather.length(); i++) {
                        if (count < 2) {
                            JSONObject thisWeather = daysWeather.getJSONObject(i);

                            // Get the time for this 3 hour period
                            String time = thisWeather.getString("dt_txt");
                            // Characters 11 to 15 are the HH:mm part of a "yyyy-MM-dd HH:mm:ss"
                            // stamp.
                            time = time.substring(11, 16);
                            if (time.equals("15:00"))
                                count++;

// Get the amount of rainfall
                            String rainfall = "0.0";
                            // A period without a "rain" object or a "3h" key keeps rainfall at
                            // "0.0"; the exception is only printed.
                            try {
                                JSONObject rainJSON = thisWeather.getJSONObject("rain");
                                rainfall = rainJSON.getString("3h");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Double rain = Double.parseDouble(rainfall);

// Get the amount of wind
                            JSONObject windJSON = thisWeather.getJSONObject("wind");
                            String windspeed = windJSON.getString("speed");
                            Double wind = Double.parseDouble(windspeed);

// Get the amount of cloud cover
                            JSONObject cloudsJSON = thisWeather.getJSONObject("clouds");
                            String cloudcover = cloudsJSON.getString("all");
                            int clouds = Integer.parseInt(cloudcover);


// Get the amount of snowfall
                            Double snow = 0.0;
                            // Snow that is missing or not numeric stays at 0.0.
                            try {
                                JSONObject snowJSON = thisWeather.getJSONObject("snow");
                                String snowfall = snowJSON.getString("3h");
                                snow = Double.parseDouble(snowfall);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

// Get temperature
                            JSONObject mainJSON = thisWeather.getJSONObject("main");
                            // Converts Kelvin to whole degrees Celsius; for example, 275.6 becomes
                            // 2.45, which rounds to 2.
                            int temp_min = Math.round(Float.parseFloat(mainJSON.getString("temp_min")) - 273.15f);
                            int temp_max = Math.round(Float.parseFloat(mainJSON.getString("temp_max")) - 273.15f);

// Get description
                            JSONArray weatherJSON = thisWeather.getJSONArray("weather");
                            // Only the first entry of the "weather" array supplies the
                            // description.
                            JSONObject descJson = weatherJSON.getJSONObject(0);
                            String desc = descJson.getString("description");

                            WeatherBlock thisBlock = new WeatherBlock(desc, time, rain, wind, snow, clouds, temp_max, temp_min);

                            weatherList.add(thisBlock);
                        }
                    }

                } catch (final JSONException e) {
                    // A missing required field ends the loop here, and the periods parsed so far
                    // are kept.
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread once parsing has finished, so it sees the complete list.
            // Then the location client is released and the broadcast ends, whatever was posted.
            processWeather();
            mGoogleApiClient.disconnect();
            pendingResult.finish();
        }
    }
}
