/*
 * Checks how TemplateRuntime directives from the test AVS server become JSON messages on the
 * JavaScript side. The four RenderTemplate cards arrive in queue order as LPAVSMessageUIUpdate
 * messages. RenderPlayerInfo arrives as LPAVSMessageMusicUIUpdate, and getCurrentMusicInfo returns
 * the same JSON. A last multipart answer, set off by a JS "next" call, checks that directives
 * dropped within one answer do not hold back the card that follows them.
 */
package com.selnevex;

import static com.selnevex.stub.AlexaVoiceService.directive;
import static org.junit.Assert.assertEquals;

import com.selnevex.run.JsSide;
import com.selnevex.stub.AlexaVoiceService;

import org.junit.Test;

public class AlexaCardsTest extends AlexaStandIns {
    /**
     * Builds a RenderTemplate directive with token "card", the given type and a fixed main and sub
     * title; fields is raw JSON members spliced after the title, so it needs no leading or
     * trailing comma.
     */
    private static String template(String type, String fields) {
        return directive("TemplateRuntime", "RenderTemplate", "{\"token\":\"card\",\"type\":\"" + type
                + "\",\"title\":{\"mainTitle\":\"Main\",\"subTitle\":\"Sub\"}," + fields + "}");
    }

    @Test
    public void cardsReachJsWithTheirPayloads() throws Exception {
        JsSide js = signedIn();

        // Two sources are given so the cards show which one is kept: the expected JSON keeps only
        // l.png, which is both the last source and the widest.
        String image = "{\"sources\":[{\"url\":\"http://img/s.png\",\"widthPixels\":60,\"heightPixels\":40},"
                + "{\"url\":\"http://img/l.png\",\"widthPixels\":120,\"heightPixels\":80}]}";
        avs.queue(template("BodyTemplate1", "\"textField\":\"Text\""));
        avs.queue(template("BodyTemplate2", "\"textField\":\"Text\",\"image\":" + image));
        avs.queue(template("ListTemplate1", "\"listItems\":[{\"leftTextField\":\"1.\",\"rightTextField\":\"Milk\"},"
                + "{\"leftTextField\":\"2.\",\"rightTextField\":\"Eggs\"}]"));
        avs.queue(template("WeatherTemplate", "\"currentWeather\":\"21 C\",\"description\":\"Sunny\",\"currentWeatherIcon\":" + image
                + ",\"highTemperature\":{\"value\":\"24 C\"},\"lowTemperature\":{\"value\":\"15 C\"},\"weatherForecast\":"
                + "[{\"date\":\"Oct 7\",\"day\":\"Sat\",\"highTemperature\":\"25 C\",\"lowTemperature\":\"16 C\",\"image\":" + image + "}]"));
        avs.queue(directive("TemplateRuntime", "RenderPlayerInfo", "{\"audioItemId\":\"song\",\"content\":{\"title\":\"Blue\","
                + "\"titleSubtext1\":\"Joni Mitchell\",\"titleSubtext2\":\"Blue\",\"header\":\"Now playing\",\"mediaLengthInMilliseconds\":180000,"
                + "\"art\":" + image + ",\"provider\":{\"name\":\"TuneIn\"}},\"controls\":[{\"type\":\"BUTTON\",\"name\":\"PLAY_PAUSE\","
                + "\"enabled\":true,\"selected\":false},{\"type\":\"BUTTON\",\"name\":\"NEXT\",\"enabled\":true,\"selected\":false}]}"));

        String title = "\"mainTitle\":\"Main\",\"subTitle\":\"Sub\"";
        // The image shape expected for the body card and the player art keeps the url with width
        // and height both 0, unlike the weather images, which keep 120 by 80.
        String small = "{\"url\":\"http://img/l.png\",\"width\":0,\"height\":0}";
        String sized = "{\"url\":\"http://img/l.png\",\"width\":120,\"height\":80}";
        // The weather card is renamed and flattened: description becomes currentWeatherDesc, the
        // high and low objects collapse to their value strings, and weatherForecast becomes
        // forecastArray.
        String[] cards = {
                "{\"type\":\"LPAVSBodyTemplate1\",\"payload\":{" + title + ",\"textField\":\"Text\"}}",
                "{\"type\":\"LPAVSBodyTemplate2\",\"payload\":{" + title + ",\"textField\":\"Text\",\"image\":" + small + "}}",
                "{\"type\":\"LPAVSListTemplate1\",\"payload\":{" + title + ",\"listItems\":[{\"leftTextField\":\"1.\",\"rightTextField\":\"Milk\"},"
                        + "{\"leftTextField\":\"2.\",\"rightTextField\":\"Eggs\"}]}}",
                "{\"type\":\"LPAVSWeatherTemplate\",\"payload\":{" + title + ",\"currentWeather\":\"21 C\",\"currentWeatherDesc\":\"Sunny\","
                        + "\"highTemperature\":\"24 C\",\"lowTemperature\":\"15 C\",\"currentWeatherIcon\":" + sized + ",\"forecastArray\":"
                        + "[{\"date\":\"Oct 7\",\"day\":\"Sat\",\"highTemperature\":\"25 C\",\"lowTemperature\":\"16 C\",\"image\":" + sized + "}]}}"};
        for (int i = 0; i < cards.length; i++) {
            // The index makes card i the i-th UI update, so order counts; element 1 of the message
            // is the compared JSON.
            assertEquals(cards[i], js.await("LPAVSMessageUIUpdate", i, 10000)[1].toString());
        }
        // The media length comes back as the double 180000.0. Controls collapse into enabled and
        // selected flags per button, and PREVIOUS, which is absent from the directive, reads as
        // false.
        String music = "{\"type\":\"LPAVSRenderPlayerInfo\",\"payload\":{\"header\":\"Now playing\",\"title\":\"Blue\",\"subTitle1\":\"Joni Mitchell\","
                + "\"subTitle2\":\"Blue\",\"provider\":\"TuneIn\",\"duration\":180000.0,\"art\":" + small + ",\"previousEnabled\":false,"
                + "\"playPauseEnabled\":true,\"nextEnabled\":true,\"previousSelected\":false,\"playSelected\":false,\"nextSelected\":false}}";
        assertEquals(music, js.await("LPAVSMessageMusicUIUpdate", 0, 10000)[1].toString());
        assertEquals(music, js.call("LPAVSPlayerRN", "getCurrentMusicInfo")[1].toString());

        // player info without content and a Play without a URL are dropped; the card after them
        // in the same answer still comes
        avs.answer("PlaybackController.NextCommandIssued", (event, exchange) -> AlexaVoiceService.multipart(exchange,
                AlexaVoiceService.json(directive("TemplateRuntime", "RenderPlayerInfo", "{\"audioItemId\":\"none\"}")),
                AlexaVoiceService.json(directive("AudioPlayer", "Play", "{\"playBehavior\":\"REPLACE_ALL\",\"audioItem\":"
                        + "{\"audioItemId\":\"none\",\"stream\":{\"offsetInMilliseconds\":0,\"token\":\"none\"}}}")),
                AlexaVoiceService.json(template("BodyTemplate1", "\"textField\":\"After\""))));
        // The NextCommandIssued event this sends is answered with the multipart reply registered
        // above.
        js.call("LPAVSPlayerRN", "next");
        // The index is 4 because four card updates came before; the dropped player info and Play
        // add none.
        assertEquals("{\"type\":\"LPAVSBodyTemplate1\",\"payload\":{" + title + ",\"textField\":\"After\"}}",
                js.await("LPAVSMessageUIUpdate", 4, 10000)[1].toString());
    }
}
