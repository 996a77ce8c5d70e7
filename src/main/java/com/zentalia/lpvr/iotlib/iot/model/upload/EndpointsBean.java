/*
 * Get/set holder for one endpoint in a registration body. The country code sits one level down,
 * inside a cookie object, not beside the id and the name.
 */
package com.zentalia.lpvr.iotlib.iot.model.upload;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

/**
 * The device endpoint sent with a registration: its id, a friendly name and the country cookie.
 */
@NotProguard
public class EndpointsBean {
    private String endpointId;
    private String friendlyName;
    /**
     * Null until setCookie is called, so the endpoint then carries no country code.
     */
    private CookieBean cookie;

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public CookieBean getCookie() {
        return cookie;
    }

    public void setCookie(CookieBean cookie) {
        this.cookie = cookie;
    }

    @NotProguard
    public static class CookieBean {
        /**
         * Read back through getCookie().getCountryCode(); the cookie must be set first, or that
         * call fails on null.
         */
        private String countryCode;

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }
    }
}
