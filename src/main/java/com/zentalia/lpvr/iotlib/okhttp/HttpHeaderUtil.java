/*
 * Picks a lowercase language-region tag from the device language checks in UserPhoneInfo.
 */
package com.zentalia.lpvr.iotlib.okhttp;

import com.zentalia.lpvr.iotlib.util.UserPhoneInfo;

public class HttpHeaderUtil {

    public static String makeAcceptLanguage() {
        String acceptLanguage;

        // Checks run top to bottom and the first that returns true wins, so their order decides
        // between any that overlap; for instance, if both the first and second checks held, the
        // result would be zh-cn. If none matches, the result falls back to en-us.
        if (UserPhoneInfo.isLanguageZH()) {
            acceptLanguage = "zh-cn";
        } else if (UserPhoneInfo.isLanguageTW_HK()) {
            acceptLanguage = "zh-tw";
        } else if (UserPhoneInfo.isLanguageDe()) {
            acceptLanguage = "de-de";
        } else if (UserPhoneInfo.isLanguageJapan()) {
            acceptLanguage = "ja-jp";
        } else if (UserPhoneInfo.isLanguageKorea()) {
            acceptLanguage = "ko-kr";
        } else if (UserPhoneInfo.isLanguageItaly()) {
            acceptLanguage = "it-it";
        } else if (UserPhoneInfo.isLanguagePortuguese()) {
            acceptLanguage = "pt-pt";
        } else if (UserPhoneInfo.isLanguageFr()) {
            acceptLanguage = "fr-fr";
        } else if (UserPhoneInfo.isLanguageNl()) {
            acceptLanguage = "nl-nl";
        } else if (UserPhoneInfo.isLanguageSpanish()) {
            acceptLanguage = "es-es";
        } else {
            acceptLanguage = "en-us";
        }

        return acceptLanguage;
    }
}
