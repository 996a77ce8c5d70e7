/*
 * Gson target for an AVS directive: header names the directive and payload holds its parameters,
 * with nested types mirroring the nested JSON objects. A JSON part is parsed into
 * DirectiveWrapper. Its directive then gives header namespace and name to choose the handling, and
 * payload getters to read the values. There are only getters, so every value comes from parsing;
 * Gson skips keys with no matching field, and absent keys keep Java defaults.
 */
package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.ListItemsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;

import java.util.List;

/**
 * One AVS directive as Gson reads it: field names are the AVS JSON keys.
 */
public class LPAVSDirective {
    /**
     * Null when the JSON lacks the key, so reading getHeader().getName() needs the header to be
     * present.
     */
    private Header header;
    private Payload payload;

    public Header getHeader() {
        return header;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * The {"directive": {...}} envelope of a JSON part.
     */
    public static class DirectiveWrapper {
        /**
         * Null when the parsed object has no "directive" key.
         */
        private LPAVSDirective directive;

        public LPAVSDirective getDirective() {
            return directive;
        }
    }

    public static class Header {
        private String namespace;
        private String name;

        public String getNamespace() {
            return namespace;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Union of the payload keys of every directive this client reads; keys a directive lacks stay
     * null or 0.
     */
    public static class Payload {
        private String token;
        private String url;
        private AudioItem audioItem;
        private String playBehavior;
        private String clearBehavior;
        private String type;
        private String scheduledTime;
        private String backgroundAlertAsset;
        private List<Asset> assets;
        private List<String> assetPlayOrder;
        /**
         * loopCount, volume and the millisecond fields are primitives, so an absent key reads as 0
         * and cannot be told apart from an explicit 0.
         */
        private int loopCount;
        private long loopPauseInMilliSeconds;
        /**
         * mute and the two indicator flags read false when their keys are absent.
         */
        private boolean mute;
        private long volume;
        private long timeoutInMilliseconds;
        private String endpoint;
        private boolean persistVisualIndicator;
        private boolean playAudioIndicator;
        private Asset asset;
        private ContentBean content;
        private List<ControlsBean> controls;
        private CurrentWeatherIconBean currentWeatherIcon;
        private List<WeatherForecastBean> weatherForecast;
        private Title title;
        private String currentWeather;
        private String description;
        /**
         * These two temperatures are wrapped in an object with a value key, unlike the plain
         * strings of each forecast entry, so the two shapes need different types.
         */
        private Temperature highTemperature;
        private Temperature lowTemperature;
        private List<ListItemsBean> listItems;
        private String textField;
        private ImageBean image;

        /**
         * A Play directive carries its token at audioItem.stream.token.
         */
        public String getToken() {
            // The top-level token wins when present; with neither, the result is null. For example
            // {"token":"a","audioItem":{"stream":{"token":"b"}}} gives "a", and with only the
            // audioItem it gives "b". stream.token is read as a field because Stream has no getter
            // for it, which the enclosing class may do with its nested classes' private members.
            // An audioItem is expected to carry a stream here.
            return token == null && audioItem != null ? audioItem.stream.token : token;
        }

        public String getUrl() {
            return url;
        }

        public AudioItem getAudioItem() {
            return audioItem;
        }

        public String getPlayBehavior() {
            return playBehavior;
        }

        public String getClearBehavior() {
            return clearBehavior;
        }

        public String getType() {
            return type;
        }

        public String getScheduledTime() {
            return scheduledTime;
        }

        public String getBackgroundAlertAsset() {
            return backgroundAlertAsset;
        }

        public List<Asset> getAssets() {
            return assets;
        }

        public List<String> getAssetPlayOrder() {
            return assetPlayOrder;
        }

        public int getLoopCount() {
            return loopCount;
        }

        public long getLoopPauseInMilliSeconds() {
            return loopPauseInMilliSeconds;
        }

        public boolean isMute() {
            return mute;
        }

        public long getVolume() {
            return volume;
        }

        public long getTimeoutInMilliseconds() {
            return timeoutInMilliseconds;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public boolean isPersistVisualIndicator() {
            return persistVisualIndicator;
        }

        public boolean isPlayAudioIndicator() {
            return playAudioIndicator;
        }

        public Asset getAsset() {
            return asset;
        }

        public ContentBean getContent() {
            return content;
        }

        public List<ControlsBean> getControls() {
            return controls;
        }

        public CurrentWeatherIconBean getCurrentWeatherIcon() {
            return currentWeatherIcon;
        }

        public List<WeatherForecastBean> getWeatherForecast() {
            return weatherForecast;
        }

        public Title getTitle() {
            return title;
        }

        public String getCurrentWeather() {
            return currentWeather;
        }

        public String getDescription() {
            return description;
        }

        public Temperature getHighTemperature() {
            return highTemperature;
        }

        public Temperature getLowTemperature() {
            return lowTemperature;
        }

        public List<ListItemsBean> getListItems() {
            return listItems;
        }

        public String getTextField() {
            return textField;
        }

        public ImageBean getImage() {
            return image;
        }
    }

    public static class AudioItem {
        private Stream stream;

        public Stream getStream() {
            return stream;
        }
    }

    public static class Stream {
        private String url;
        private String token;
        /**
         * 0 when the key is absent.
         */
        private long offsetInMilliseconds;
        private ProgressReport progressReport;

        public String getUrl() {
            return url;
        }

        public long getOffsetInMilliseconds() {
            return offsetInMilliseconds;
        }

        public ProgressReport getProgressReport() {
            return progressReport;
        }
    }

    public static class ProgressReport {
        /**
         * Both read 0 when their keys are absent from the progressReport object.
         */
        private long progressReportDelayInMilliseconds;
        private long progressReportIntervalInMilliseconds;

        public long getProgressReportDelayInMilliseconds() {
            return progressReportDelayInMilliseconds;
        }

        public long getProgressReportIntervalInMilliseconds() {
            return progressReportIntervalInMilliseconds;
        }
    }

    /**
     * An alert or indicator asset: {assetId, url}.
     */
    public static class Asset {
        /**
         * assetPlayOrder in the payload lists these ids.
         */
        private String assetId;
        private String url;

        public String getAssetId() {
            return assetId;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Title {
        private String mainTitle;
        private String subTitle;

        public String getMainTitle() {
            return mainTitle;
        }

        public String getSubTitle() {
            return subTitle;
        }
    }

    public static class Temperature {
        /**
         * Kept as the string the JSON carries; nothing parses it into a number.
         */
        private String value;

        public String getValue() {
            return value;
        }
    }
}
