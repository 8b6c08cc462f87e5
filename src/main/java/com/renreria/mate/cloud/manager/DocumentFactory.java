/*
 * Creates a new, empty Note for each document node the cloud manager builds.
 */
package com.renreria.mate.cloud.manager;

import cloud.renreria.com.wacomcloud.manager.CloudNodeFactory;

public class DocumentFactory implements CloudNodeFactory<Note> {
    @Override
    public Note get() {
        return new Note();
    }
}
