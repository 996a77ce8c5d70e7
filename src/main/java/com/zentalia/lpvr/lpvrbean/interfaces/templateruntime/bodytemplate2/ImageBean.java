/*
 * Gson shape for a card image: a list of sources, each reduced to its url, with any other keys of
 * a source dropped.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2;

import java.util.List;

/**
 * The image of a BodyTemplate2 card: payload.image.sources.
 */
public class ImageBean {
    private List<SourcesBean> sources;

    public List<SourcesBean> getSources() {
        return sources;
    }

    public static class SourcesBean {
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
