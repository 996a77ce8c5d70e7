/*
 * Builds AWS credentials from the OTA access and secret keys in AvsUtil's preferences for util's
 * context, reading them again on every getCredentials call. refresh does nothing because nothing
 * is cached, and util must be set first.
 */
package com.zentalia.lpvr.blelib.ota.download;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

class HttpUtilCredentialsProvider implements AWSCredentialsProvider {
    HttpUtil util;

    @Override
    public AWSCredentials getCredentials() {
        return new BasicAWSCredentials(
                AvsUtil.getPreferences(util.context).getString("ota_access_key", ""),
                AvsUtil.getPreferences(util.context).getString("ota_secret_key", ""));
    }

    @Override
    public void refresh() {}
}
