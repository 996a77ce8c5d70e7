/*
 * Gson target for the content block of a now-playing card: text lines, media length, art image
 * sources and provider name. It is read-only, and every value comes from parsing.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

import java.util.List;

/**
 * payload.content of a RenderPlayerInfo directive.
 */
public class ContentBean {
    private String header;
    private String title;
    private String titleSubtext1;
    private String titleSubtext2;
    /**
     * 0 when the key is absent, so a zero length cannot be told apart from a missing one.
     */
    private long mediaLengthInMilliseconds;
    private ArtBean art;
    private ProviderBean provider;

    public String getHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleSubtext1() {
        return titleSubtext1;
    }

    public String getTitleSubtext2() {
        return titleSubtext2;
    }

    public long getMediaLengthInMilliseconds() {
        return mediaLengthInMilliseconds;
    }

    public ArtBean getArt() {
        return art;
    }

    public ProviderBean getProvider() {
        return provider;
    }

    public static class ArtBean {
        /**
         * Null when the card has no art, and it may also be an empty list, so callers need both
         * checks before taking a source.
         */
        private List<SourcesBeanX> sources;

        public List<SourcesBeanX> getSources() {
            return sources;
        }

        public static class SourcesBeanX {
            private String url;

            public String getUrl() {
                return url;
            }
        }
    }

    public static class ProviderBean {
        private String name;

        public String getName() {
            return name;
        }
    }
}
