/*
 * Gson target for the current-weather icon: a list of image sources, each with a url and a pixel
 * size, so one directive can offer several sizes of the same icon.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

/**
 * payload.currentWeatherIcon of a WeatherTemplate.
 */
public class CurrentWeatherIconBean {
    private List<SourcesBeanX> sources;

    public List<SourcesBeanX> getSources() {
        return sources;
    }

    public static class SourcesBeanX {
        private String url;
        /**
         * Both sizes read 0 when the source omits them.
         */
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
