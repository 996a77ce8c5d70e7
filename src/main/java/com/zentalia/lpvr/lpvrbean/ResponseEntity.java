/*
 * Models a reply made of a code, a message and an optional ResultBean. ResultBean collects values
 * that different replies may fill: user and token strings, key and certificate strings, a device
 * id and endpoint, email status, and a saved place with longitude and latitude. Every field is
 * reached through a plain getter and setter with no checks. toString flattens the outer object,
 * and the whole ResultBean when one is present, into one line.
 */
package com.zentalia.lpvr.lpvrbean;

public class ResponseEntity {

    /**
     * Stored as a String, not a number, so callers compare it as text.
     */
    private String code;
    private String message;
    /**
     * Stays null until setResult is called, and toString handles that case itself.
     */
    private ResultBean result;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ResultBean getResult() {
        return result;
    }

    /**
     * Replaces any earlier result. Passing null makes toString print result=null.
     */
    public void setResult(ResultBean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        String s;
        // Calling toString on a null result would throw a NullPointerException, so a missing
        // result is written as the text null instead.
        if (result == null) {
            s = "null";
        } else {
            s = result.toString();
        }
        // Code and message are quoted, but the result text is appended bare because it is already
        // formatted as ResultBean{...} or null.
        return "ResponseEntity{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                ", result=" + s +
                '}';
    }

    /**
     * Being static nested, it can be built on its own and passed to setResult. Any field not set
     * stays null, or 0.0 for the two coordinates.
     */
    public static class ResultBean {
        private String username;
        /**
         * Field names keep their mixed spelling, such as RefreshToken, AccessToken and IdToken
         * with capitals and email_verified with an underscore, and toString prints these exact
         * names as labels.
         */
        private String RefreshToken;
        private String content;
        private String AccessToken;
        private String IdToken;
        /**
         * Key and certificate material travel as plain strings here, with no parsing or decoding
         * in this class.
         */
        private String privateKey;
        private String certificatePem;
        private String deviceUid;
        private String publicKey;
        private String certificateUid;
        private String clientRestEndpoint;
        private String userStatus;
        /**
         * Held as a String rather than a boolean, so a value such as true arrives as text and must
         * be compared as text.
         */
        private String email_verified;
        private String email;
        /**
         * Longitude and latitude are primitive doubles, so an unset place reads as 0.0, 0.0. The
         * getters alone cannot tell this apart from a real point at those coordinates.
         */
        private double placeLng;
        private double placeLat;
        private String placeId;
        private String placeAddress;
        private String updatedDate;
        private String placeName;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getRefreshToken() {
            return RefreshToken;
        }

        public void setRefreshToken(String RefreshToken) {
            this.RefreshToken = RefreshToken;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getAccessToken() {
            return AccessToken;
        }

        public void setAccessToken(String AccessToken) {
            this.AccessToken = AccessToken;
        }

        public String getIdToken() {
            return IdToken;
        }

        public void setIdToken(String IdToken) {
            this.IdToken = IdToken;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(String privateKey) {
            this.privateKey = privateKey;
        }

        public String getCertificatePem() {
            return certificatePem;
        }

        public void setCertificatePem(String certificatePem) {
            this.certificatePem = certificatePem;
        }

        public String getDeviceUid() {
            return deviceUid;
        }

        public void setDeviceUid(String deviceUid) {
            this.deviceUid = deviceUid;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        public String getCertificateUid() {
            return certificateUid;
        }

        public void setCertificateUid(String certificateUid) {
            this.certificateUid = certificateUid;
        }

        public String getClientRestEndpoint() {
            return clientRestEndpoint;
        }

        public void setClientRestEndpoint(String clientRestEndpoint) {
            this.clientRestEndpoint = clientRestEndpoint;
        }

        public String getUserStatus() {
            return userStatus;
        }

        public String getEmail_verified() {
            return email_verified;
        }

        public String getEmail() {
            return email;
        }

        public void setUserStatus(String userStatus) {
            this.userStatus = userStatus;
        }

        public void setEmail_verified(String email_verified) {
            this.email_verified = email_verified;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public double getPlaceLng() {
            return placeLng;
        }

        public double getPlaceLat() {
            return placeLat;
        }

        public String getPlaceId() {
            return placeId;
        }

        public String getPlaceAddress() {
            return placeAddress;
        }

        public String getUpdatedDate() {
            return updatedDate;
        }

        public String getPlaceName() {
            return placeName;
        }

        public void setPlaceLng(double placeLng) {
            this.placeLng = placeLng;
        }

        public void setPlaceLat(double placeLat) {
            this.placeLat = placeLat;
        }

        public void setPlaceId(String placeId) {
            this.placeId = placeId;
        }

        public void setPlaceAddress(String placeAddress) {
            this.placeAddress = placeAddress;
        }

        public void setUpdatedDate(String updatedDate) {
            this.updatedDate = updatedDate;
        }

        public void setPlaceName(String placeName) {
            this.placeName = placeName;
        }

        @Override
        public String toString() {
            // Prints every field in declaration order. Strings are quoted, so an unset one shows
            // as 'null' in quotes, while placeLng and placeLat print bare, for example
            // placeLng=0.0 when never set.
            return "ResultBean{" +
                    "username='" + username + '\'' +
                    ", RefreshToken='" + RefreshToken + '\'' +
                    ", content='" + content + '\'' +
                    ", AccessToken='" + AccessToken + '\'' +
                    ", IdToken='" + IdToken + '\'' +
                    ", privateKey='" + privateKey + '\'' +
                    ", certificatePem='" + certificatePem + '\'' +
                    ", deviceUid='" + deviceUid + '\'' +
                    ", publicKey='" + publicKey + '\'' +
                    ", certificateUid='" + certificateUid + '\'' +
                    ", clientRestEndpoint='" + clientRestEndpoint + '\'' +
                    ", userStatus='" + userStatus + '\'' +
                    ", email_verified='" + email_verified + '\'' +
                    ", email='" + email + '\'' +
                    ", placeLng=" + placeLng +
                    ", placeLat=" + placeLat +
                    ", placeId='" + placeId + '\'' +
                    ", placeAddress='" + placeAddress + '\'' +
                    ", updatedDate='" + updatedDate + '\'' +
                    ", placeName='" + placeName + '\'' +
                    '}';
        }
    }
}
