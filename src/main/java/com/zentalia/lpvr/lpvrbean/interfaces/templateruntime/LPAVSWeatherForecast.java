/*
 * One forecast entry under LPAVSMessage, holding a date, a day, high and low temperatures as
 * strings and an LPAVSImage; LPAVSWeatherTemplate holds a list of these.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class LPAVSWeatherForecast extends LPAVSMessage {
    private String date;
    private String day;
    /**
     * Temperatures are kept as text, not numbers, so no parsing, unit conversion or
     * high-versus-low check happens here.
     */
    private String highTemperature;
    private String lowTemperature;
    private LPAVSImage image;

    /**
     * Arguments are stored in declaration order; since four are strings, swapping date and day or
     * high and low still compiles.
     */
    public LPAVSWeatherForecast(String date, String day, String highTemperature, String lowTemperature, LPAVSImage image) {
        this.date = date;
        this.day = day;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.image = image;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setHighTemperature(String highTemperature) {
        this.highTemperature = highTemperature;
    }

    public void setLowTemperature(String lowTemperature) {
        this.lowTemperature = lowTemperature;
    }

    public void setImage(LPAVSImage image) {
        this.image = image;
    }

    public String getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public LPAVSImage getImage() {
        return image;
    }
}
