/*
 * Event carrying the current language, the array of available languages and a list of document
 * ids.
 */
package com.renreria.mate.event.cloud;

import java.util.List;

public class CloudHWRLanguageRetrievedEvent {

    public final String language;
    public final String[] availableLanguages;

    /**
     * Unlike the other fields this one is not final and can be replaced after construction.
     */
    public List<String> documentIds;

    public CloudHWRLanguageRetrievedEvent(String language, String[] availableLanguages, List<String> documentIds) {
        this.language = language;
        this.availableLanguages = availableLanguages;
        this.documentIds = documentIds;
    }

}
