/*
 * Reads a multipart server response, turning JSON parts into directives and other parts into audio
 * bytes cached by content id, then either shows, plays or applies the result. parseMultipart walks
 * the parts in arrival order. TemplateRuntime directives become display messages sent through the
 * manager. Every other directive is parsed into an item and queued in a list owned by that one
 * response. Each queued item and each cached audio part triggers attachAudio, which pairs speak
 * and play-audio items with cached bytes by cid. dispatchItems then drains the list from the head
 * until an item is still waiting for its audio. Volume and mute directives map AVS percentages
 * onto music-stream steps and report the resulting level back through the manager and ContextPool.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsAdjustVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetMuteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsStopCaptureItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsResetUserInactivityItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsSetEndpointItem;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherForecast;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;
import com.zentalia.lpvr.lpvrexception.AvsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.ResponseBody;

import org.apache.commons.fileupload.MultipartStream;

/**
 * Description: 处理服务端返回数据
 */
public class AndroidSystemHandler {
    /**
     * Null when the audio service is unavailable; volume and mute handling then does nothing at
     * all, since both check it first.
     */
    private AudioManager audioManager;
    /**
     * Highest STREAM_MUSIC step, read once at construction and left at 0 when audioManager is
     * null. It is the upper clamp in applyVolume and the divisor in toPercent.
     */
    private int maxVolume;
    private Context context;
    /**
     * Package-private so helpers in this package, such as AlertStartedTask, can send events
     * through handler.manager.
     */
    LPAVSManager manager;
    private LPAVSPlayer player;

    /**
     * Audio parts keyed by "cid:" plus the bracket-stripped Content-ID. An entry is removed once
     * an item takes it, so audio that arrives before its directive waits here. Being a field, it
     * outlives a single parseMultipart call.
     */
    private Map<String, byte[]> audioCache;

    AndroidSystemHandler(@NonNull Context applicationContext, @NonNull LPAVSManager avsManager,
                         @NonNull LPAVSPlayer player) {
        this.context = applicationContext.getApplicationContext();
        manager = avsManager;
        this.player = player;

        audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        audioCache = new HashMap<>();
    }

    /**
     * Converts the boundary with the platform default charset and reads every part fully into
     * memory. If skipPreamble finds no part, no items are produced. The items list is local, so
     * queued items never cross responses, though audioCache does.
     */
    public void parseMultipart(@NonNull ResponseBody body, String boundary) throws IOException {
        LinkedList<AvsItem> items = new LinkedList<>();

        final byte[] boundryBytes = boundary.getBytes();
        // The 512 is the stream's read buffer size; null means no progress notifier.
        MultipartStream multipartStream = new MultipartStream(body.byteStream(), boundryBytes, 512, null);

        boolean nextPart = multipartStream.skipPreamble();
        String headers = null;
        while (nextPart) {
            headers = multipartStream.readHeaders();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Copies the whole part body into baos before its type is checked, so audio parts are
            // held entirely in memory.
            multipartStream.readBodyData(baos);

            if (ResponseParser.isJsonContentType(headers)) {
                String jsondata = baos.toString(Charset.defaultCharset().displayName());
                AvsUtil.printLongLog("AVS_TAG", "AndroidSystemHandler : jsondata : " + jsondata);
                handleDirective(jsondata, items);
            } else {
                // A non-JSON part with no Content-ID, or one not in angle-bracket form, is
                // dropped.
                String contentId = ResponseParser.getContentId(headers);
                if (contentId != null) {
                    Matcher matcher = ResponseParser.angleBracketPattern.matcher(contentId);
                    if (matcher.find()) {
                        contentId = matcher.group(1);
                        // The "cid:" prefix is part of the key, and attachAudio looks it up with
                        // the item's getCid() unchanged. A match therefore needs the item's cid to
                        // carry the same prefix.
                        cacheAudio("cid:" + contentId, baos.toByteArray(), items);
                    }
                }
            }
            // Returns false after the closing boundary, which ends the loop.
            nextPart = multipartStream.readBoundary();
        }
    }

