/*
 * Immutable reference to a search query and its string-to-string result map, while the map itself
 * is the caller's and stays mutable.
 */
package com.renreria.mate.event.cloud;

import java.util.HashMap;

public class CloudHWRSearchNotesResultEvent {

    public final HashMap<String, String> results;
    public final String query;

    public CloudHWRSearchNotesResultEvent(String query, HashMap<String, String> results) {
        this.results = results;
        this.query = query;
    }

}
