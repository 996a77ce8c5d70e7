/*
 * Posts a ticket JSON to a helpdesk API with basic authentication through the shared HttpClient,
 * and the caller's callback receives the result.
 */
package com.selnevex.feedback;

import android.util.Base64;

import com.selnevex.MainApplication;
import com.selnevex.http.ResponseCallback;
import com.selnevex.net.HttpClient;
import com.zentalia.lpvr.avslib.utility.AvsUtil;

import java.util.ArrayList;
import java.util.List;

public class TicketSubmitter {
    /**
     * The header value is the Base64 of a fixed user:password string, using flag 0 (DEFAULT), with
     * line breaks removed because DEFAULT wraps long output.
     */
    private static String basicAuth = Base64.encodeToString("API_USER:API_PASSWORD".getBytes(), 0).replaceAll("\n", "");

    public static void submitTicket(String submitData, ResponseCallback callback) {
        List<HttpClient.HttpHeader> headers = new ArrayList();
        headers.add(new HttpClient.HttpHeader("Authorization", "Basic " + basicAuth));
        headers.add(new HttpClient.HttpHeader("Content-Type", "application/json"));
        // The URL comes from the url_helpdesk preference and falls back to the built-in tickets
        // endpoint when that preference is unset.
        HttpClient.post(AvsUtil.getPreferences(MainApplication.instance).getString("url_helpdesk",
                "https://helpdesk.example/api/v2/tickets.json"), callback, headers, submitData);
    }
}
