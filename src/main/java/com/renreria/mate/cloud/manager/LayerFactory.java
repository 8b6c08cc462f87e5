/*
 * Creates each new Layer attached to the current page, which is set in the constructor and can be
 * replaced with setPage; layers created earlier keep their old page.
 */
package com.renreria.mate.cloud.manager;

import androidx.annotation.NonNull;

import cloud.renreria.com.wacomcloud.manager.CloudNodeFactory;

public class LayerFactory implements CloudNodeFactory<Layer> {

    private Page page;

    public LayerFactory(@NonNull Page page) {
        this.page = page;
    }

    public void setPage(@NonNull Page page) {
        this.page = page;
    }

    @Override
    public Layer get() {
        return new Layer(page);
    }
}
