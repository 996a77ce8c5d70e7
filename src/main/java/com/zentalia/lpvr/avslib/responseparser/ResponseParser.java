/*
 * Turns AVS directives into the client's AvsItem types and helps split multipart HTTP responses.
 * parseDirective reads one JSON part into an LPAVSDirective, then parseItem or parseItemFrom picks
 * the AvsItem subclass by header name and copies payload fields into it. A Play directive whose
 * URL looks like a playlist is fetched synchronously over HTTP, so that call blocks the calling
 * thread and can throw IOException. getBoundary, getContentId and isJsonContentType read a
 * response's multipart boundary, a part's Content-ID and whether a content type is JSON. Every
 * member is static, and the only shared state is one precompiled pattern.
 */
package com.zentalia.lpvr.avslib.responseparser;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsDeleteAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayRemoteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.errors.AvsResponseException;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsClearIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsSetIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsReplaceAllItem;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsReplaceEnqueuedItem;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsStopItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsAdjustVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetMuteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsStopCaptureItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsResetUserInactivityItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsSetEndpointItem;
import com.zentalia.lpvr.lpvrexception.AvsException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

public class ResponseParser {

    // Precompile match patterns
    public static final Pattern angleBracketPattern = Pattern.compile("<(.*?)>");

    /**
     * Same as parseItemFrom with a null stream.
     */
    public static AvsItem parseItem(@NonNull LPAVSDirective directive) throws IOException {
        return parseItemFrom(directive, null);
    }

