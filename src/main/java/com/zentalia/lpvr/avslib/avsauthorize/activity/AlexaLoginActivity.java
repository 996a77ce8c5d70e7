/*
 * Hosts the Alexa sign-in page in a WebView and reports its result to the account's
 * AmazonAlexaRequestListener. onCreate loads the URL from the "authorize_url" extra into a WebView
 * that AlexaWebViewClient sets up with a wrapping listener. Each result is forwarded to the
 * account listener, then loginPending is cleared and the activity closes. If the activity is
 * destroyed while loginPending is still true, onDestroy reports a cancel, so the account listener
 * still hears an outcome when the page closes without one.
 */
package com.zentalia.lpvr.avslib.avsauthorize.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.avsauthorize.action.AlexaWebViewClient;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

public class AlexaLoginActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout webContainer;
    private String authorizeUrl;
    private AmazonAlexaRequestListener requestListener;
    /**
     * True from onCreate until one of the wrapper callbacks runs; onDestroy reads it to decide
     * whether to report a cancel.
     */
    private boolean loginPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginPending = true;
        setContentView(R.layout.activity_alexa_login);
        webView = findViewById(R.id.id_webView);
        progressBar = findViewById(R.id.wv_pb);
        webContainer = findViewById(R.id.id_fl_wv);
        authorizeUrl = getIntent().getStringExtra("authorize_url");
        LPAVSManager avsManager = LPAVSManager.getInstance(this);
        requestListener = avsManager.getAccount().getAmazonAlexaRequestListener();
        // The wrapper lets the activity track completion itself; requestListener may be null, and
        // then a result only closes the page.
        AlexaWebViewClient.setupWebView(webView, progressBar, new AmazonAlexaRequestListener() {
            @Override
            public void onSuccess(String code) {
                if (requestListener != null) {
                    requestListener.onSuccess(code);
                }
                // Cleared before finish so the onDestroy that follows does not send a second
                // onCancel.
                loginPending = false;
                finish();
            }

            @Override
            public void onCancel() {
                if (requestListener != null) {
                    requestListener.onCancel();
                }
                loginPending = false;
                finish();
            }

            @Override
            public void onFailure(Exception ex) {
                if (requestListener != null) {
                    requestListener.onFailure(ex);
                }
                loginPending = false;
                finish();
            }
        });
        webView.loadUrl(authorizeUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(authorizeUrl)) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This only fires when none of the WebView callbacks reported a result, for example when
        // the user backs out of the page; a configuration change recreates the page instead.
        if (loginPending && requestListener != null && !isChangingConfigurations()) {
            requestListener.onCancel();
        }
        // The WebView is detached from its container before destroy is called on it.
        if (webContainer != null && webView != null) {
            webContainer.removeView(webView);
            webView.destroy();
        }
    }
}
