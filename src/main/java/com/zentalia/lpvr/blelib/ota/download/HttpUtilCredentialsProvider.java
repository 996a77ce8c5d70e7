package com.zentalia.lpvr.blelib.ota.download;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.zentalia.lpvr.R;

class HttpUtilCredentialsProvider implements AWSCredentialsProvider {
    HttpUtil util;

    @Override
    public AWSCredentials getCredentials() {
        AWSCredentials credentials = new BasicAWSCredentials(
                util.context.getString(R.string.access_key),
                util.context.getString(R.string.secret_key));
        return credentials;
    }

    @Override
    public void refresh() {}
}
