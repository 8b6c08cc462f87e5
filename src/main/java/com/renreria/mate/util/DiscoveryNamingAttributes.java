package com.renreria.mate.util;

/**
 * The naming step: the common texts and the hint of the name field.
 */
public class DiscoveryNamingAttributes extends CommonAttributes {

    private int hintID;

    public int getHintID() { return hintID; }

    public void setHintID(int hintID) { this.hintID = hintID; }
}
