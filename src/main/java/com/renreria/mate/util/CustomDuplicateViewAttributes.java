/*
 * Describes one page built on a CustomDuplicateView: image, title and description are fixed at
 * construction, while the action text, its visibility and the top padding may change later.
 * Whether the description and the action button show follows from whether their text is null, and
 * the title bottom padding and progress are constant.
 */
package com.renreria.mate.util;

/**
 * What a CustomDuplicateView shows: circle image, title, description, button and action text.
 */
public class CustomDuplicateViewAttributes {

    private final int imageRes;
    private final String title;
    private final String description;
    private final String buttonText;
    private String actionText;
    private boolean actionTxtNotVisible;
    private final boolean customizeForAboutScreen;
    /**
     * NaN until set, marking the padding as not given.
     */
    private float topPadding = Float.NaN;

    public CustomDuplicateViewAttributes(int imageRes, String title, String description, String buttonText,
                                         String actionText, boolean customizeForAboutScreen) {
        this.imageRes = imageRes;
        this.title = title;
        this.description = description;
        this.buttonText = buttonText;
        this.actionText = actionText;
        // A null action text starts hidden; setActionText alone leaves this flag as it was, so
        // showing a text set later also needs setActionTxtNotVisible(false).
        this.actionTxtNotVisible = actionText == null;
        this.customizeForAboutScreen = customizeForAboutScreen;
    }

    public int getImageRes() { return imageRes; }

    public String getTitle() { return title; }

    public int getTxtTitleBottomPadding() { return 0; }

    public boolean isDescriptionVisible() { return description != null; }

    public String getDescription() { return description; }

    public boolean isProgressVisible() { return false; }

    /**
     * Pages built with a null button text, such as the About page, show no button.
     */
    public boolean isActionButtonVisible() { return buttonText != null; }

    public String getButtonText() { return buttonText; }

    public boolean isActionTxtNotVisible() { return actionTxtNotVisible; }

    public void setActionTxtNotVisible(boolean actionTxtNotVisible) { this.actionTxtNotVisible = actionTxtNotVisible; }

    public String getActionText() { return actionText; }

    public void setActionText(String actionText) { this.actionText = actionText; }

    public float getTopPadding() { return topPadding; }

    public void setTopPadding(float topPadding) { this.topPadding = topPadding; }

    public boolean isCustomizeForAboutScreen() { return customizeForAboutScreen; }
}