    private void handleDirective(String jsonData, LinkedList<AvsItem> items) throws IOException {
        LPAVSDirective lpavsDirective = null;
        // On a parse failure the trace is printed and lpavsDirective stays null, so only this part
        // is skipped and parsing continues with the next one.
        try {
            lpavsDirective = ResponseParser.parseDirective(jsonData);

        } catch (AvsException e) {
            e.printStackTrace();
        }

        if (lpavsDirective == null || manager == null) {
            return;
        }
        // TemplateRuntime directives never enter the item queue; they only produce messages for
        // the manager's listeners.
        if ("TemplateRuntime".equals(lpavsDirective.getHeader().getNamespace())) {
            LPAVSDirective.Payload payload = lpavsDirective.getPayload();

            if ("RenderPlayerInfo".equals(lpavsDirective.getHeader().getName())) {
                LPAVSImage thumbnail = null;
                ContentBean content = payload.getContent();
                if (content != null) {
                    // getArt() is dereferenced without a check. The last source is chosen, e.g.
                    // index 2 of three, and the image gets width and height 0.
                    List<ContentBean.ArtBean.SourcesBeanX> artSources = content.getArt().getSources();
                    if (!artSources.isEmpty()) {
                        thumbnail = new LPAVSImage(payload.getContent().getArt().getSources().get(artSources.size()-1).getUrl(), 0, 0);
                    }
                } else {
                    // Without content there is nothing to show; the rest of the response goes on.
                    return;
                }

                // These defaults apply when controls are missing: play enabled and selected,
                // previous and next disabled and unselected.
                boolean isPlay = true;
                boolean isPrevious = false;
                boolean isNext = false;
                boolean isSelected = true;
                boolean isPreviousSelected = false;
                boolean isNextSelected = false;

                List<ControlsBean> controls = payload.getControls();
                if (controls != null && !controls.isEmpty()) {

                    // Unrecognised control names are ignored, and a repeated name overwrites the
                    // earlier values.
                    for (ControlsBean controlsBean : controls) {
                        if ("PLAY_PAUSE".equals(controlsBean.getName())) {
                            isPlay = controlsBean.isEnabled();
                            isSelected = controlsBean.isSelected();
                        } else if ("PREVIOUS".equals(controlsBean.getName())) {
                            isPrevious = controlsBean.isEnabled();
                            isPreviousSelected = controlsBean.isSelected();
                        } else if ("NEXT".equals(controlsBean.getName())) {
                            isNext = controlsBean.isEnabled();
                            isNextSelected = controlsBean.isSelected();
                        }
                    }
                }

                // Kindle Books info is also stored with setLastMessage and Audible info with
                // setAlertMessage. Every provider, including these, is then sent through
                // notifyMessage, and each call builds its own object.
                if (TextUtils.equals("Kindle Books", content.getProvider().getName())) {
                    manager.setLastMessage(new LPAVSRenderPlayerInfo(content.getHeader(), content.getTitle(),
                            content.getTitleSubtext1(), content.getTitleSubtext2(), content.getProvider().getName(), content.getMediaLengthInMilliseconds(),
                            thumbnail, isPrevious, isPlay, isNext, isPreviousSelected, isSelected, isNextSelected));
                } else if (TextUtils.equals("Audible", content.getProvider().getName())) {
                    manager.setAlertMessage(new LPAVSRenderPlayerInfo(content.getHeader(), content.getTitle(),
                            content.getTitleSubtext1(), content.getTitleSubtext2(), content.getProvider().getName(), content.getMediaLengthInMilliseconds(),
                            thumbnail, isPrevious, isPlay, isNext, isPreviousSelected, isSelected, isNextSelected));
                }

                manager.notifyMessage(new LPAVSRenderPlayerInfo(content.getHeader(), content.getTitle(),
                        content.getTitleSubtext1(), content.getTitleSubtext2(), content.getProvider().getName(), content.getMediaLengthInMilliseconds(),
                        thumbnail, isPrevious, isPlay, isNext, isPreviousSelected, isSelected, isNextSelected));
            } else {

                // An empty type returns; a non-empty type matching no case falls through the
                // switch without notifying.
                String type = payload.getType();

                if (TextUtils.isEmpty(type)) {
                    return;
                }

                switch (type) {
                    case "WeatherTemplate":
                        CurrentWeatherIconBean currentWeatherIconBean = payload.getCurrentWeatherIcon();

                        LPAVSImage itemTemplateImage = null;

                        if (currentWeatherIconBean != null) {
                            List<CurrentWeatherIconBean.SourcesBeanX> iconSources = currentWeatherIconBean.getSources();
                            if (!iconSources.isEmpty()) {
                                // The last icon source is used with its own pixel size, unlike the
                                // art and body images, which get 0, 0.
                                itemTemplateImage = new LPAVSImage(iconSources.get(iconSources.size() - 1).getUrl(), iconSources.get(iconSources.size() - 1).getWidthPixels(), iconSources.get(iconSources.size() - 1).getHeightPixels());
                            }
                        }

                        List<LPAVSWeatherForecast> avsWeatherForecastList = new ArrayList<>();

                        List<WeatherForecastBean> weatherForecastBeans = payload.getWeatherForecast();
                        if (weatherForecastBeans != null && !weatherForecastBeans.isEmpty()) {
                            for (WeatherForecastBean weatherForecastBean : weatherForecastBeans) {
                                // getImage() is dereferenced unchecked. A forecast whose image has
                                // no sources is still added, with a null image.
                                List<WeatherForecastBean.ImageBean.SourcesBeanXXX> imageSources = weatherForecastBean.getImage().getSources();
                                LPAVSImage lpavsImage = null;
                                if (imageSources != null && !imageSources.isEmpty()) {
                                    lpavsImage = new LPAVSImage(imageSources.get(imageSources.size() - 1).getUrl(), imageSources.get(imageSources.size() - 1).getWidthPixels(), imageSources.get(imageSources.size() - 1).getHeightPixels());
                                }
                                avsWeatherForecastList.add(new LPAVSWeatherForecast(weatherForecastBean.getDate(),
                                        weatherForecastBean.getDay(),
                                        weatherForecastBean.getHighTemperature(),
                                        weatherForecastBean.getLowTemperature(),
                                        lpavsImage));
                            }
                        }

                        // The title and both temperature objects are dereferenced without null
                        // checks.
                        manager.notifyMessage(new LPAVSWeatherTemplate(payload.getTitle().getMainTitle(),
                                payload.getTitle().getSubTitle(),
                                payload.getCurrentWeather(),
                                itemTemplateImage,
                                payload.getDescription(),
                                payload.getHighTemperature().getValue(),
                                payload.getLowTemperature().getValue(),
                                avsWeatherForecastList));
                        break;
                    case "ListTemplate1":
                        manager.notifyMessage(new LPAVSListTemplate1(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(), payload.getListItems()));
                        break;
                    case "BodyTemplate1":
                        manager.notifyMessage(new LPAVSBodyTemplate1(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(), payload.getTextField()));
                        break;
                    case "BodyTemplate2":
                        // getImage() is assumed non-null; the last source is taken with size 0, 0.
                        List<ImageBean.SourcesBean> sourcesBeanList = payload.getImage().getSources();
                        LPAVSImage lpavsImage = null;
                        if (!sourcesBeanList.isEmpty()) {
                            lpavsImage = new LPAVSImage(sourcesBeanList.get(sourcesBeanList.size() - 1).getUrl(), 0, 0);
                        }
                        manager.notifyMessage(new LPAVSBodyTemplate2(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(), payload.getTextField(), lpavsImage));
                        break;
                }
            }
        } else {
            // Every non-TemplateRuntime directive ends up as a queued item.
            queueItem(ResponseParser.parseItem(lpavsDirective), items);
        }
    }

