/*
 * Mutable weather card under LPAVSMessage holding titles, the current conditions, a high and a low
 * temperature, and a list of LPAVSWeatherForecast entries. Each field has a plain getter and
 * setter and nothing is validated, so the template only carries values from the code that builds
 * it to the code that reads it.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class LPAVSWeatherTemplate extends LPAVSMessage {
    private String mainTitle;
    private String subTitle;
    /**
     * currentWeather and currentWeatherDesc are separate free-text strings with currentWeatherIcon
     * stored beside them; no link between the three is enforced.
     */
    private String currentWeather;
    private LPAVSImage currentWeatherIcon;
    private String currentWeatherDesc;
    /**
     * As in LPAVSWeatherForecast, temperatures are strings, and no comparison of high against low
     * happens in this class.
     */
    private String highTemperature;
    private String lowTemperature;
    /**
     * Despite its name, forecastArray is a List held by reference, so the caller's later changes
     * to it appear through getForecastArray.
     */
    private List<LPAVSWeatherForecast> forecastArray;

    /**
     * Eight arguments are stored in declaration order; several adjacent String parameters mean a
     * swapped pair compiles silently.
     */
    public LPAVSWeatherTemplate(String mainTitle, String subTitle, String currentWeather, LPAVSImage currentWeatherIcon, String currentWeatherDesc, String highTemperature, String lowTemperature, List<LPAVSWeatherForecast> forecastArray) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.currentWeather = currentWeather;
        this.currentWeatherIcon = currentWeatherIcon;
        this.currentWeatherDesc = currentWeatherDesc;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.forecastArray = forecastArray;
    }

    public void setMainTitle(String mainTitle) {
        this.mainTitle = mainTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public void setCurrentWeather(String currentWeather) {
        this.currentWeather = currentWeather;
    }

    public void setCurrentWeatherIcon(LPAVSImage currentWeatherIcon) {
        this.currentWeatherIcon = currentWeatherIcon;
    }

    public void setCurrentWeatherDesc(String currentWeatherDesc) {
        this.currentWeatherDesc = currentWeatherDesc;
    }

    public void setHighTemperature(String highTemperature) {
        this.highTemperature = highTemperature;
    }

    public void setLowTemperature(String lowTemperature) {
        this.lowTemperature = lowTemperature;
    }

    public void setForecastArray(List<LPAVSWeatherForecast> forecastArray) {
        this.forecastArray = forecastArray;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCurrentWeather() {
        return currentWeather;
    }

    public LPAVSImage getCurrentWeatherIcon() {
        return currentWeatherIcon;
    }

    public String getCurrentWeatherDesc() {
        return currentWeatherDesc;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public List<LPAVSWeatherForecast> getForecastArray() {
        return forecastArray;
    }
}
