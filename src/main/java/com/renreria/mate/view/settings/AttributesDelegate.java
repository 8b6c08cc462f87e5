/*
 * A contract for views that apply their preset display attributes on demand.
 */
package com.renreria.mate.view.settings;

public interface AttributesDelegate {

    public void setViewAttributes();

}