    /**
     * queueItem and cacheAudio both lock this handler and both end in attachAudio. A speak item is
     * therefore matched whether its directive part or its audio part comes first in the stream.
     */
    private synchronized void queueItem(AvsItem item, LinkedList<AvsItem> items) {
        items.add(item);
        attachAudio(items);
    }

    private synchronized void cacheAudio(String contentId, byte[] audio, LinkedList<AvsItem> items) {
        audioCache.put(contentId, audio);

        attachAudio(items);
    }

    /**
     * Runs under the caller's lock. Taking bytes out with remove lets one cached part fill at most
     * one item. An item already holding audio finds nothing on later passes, so its audio is kept.
     */
    private void attachAudio(LinkedList<AvsItem> items) {
        for (Iterator<AvsItem> iter = items.iterator(); iter.hasNext(); ) {
            AvsItem item = iter.next();
            if (item instanceof AvsSpeakItem) {
                AvsSpeakItem speakItem = (AvsSpeakItem) item;
                String cid = speakItem.getCid();
                byte[] audio = audioCache.remove(cid);
                if (audio != null) {
                    speakItem.setAudio(audio);
                }
            }
            if (item instanceof AvsPlayAudioItem) {
                AvsPlayAudioItem audioItem = (AvsPlayAudioItem) item;
                String cid = audioItem.getCid();
                byte[] audio = audioCache.remove(cid);
                if (audio != null) {
                    audioItem.setAudio(audio);
                }
            }
        }

        dispatchItems(items);
    }

    // Hands queued items to the player in order, stopping at the first audio item whose data has not arrived yet.
    private void dispatchItems(LinkedList<AvsItem> items) {
        for (Iterator<AvsItem> iter = items.iterator(); iter.hasNext(); ) {
            AvsItem item = iter.next();
            // Speak items go to enqueueSpeak and ready play-audio items to handleItem. Items of
            // any other type are applied to local state first and then also given to the player.
            if (item instanceof AvsSpeakItem && ((AvsSpeakItem) item).getAudio() != null) {
                player.enqueueSpeak((AvsSpeakItem) item);
            } else if (item instanceof AvsPlayAudioItem && ((AvsPlayAudioItem) item).getAudio() != null) {
                player.handleItem(item);
            } else if (!(item instanceof AvsSpeakItem || item instanceof AvsPlayAudioItem)) {
                applyItem(item);
                player.handleItem(item);
            } else {
                // The first audio item still without bytes stops the pass and keeps everything
                // behind it. For example, with [Speak without audio, SetVolume] nothing runs until
                // that Speak's audio part is cached.
                return;
            }
            // Removal follows handling, so only items already passed to the player or applied
            // leave the list.
            iter.remove();
        }
    }

