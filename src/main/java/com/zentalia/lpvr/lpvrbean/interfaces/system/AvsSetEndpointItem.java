/*
 * Queue item carrying one endpoint string, stored as given without checks, next to the message id
 * passed to AvsItem.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.system;

import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * set the endpoint the client should use.
 *
 */

public class AvsSetEndpointItem extends AvsItem {
    String endpoint;

    public AvsSetEndpointItem(String messageId, String endpoint) {
        super(messageId);
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