    /**
     * Returns null when the header or payload is missing, when the name is not one of the cases
     * below, or when a Play has an empty URL. A Play with a playlist URL may do one or two
     * blocking HTTP fetches before returning.
     */
    public static AvsItem parseItemFrom(@NonNull LPAVSDirective directive, InputStream in)
            throws IOException {
        AvsItem toReturn = null;
        if (directive.getHeader() == null || directive.getPayload() == null) {
            return toReturn;
        }
        // Names must match exactly and are case-sensitive. A null name makes the string switch
        // throw NullPointerException.
        switch (directive.getHeader().getName()) {

            case "Speak":
                toReturn = new AvsSpeakItem(directive.getPayload().getToken(), directive.getPayload().getUrl());
                break;

            case "Play":
                //['Play'].payload.audioItem.Stream.Url
                final String urlMaybe = directive.getPayload().getAudioItem().getStream().getUrl();
                //['Play'].payload.audioItem.stream.progressReport
                LPAVSDirective.ProgressReport progressReport = directive.getPayload().getAudioItem().getStream().getProgressReport();
                // Collects the URLs handed to the remote play item. A Play without a URL has
                // nothing to play: like an unknown directive, it gives no item.
                List<String> urls = new ArrayList<String>();
                if(TextUtils.isEmpty(urlMaybe)){
                    return toReturn;
                }else if(urlMaybe.contains(".ashx") || urlMaybe.endsWith(".m3u") || urlMaybe.contains(".pls?")){
                    //handle playlist (M3U / PLS / ASHX)
                    Request urlRequest = new Request.Builder()
                            .url(urlMaybe)
                            .get()
                            .build();
                    // Uses a blocking execute(). A network failure throws IOException, which
                    // propagates to the caller because this method declares it.
                    ResponseBody urlBody = ClientUtil.getInstance().getLongTimeoutClient()
                            .newCall(urlRequest)
                            .execute()
                            .body();
                    BufferedSource bufferedSource = urlBody.source();
                    while (!bufferedSource.exhausted()) {
                        String str = bufferedSource.readUtf8Line();
                        if(TextUtils.isEmpty(str))continue;
                        if(str.contains("http://") || str.contains("https://")) {
                            String httpFixStr = str.substring(str.indexOf("http"));
                            System.out.println(httpFixStr);
                            // A nested .ashx or .m3u entry is fetched once more, and each of its
                            // lines starting with "http" is added as is. Playlists found at that
                            // second level are not followed.
                            if(httpFixStr.contains(".ashx") || httpFixStr.endsWith(".m3u")){
                                OkHttpClient client = ClientUtil.getInstance().getLongTimeoutClient();
                                Request request = new Request.Builder()
                                        .url(httpFixStr)
                                        .get()
                                        .build();
                                ResponseBody body = client.newCall(request).execute().body();
                                BufferedSource source = body.source();
                                while (!source.exhausted()){
                                    String tempStr = source.readUtf8Line();
                                    if(!TextUtils.isEmpty(tempStr) && tempStr.startsWith("http")){
                                        urls.add(tempStr);
                                    }
                                }
                                // Closes the inner response once its lines are read, before the
                                // outer loop continues.
                                body.close();
                            }else {
                                urls.add(httpFixStr);
                            }
                        }
                    }
                    urlBody.close();
                }else {
                    // A plain stream URL becomes the only entry of the list.
                    urls.add(urlMaybe);
                }
                // ['Play'].payload.audioItem.stream.progressReport.progressReportDelayInMilliseconds
                long reportDelay = progressReport == null ? 0 : progressReport.getProgressReportDelayInMilliseconds();
                long reportInterval = progressReport == null ? 0 : progressReport.getProgressReportIntervalInMilliseconds();
                // A "cid:" URL names a part of the same multipart message by Content-ID, so it
                // becomes a local play item built from urlMaybe. Every other URL is played
                // remotely from urls, which is empty when a fetched playlist had no http lines.
                if (urlMaybe.startsWith("cid:")) {
                    // Play audio
                    toReturn = new AvsPlayAudioItem(directive.getPayload().getToken(),
                            directive.getPayload().getAudioItem().getStream().getOffsetInMilliseconds(), reportDelay
                            , reportInterval, directive.getPayload().getPlayBehavior(), urlMaybe);
                } else {
                    // Play remote
                    toReturn = new AvsPlayRemoteItem(directive.getPayload().getToken(),
                            urls, directive.getPayload().getAudioItem().getStream().getOffsetInMilliseconds()
                            , reportDelay, reportInterval, directive.getPayload().getPlayBehavior());
                }
                break;

            case "StopCapture":
                toReturn = new AvsStopCaptureItem(directive.getPayload().getToken());
                break;

            case "Stop":
                toReturn = new AvsStopItem(directive.getPayload().getToken());
                break;

            case "SetAlert":
                // Copies the alert's type, schedule, assets, play order and loop settings straight
                // from the payload.
                toReturn = new AvsSetAlertItem(directive.getPayload().getToken(),
                        directive.getPayload().getType(), directive.getPayload().getScheduledTime(),
                        directive.getPayload().getBackgroundAlertAsset(), directive.getPayload().getAssets(),
                        directive.getPayload().getAssetPlayOrder(), directive.getPayload().getLoopCount(),
                        directive.getPayload().getLoopPauseInMilliSeconds());
                break;

            case "DeleteAlert":
                toReturn = new AvsDeleteAlertItem(directive.getPayload().getToken());
                break;

            case "SetMute":
                toReturn = new AvsSetMuteItem(directive.getPayload().getToken(), directive.getPayload().isMute());
                break;

            case "SetVolume":
                toReturn = new AvsSetVolumeItem(directive.getPayload().getToken(), directive.getPayload().getVolume());
                break;

            case "AdjustVolume":
                // Reads the same volume field as SetVolume. Whether that value is treated as
                // relative is left to AvsAdjustVolumeItem.
                toReturn = new AvsAdjustVolumeItem(directive.getPayload().getToken(), directive.getPayload().getVolume());
                break;

            case "ExpectSpeech":
                toReturn = new AvsExpectSpeechItem(directive.getPayload().getToken(), directive.getPayload().getTimeoutInMilliseconds());
                break;

            case "SetEndpoint":
                toReturn = new AvsSetEndpointItem(directive.getPayload().getToken(), directive.getPayload().getEndpoint());
                break;

            case "ClearQueue":
                // Only clearBehavior CLEAR_ENQUEUED maps to AvsReplaceEnqueuedItem. Any other
                // value, null included, maps to AvsReplaceAllItem.
                if ("CLEAR_ENQUEUED".equals(directive.getPayload().getClearBehavior())) {
                    toReturn = new AvsReplaceEnqueuedItem(directive.getPayload().getToken());

                } else {
                    toReturn = new AvsReplaceAllItem(directive.getPayload().getToken());
                }
                break;

            case "ResetUserInactivity":
                toReturn = new AvsResetUserInactivityItem(directive.getPayload().getToken());
                break;

            case "Exception":
                // Exception items keep the whole directive rather than selected payload fields.
                toReturn = new AvsResponseException(directive);
                break;

            case "SetIndicator":
                // Reads the asset id and URL from the payload's asset object alongside the two
                // indicator flags.
                toReturn = new AvsSetIndicator(directive.getPayload().getToken(), directive.getPayload().isPersistVisualIndicator(), directive.getPayload().isPlayAudioIndicator(), directive.getPayload().getAsset().getAssetId(), directive.getPayload().getAsset().getUrl());
                break;

            case "ClearIndicator":
                toReturn = new AvsClearIndicator(directive.getPayload().getToken());
                break;
            default:
                // Logs the unknown name case and leaves toReturn null, so the caller gets no item.
                Log.e("AVS_TAG","ResponseParset : Unknown type found");
                break;
        }
        return toReturn;
    }

