/*
 * Maps locale keys such as "en_US" to handwriting languages whose display name is written in that
 * language itself. Each key is resolved at most once and then served from a static cache.
 */
package com.renreria.mate.cloud.hwr;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

public class HWRLanguage {
    public static final String DEFAULT_LANGUAGE = "en_US";
    public static final String[] DEFAULT_LANGUAGES = new String[] { "ru_RU", "it_IT", "pl_PL", "ja_JP", "fr_FR", "de_DE", "zh_TW", "ko_KR", "en_US", "es_ES", "zh_CN", "nl_NL", "pt_PT", "pt_BR", "da_DK", "fi_FI", "nb_NO", "sv_SE" };

    /**
     * Refers to the same array object as DEFAULT_LANGUAGES, so a change made through one name is
     * seen through the other.
     */
    public static final String[] TEXT_RECOGNITION_LANGUAGES = DEFAULT_LANGUAGES;

    public final String key;
    public final String displayedName;

    private HWRLanguage(String key, String displayedName) {
        this.key = key;
        this.displayedName = displayedName;
    }

    /**
     * Filled lazily by getLanguageForKey, with one entry for each key ever requested, unknown keys
     * included.
     */
    private static Map<String, HWRLanguage> languageCache = new HashMap<>();


    @Override
    public String toString() {
        return "{key: "+key+", displayedName: "+displayedName+"}";
    }

    public static List<HWRLanguage> getLanguagesForKeys(@NonNull String[] keys) {
        // Sorts the caller's array in place, so the result follows sorted key order and the
        // caller's array stays reordered.
        Arrays.sort(keys);
        ArrayList<HWRLanguage> languages = new ArrayList<>(keys.length);
        for (int i=0;i<keys.length;++i) {
            HWRLanguage lang = getLanguageForKey(keys[i]);
            languages.add(lang);
        }
        return languages;
    }

    public static HWRLanguage getLanguageForKey(@NonNull String key) {
        HWRLanguage result = languageCache.get(key);
        if (result == null) {
            String languageName;
            Locale curLocale = null;
            // These two keys map straight to the predefined constants and skip the scan below.
            switch (key) {
                case "zh_CN":
                    curLocale = Locale.CHINA;
                    break;
                case "zh_TW":
                    curLocale = Locale.TAIWAN;
                    break;
            }
            if (curLocale == null) {
                // Otherwise scans every available locale for one whose string form equals the key,
                // for example "pt_BR".
                for(Locale locale : Locale.getAvailableLocales())
                    if (locale.toString().equals(key)) {
                        curLocale = locale;
                        break;
                    }
            }
            if (curLocale != null) {
                // Uses the locale's own display name with each word capitalised, for example
                // "Deutsch (Deutschland)" for "de_DE".
                languageName = WordUtils.capitalize(curLocale.getDisplayName(curLocale));
                result = new HWRLanguage(key, languageName);
            }
            else {
                // When no locale matches, the key itself becomes the displayed name.
                result = new HWRLanguage(key, key);
            }
            languageCache.put(key, result);
        }
        return result;
    }

    /**
     * Semantic ink is offered for the handwriting languages the cloud recognises (the default
     * language keys).
     */
    public static boolean isLanguageSupportsSemanticInk(String key) {
        // A null key gives false; any other key must appear in the default list.
        return key != null && Arrays.asList(DEFAULT_LANGUAGES).contains(key);
    }
}
