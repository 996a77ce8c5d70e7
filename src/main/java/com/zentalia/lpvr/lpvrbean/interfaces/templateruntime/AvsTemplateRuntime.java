package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * client will render the provided display card as instructed by the server
 *
 */

public class AvsTemplateRuntime extends AvsItem {

    private String mUIJson;

    /**
     * The card is kept as raw JSON text; no parsing is done here.
     */
    public AvsTemplateRuntime(String messageId, String mUIJson) {
        super(messageId);
        this.mUIJson = mUIJson;
    }

    public String getUIJson() {
        return mUIJson;
    }
}