    private void applyItem(@NonNull AvsItem item) {
        // Item types with no branch here only reach the player.
        if (item instanceof AvsSetEndpointItem) {
            Log.i("AVS_TAG", "AndroidSystemHandler : Setting URL endpoint: " + ((AvsSetEndpointItem) item).getEndpoint());
            // The URL is stored before the downchannel is closed and reopened, so the reopen
            // happens after the new endpoint is set.
            manager.setEndpointUrl(((AvsSetEndpointItem) item).getEndpoint());
            manager.closeDownchannelThread();
            manager.openDownchannelThread();
        } else if (item instanceof AvsSetVolumeItem) {
            setVolume(((AvsSetVolumeItem) item).getVolume());
        } else if (item instanceof AvsAdjustVolumeItem) {
            adjustVolume(((AvsAdjustVolumeItem) item).getAdjustment());
        } else if (item instanceof AvsSetMuteItem) {
            setMute(((AvsSetMuteItem) item).isMute());
        } else if (item instanceof AvsStopCaptureItem) {
            manager.setReceivedStopCapture(true);
        } else if (item instanceof AvsResetUserInactivityItem) {
            manager.resetInactivityCounter();
        }
    }

    private void adjustVolume(long adjustment) {
        applyVolume(adjustment, true);
    }

    private void setVolume(long volume) {
        applyVolume(volume, false);
    }

    /**
     * Converts an AVS percentage into stream steps, rounding any remainder away from zero. With
     * maxVolume 15, setting 50 gives 750 % 100 = 50, so 750/100 + 1 = 8. Adjusting by -10 from
     * step 8 gives -150 % 100 = -50, then -150/100 - 1 = -2, and 8 - 2 = 6.
     */
    private void applyVolume(long volume, boolean relative) {
        if (audioManager != null) {
            System.out.println("max ===" + maxVolume);
            long currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            System.out.println("resume ===" + currentVolume);
            if (relative) {
                if (maxVolume * volume % 100 > 0) {
                    volume = (maxVolume * volume / 100 + 1) + currentVolume;
                } else if (maxVolume * volume % 100 < 0) {
                    volume = (maxVolume * volume / 100 - 1) + currentVolume;
                } else {
                    volume = (maxVolume * volume / 100) + currentVolume;
                }
            } else {
                // Any nonzero remainder rounds up. A negative request such as -10 becomes -1 + 1 =
                // 0, and the clamp below then keeps the result within range.
                if (maxVolume * volume % 100 != 0) {
                    volume = maxVolume * volume / 100 + 1;
                } else {
                    volume = maxVolume * volume / 100;
                }
            }

            // After clamping, the value is between 0 and maxVolume, so the int cast below keeps it
            // whole.
            if (volume > maxVolume) {
                volume = maxVolume;
            } else if (volume < 0) {
                volume = 0;
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) volume, AudioManager.FLAG_VIBRATE);

            // Mute state is inferred from reaching step 0, and the percentage sent is recomputed
            // from the clamped step. It can differ from the request: 50 gives step 8, which
            // reports 53.
            ContextPool.getInstance().setVolumeState(toPercent(volume), volume == 0);
            manager.sendVolumeChangedEvent(toPercent(volume), volume == 0, null);

        }
    }

    // Converts a stream volume step into a 0-100 percentage.
    long toPercent(long volume) {
        // Integer division truncates, e.g. step 6 of 15 gives 600/15 = 40. The result is only
        // meaningful with a nonzero maxVolume.
        volume = (volume * 100) / maxVolume;
        if (volume < 0) {
            volume = 0;
        }
        return volume;
    }

    private void setMute(boolean mute) {
        if (audioManager != null) {
            // Mutes or unmutes the stream and then reads the current step. That step is reported,
            // not the value before the call.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
            long volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            System.out.println(volume);

            // Unmuting at step 0 sets the stream to step 4 and reads it back, so the muted event
            // and the context pool get the restored level as a percent.
            if (!mute && volume == 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, AudioManager.FLAG_VIBRATE);
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
            // The event and the context pool both carry the requested mute flag, not a flag
            // derived from volume == 0 as applyVolume uses.
            manager.sendMutedEvent(toPercent(volume), mute, null);

            ContextPool.getInstance().setVolumeState(toPercent(volume), mute);
        }
    }
}
