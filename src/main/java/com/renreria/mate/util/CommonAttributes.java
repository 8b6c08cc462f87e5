/*
 * Mutable holder of a pairing step's texts and spacing, filled through setters by
 * PreloadAttributes and extended by DiscoveryNamingAttributes; texts never set stay null.
 */
package com.renreria.mate.util;

/**
 * What a pairing step shows: title, button text, action text and the space above the title.
 */
public class CommonAttributes {

    private String title;
    private String buttonText;
    private String actionText;
    /**
     * False by default, so the action text counts as visible unless a caller sets this.
     */
    private boolean actionTxtNotVisible;
    private int txtTitleBottomPadding;
    /**
     * NaN until set, so a reader can tell a top padding never given from a padding of zero with
     * Float.isNaN.
     */
    private float topPadding = Float.NaN;

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getButtonText() { return buttonText; }

    public void setButtonText(String buttonText) { this.buttonText = buttonText; }

    public String getActionText() { return actionText; }

    public void setActionText(String actionText) { this.actionText = actionText; }

    public boolean isActionTxtNotVisible() { return actionTxtNotVisible; }

    public void setActionTxtNotVisible(boolean actionTxtNotVisible) { this.actionTxtNotVisible = actionTxtNotVisible; }

    public int getTxtTitleBottomPadding() { return txtTitleBottomPadding; }

    public void setTxtTitleBottomPadding(int txtTitleBottomPadding) { this.txtTitleBottomPadding = txtTitleBottomPadding; }

    public float getTopPadding() { return topPadding; }

    public void setTopPadding(float topPadding) { this.topPadding = topPadding; }
}