    // parse Response body multipart boundary
    public static String getBoundary(Response response) {
        // Returns the text after "boundary=" up to the next ';'. For "multipart/related;
        // boundary=abc; type=x" that is "abc". When the boundary is the last parameter with no ';'
        // after it, or the header is absent, the result is the empty string.
        String toReturn = "";
        String contentType = response.headers().get("content-type");
        if (contentType != null) {
            // Check for boundary=
            Matcher matcher = Pattern.compile("boundary=(.*?);").matcher(contentType);
            if (matcher.find()) {
                toReturn = matcher.group(1);
            }
        }
        return toReturn;
    }

    /**
     * Accepts either {"directive": {...}} or a bare directive object. Returns null for null or
     * empty text; malformed JSON throws AvsException.
     */
    public static LPAVSDirective parseDirective(String part) {
        LPAVSDirective toReturn = null;
        if (TextUtils.isEmpty(part)) {
            return toReturn;
        }
        Gson gson = new Gson();
        try {
            // First tries the wrapped form. If the JSON has no "directive" field, the same text is
            // parsed again as a bare directive.
            LPAVSDirective.DirectiveWrapper wrapper = gson.fromJson(part, LPAVSDirective.DirectiveWrapper.class);
            if (wrapper.getDirective() == null) {
                toReturn = gson.fromJson(part, LPAVSDirective.class);
            } else {
                toReturn = wrapper.getDirective();
            }
        } catch (JsonParseException e) {
            // Gson syntax errors are JsonParseException subclasses, so they end up here.
            // AvsException must be unchecked, since this method declares no throws.
            throw new AvsException("Malformed directive: " + part, e);
        }
        return toReturn;
    }

    /**
     * Scans the part line by line for the first line starting with the case-sensitive
     * "Content-ID:" and returns the rest trimmed, so "Content-ID: <x1>" gives "<x1>" with its
     * brackets kept. Returns null if no line matches.
     */
    public static String getContentId(String part) throws IOException {
        String toReturn = null;
        BufferedReader reader = new BufferedReader(new StringReader(part));
        String line;
        String prefix = "Content-ID:";

        while ((line = reader.readLine()) != null) {
            if (line.startsWith(prefix)) {
                toReturn = line.substring(prefix.length()).trim();
                break;
            }
        }
        return toReturn;
    }

    public static boolean isJsonContentType(String contentType) {
        // Substring test, so "application/json; charset=UTF-8" counts as JSON. A null argument
        // throws NullPointerException.
        return contentType.contains("application/json");
    }
}
