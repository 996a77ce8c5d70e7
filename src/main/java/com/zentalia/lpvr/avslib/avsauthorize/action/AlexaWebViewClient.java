/*
 * Prepares a WebView for a sign-in page and turns its redirects into listener calls. The installed
 * view client reads the authorization code from a matching redirect and passes it to onSuccess, or
 * calls onCancel on the access-denied redirect. The chrome client mirrors load progress in a
 * progress bar. setupWebView has to run before the page is loaded so both clients see every
 * navigation.
 */
package com.zentalia.lpvr.avslib.avsauthorize.action;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

public class AlexaWebViewClient {

   /**
    * A null WebView is reported through onFailure and nothing is set up. The listener may be null,
    * but progressBar is used without a check once loading starts.
    */
   public static void setupWebView(WebView webView, ProgressBar progressBar, AmazonAlexaRequestListener listener) {

      if (webView == null) {
         if (listener != null) {
            listener.onFailure(new Exception("WebView is null"));
         }
         return;
      }

      WebSettings webSettings = webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      // Wide viewport with overview mode fits the page to the view's width; zoom works by gesture,
      // with the on-screen zoom buttons hidden.
      webSettings.setUseWideViewPort(true);
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setSupportZoom(true);
      webSettings.setBuiltInZoomControls(true);
      webSettings.setDisplayZoomControls(false);
      webSettings.setDomStorageEnabled(true);

      webView.requestFocus();
      LpvrWebViewClient webViewClient = new LpvrWebViewClient(listener);
      webView.setWebViewClient(webViewClient);
      webView.setWebChromeClient(new LpvrWebChromeClient(progressBar));
   }


   private final static class LpvrWebViewClient extends WebViewClient {

      String codeParam = "code";
      String scopeParam = "scope";
      boolean finished = false;

      AmazonAlexaRequestListener listener;

      LpvrWebViewClient(AmazonAlexaRequestListener listener) {
         this.listener = listener;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         Log.i("webview", "onPageStarted === " + url);

         super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         Log.i("webview", "onPageFinished === " + url);
         super.onPageFinished(view, url);
      }


      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Load errors are only logged and never reach the listener.
         Log.i("webview", "onReceivedError === " + errorCode + description + "   failingUrl === " + failingUrl);
         super.onReceivedError(view, errorCode, description, failingUrl);
      }


      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         Log.i("webview", "shouldOverrideUrlLoading === " + url);
         // Example: "...?code=abc&scope=x" matches, but "...?scope=x&code=abc" does not, because
         // "&scope=" is absent. The loop then checks for a real "code" key, since a key such as
         // "mycode" also contains "code=". If there is no such key, loading continues.
         boolean match = url.contains(codeParam + "=") && url.contains("&" + scopeParam + "=");
         if (match) {
            Uri parse = Uri.parse(url);
            for (String key : parse.getQueryParameterNames()) {
               if (key.equals(codeParam)) {
                  String authCode = parse.getQueryParameter(codeParam);
                  if (listener != null) {
                     listener.onSuccess(authCode);
                  }
                  // Returning true keeps the WebView from loading the redirect.
                  return true;
               }
            }
         } else if (url.contains("error_description=Access+not+permitted.&error=access_denied")) {
            if (listener != null) {
               listener.onCancel();
            }
            return true;
         }
         return super.shouldOverrideUrlLoading(view, url);
      }
   }


   public final static class LpvrWebChromeClient extends WebChromeClient {

      private final ProgressBar progressBar;

      LpvrWebChromeClient(@NonNull ProgressBar progressBar) {
         this.progressBar = progressBar;
      }

      @Override
      public void onProgressChanged(WebView view, int newProgress) {
         // At 100 the bar is hidden. The next page load reports lower values, which show the bar
         // again and set its progress on the default 0–100 scale.
         if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
         } else {
            if (progressBar.getVisibility() == View.GONE)
               progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
         }
         super.onProgressChanged(view, newProgress);
      }
   }

}
