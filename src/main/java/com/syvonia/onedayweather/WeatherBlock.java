/*
 * A plain holder for one forecast period's weather, or for a segment combined from several
 * periods.
 */
package com.syvonia.onedayweather;

public class WeatherBlock {


    String desc;
    int clouds;
    /**
     * Holds "HH:mm" for a parsed period, or a label such as "Tomorrow Morning" for a combined
     * segment.
     */
    String time;
    Double rain;
    Double wind;
    Double snow;
    int maxTemp, lowTemp;



    public WeatherBlock(String desc, String time, Double rain, Double wind, Double snow, int clouds, int maxTemp, int lowTemp) {
        this.desc = desc;
        this.time = time;
        this.rain = rain;
        this.snow = snow;
        this.clouds = clouds;
        this.wind = wind;
        this.maxTemp = maxTemp;
        this.lowTemp = lowTemp;
    }


}
