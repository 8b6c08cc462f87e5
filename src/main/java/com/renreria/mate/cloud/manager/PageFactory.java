/*
 * Supplies the cloud layer with new Page instances, each built for the note set last; calling
 * setNote retargets the same factory before later get calls.
 */
package com.renreria.mate.cloud.manager;

import androidx.annotation.NonNull;

import cloud.renreria.com.wacomcloud.manager.CloudNodeFactory;

public class PageFactory implements CloudNodeFactory<Page> {

    private Note note;

    public PageFactory(@NonNull Note note) {
        this.note = note;
    }

    public void setNote(@NonNull Note note) {
        this.note = note;
    }

    @Override
    public Page get() {
        return new Page(note);
    }
}
