package com.renreria.mate.analytics;

/**
 * The screen constructor sets only screenName, and the event constructor sets only action,
 * category and lable. The fields the chosen constructor does not set stay null.
 */
public class AnalyticsTracking {

    private String screenName;
    private String action;
    private String category;
    private String lable;

    /**
     * Constructor for screen visit analytics tracking.
     *
     * @param screenName Screen name.
     */
    public AnalyticsTracking(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Constructor for event analytics tracking.
     *
     * @param action   Event action.
     * @param category Event category.
     * @param lable    Event lable.
     */
    public AnalyticsTracking(String action, String category, String lable) {
        this.action = action;
        this.category = category;
        this.lable = lable;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getAction() {
        return action;
    }

    public String getCategory() {
        return category;
    }

    public String getLable() {
        return lable;
    }
}
