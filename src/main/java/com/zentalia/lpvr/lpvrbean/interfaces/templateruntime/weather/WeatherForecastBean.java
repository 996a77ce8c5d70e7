/*
 * Gson target for one forecast day: date and day labels, temperatures as strings, and a list of
 * images. It has its own nested ImageBean and source class with pixel sizes. These are separate
 * from the BodyTemplate2 ImageBean, which keeps only urls.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

/**
 * One entry of payload.weatherForecast of a WeatherTemplate; its temperatures are plain strings.
 */
public class WeatherForecastBean {
    private String date;
    private String day;
    /**
     * Plain strings, unlike the payload's top-level highTemperature, which is an object with a
     * value key; the two therefore cannot share one type.
     */
    private String highTemperature;
    private String lowTemperature;
    private ImageBean image;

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

    public ImageBean getImage() {
        return image;
    }

    /**
     * Shadows the bodytemplate2 ImageBean inside this class, so references to ImageBean here mean
     * this nested type.
     */
    public static class ImageBean {
        private List<SourcesBeanXXX> sources;

        public List<SourcesBeanXXX> getSources() {
            return sources;
        }

        public static class SourcesBeanXXX {
            private String url;
            private int widthPixels;
            private int heightPixels;

            public String getUrl() {
                return url;
            }

            public int getWidthPixels() {
                return widthPixels;
            }

            public int getHeightPixels() {
                return heightPixels;
            }
        }
    }
}
