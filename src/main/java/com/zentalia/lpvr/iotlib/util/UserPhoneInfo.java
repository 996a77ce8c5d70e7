/*
 * Answers whether the default locale's language is one of a fixed set, each test comparing the
 * code from Locale.getLanguage with a literal. Chinese is split into traditional and other by
 * script or region. Every call reads Locale.getDefault afresh, so a locale change counts from the
 * next call on.
 */
package com.zentalia.lpvr.iotlib.util;

import java.util.Arrays;
import java.util.Locale;

/**
 * Tests of the default locale's language, used to pick the Accept-Language header.
 */
public class UserPhoneInfo {

    /**
     * A plain equals on the language code, so "zh" matches zh_CN and zh_TW alike; the Chinese
     * tests add their own script and region checks on top.
     */
    private static boolean isLanguage(String language) {
        return language.equals(Locale.getDefault().getLanguage());
    }

    // Chinese other than the traditional script of Taiwan, Hong Kong and Macau
    public static boolean isLanguageZH() {
        return isLanguage("zh") && !isLanguageTW_HK();
    }

    public static boolean isLanguageTW_HK() {
        Locale locale = Locale.getDefault();
        // Traditional when the script subtag is Hant or the region is TW, HK or MO: zh-Hant-CN and
        // a plain zh_HK both count, while zh_SG does not.
        return isLanguage("zh") && ("Hant".equals(locale.getScript())
                || Arrays.asList("TW", "HK", "MO").contains(locale.getCountry()));
    }

    public static boolean isLanguageDe() {
        return isLanguage("de");
    }

    public static boolean isLanguageJapan() {
        return isLanguage("ja");
    }

    public static boolean isLanguageKorea() {
        return isLanguage("ko");
    }

    public static boolean isLanguageItaly() {
        return isLanguage("it");
    }

    public static boolean isLanguagePortuguese() {
        return isLanguage("pt");
    }

    public static boolean isLanguageFr() {
        return isLanguage("fr");
    }

    public static boolean isLanguageNl() {
        return isLanguage("nl");
    }

    public static boolean isLanguageSpanish() {
        return isLanguage("es");
    }
}
