/*
 * Holds a client id, product id and client secret as three strings, set together by the
 * constructor or one at a time by setters, with no checks on their values.
 */
package com.zentalia.lpvr.lpvrbean;

public class AlexaProfile {
    private String clientId;
    private String productId;
    private String clientSecret;

    /**
     * Every argument is a String, so passing them out of order still compiles.
     */
    public AlexaProfile(String clientId, String productId, String clientSecret) {
        this.clientId = clientId;
        this.productId = productId;
        this.clientSecret = clientSecret;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getProductId() {
        return productId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
