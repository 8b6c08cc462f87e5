/*
 * Keeps app-wide settings and one-time flags in a private SharedPreferences file named after the
 * package plus ".pref", reached through a single lazily created instance. Each setter writes one
 * key with apply(), and each getter reads it back with a fixed default when the key is absent.
 * Counted events combine a countdown, seeded from integer resources and lowered on every query,
 * with a -1 marker that silences them for good. updateApplicationVersion, shouldDisplayWhatsNew
 * and setWhatsNewDisplayed share one stored what's-new version string, and getExportFileName draws
 * export names from a wrapping stored counter.
 */
package com.renreria.mate.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import androidx.annotation.IntDef;

import com.renreria.mate.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppPreferences {

    /**
     * Default for getKeyLibraryVisiblePosition when no position has been stored.
     */
    public final static int SCROLL_TO_BOTTOM = -1;

    static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_GOOGLE_ANALYTICS_TRACKING_DISABLED = "gaTrackingDisabled";

    private static final String KEY_APPLICATION_ID = "applicationID";

    private static final String KEY_SHOW_MANUAL_PAIR_DIALOG = "showManualPairDialog";

    private static final String KEY_COUNTED_EVENT_LED_TIPS = "ledTipsCounter";
    private static final String KEY_COUNTED_EVENT_ACCESSORIES_PROMO = "accessoriesPromoCounter";
    private static final String KEY_COUNTED_EVENT_BAMBOO_PAPER_PROMO = "bambooPaperPromoCounter";
    private static final String KEY_COUNTED_EVENT_APP_SURVEY = "appSurveyCounter";

    private static final String KEY_APP_VERSION = "applicationVersion";
    private static final String KEY_WHATS_NEW_VERSION = "whatsNewVersion";
    private static final String KEY_SHOW_WHATS_NEW_2_3_5 = "showWhatsNew 2.3.5";

    private static final String KEY_EXPORT_FILE_NAME_COUNTER = "exportFileNameCounter";

    private static final String KEY_BLUETOOTH_MODE = "bluetoothOffMode";

    private static final String KEY_LOCAL_MIGRATION_NEEDED = "localMigrationNeeded";
    private static final String KEY_SERVER_MIGRATION_NEEDED = "serverMigrationNeeded";
    private static final String KEY_RELOAD_THUMBS_NEW_VERSION = "reloadThumbsNewVersion";
    private static final String KEY_SHADOW_MIGRATION_NEEDED = "shadowMigrationNeeded";

    private static final String KEY_PENDING_BACKGROUND_NOTE_UPDATES = "hasTransferredNotesInBackground";
    private static final String KEY_LIBRARY_THUMB_SIZE = "thumbSize";
    private static final String KEY_FIRST_TIME_SELECTION_MODE = "firstTimeSelection";
    private static final String KEY_FIRST_TIME_LIVE_MODE = "firstTimeLiveMode";
    private static final String KEY_ORIENTATION_IS_SELECTED_ON_PAIRING = "orientationIsSelectedOnPairing";
    private static final String KEY_SPLIT_HINT_SHOWN = "splitHintShown";
    private static final String KEY_TRACK_FIRST_STROKE = "trackFirstStroke";
    private static final String KEY_ONBOARDING_COMPLETED = "onBoardingPassed";
    private static final String KEY_LIBRARY_VISIBLE_POSITION = "positionToScrollTo";

    // Google Analytics
    private static final String KEY_USE_GOOGLE_ANALYTICS = "useGoogleAnalytics";

    private static final String APP_PREF_NAME = ".pref";

    /**
     * Opened once in the constructor; every accessor reads and writes this one file.
     */
    private SharedPreferences appPreferences;

    /**
     * Created by the first getInstance call and then kept in this static field.
     */
    private static AppPreferences instance = null;

    /**
     * Used to read integer and string resources and package info; it is the context given to the
     * first getInstance call.
     */
    private final Context context;

    private String PREFS_USER_SURVEY_DIALOG_COUNTER_KEY = "survey_count_key";

    /**
     * Source retention means only lint checks these values; at run time setKeySplitHintShown
     * stores any int it is given.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SPLIT_HINT_NONE, SPLIT_HINT_FIRST, SPLIT_HINT_SECOND, SPLIT_HINT_THIRD, SPLIT_HINT_FOURTH})
    public @interface SplitHints {
    }

    public static final int SPLIT_HINT_NONE = 0;
    public static final int SPLIT_HINT_FIRST = 1;
    public static final int SPLIT_HINT_SECOND = 2;
    public static final int SPLIT_HINT_THIRD = 3;
    public static final int SPLIT_HINT_FOURTH = 4;

    /**
     * Values for the stored library thumbnail size; BIG is returned when none has been stored.
     */
    public interface ThumbSize {
        int SMALL = 1;
        int BIG = 2;
    }

    /**
     * Each constant names the preference key under which its countdown is stored.
     */
    private enum CountedEventType {

        LED_TIPS(KEY_COUNTED_EVENT_LED_TIPS),
        ACCESSORIES_PROMO(KEY_COUNTED_EVENT_ACCESSORIES_PROMO),
        BAMBOO_PAPER_PROMO(KEY_COUNTED_EVENT_BAMBOO_PAPER_PROMO),
        APP_SURVEY(KEY_COUNTED_EVENT_APP_SURVEY);

        CountedEventType(String key) {
            this.key = key;
        }

        final String key;
    }

    private AppPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file to this app; the name is the package name followed by
        // ".pref".
        appPreferences = context.getSharedPreferences(context.getPackageName() + APP_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Lazily creates the shared instance; later calls ignore their context argument and return the
     * first instance unchanged.
     */
    protected static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    protected SharedPreferences getAppPreferences() {
        return appPreferences;
    }

    /**
     * Listeners hear every key change in this file, not only one key; SharedPreferences holds them
     * weakly, so the caller must keep its own reference.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        appPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        appPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void setOnBoardingCompleted(boolean completed) {
        appPreferences.edit().putBoolean(KEY_ONBOARDING_COMPLETED, completed).apply();
    }

    public boolean isOnBoardingCompleted() {
        return appPreferences.getBoolean(KEY_ONBOARDING_COMPLETED, false);
    }

    public void setTrackFirstStroke(boolean completed) {
        appPreferences.edit().putBoolean(KEY_TRACK_FIRST_STROKE, completed).apply();
    }

    public boolean isTrackFirstStroke() {
        // Defaults to true, so first-stroke tracking is on until false is stored.
        return appPreferences.getBoolean(KEY_TRACK_FIRST_STROKE, true);
    }

    public void setGoogleAnalyticsTrackingDisabled(boolean disabled) {
        appPreferences.edit().putBoolean(KEY_GOOGLE_ANALYTICS_TRACKING_DISABLED, disabled).apply();
    }

    public boolean getGoogleAnalyticsTrackingDisabled() {
        return appPreferences.getBoolean(KEY_GOOGLE_ANALYTICS_TRACKING_DISABLED, false);
    }

    public void setLibraryThumbnailSize(int thumbSize) {
        // valid values are:
        // 1 - small
        // 2 - big
        appPreferences.edit().putInt(KEY_LIBRARY_THUMB_SIZE, thumbSize).apply();
    }

    public int getLibraryThumbnailSize() {
        return appPreferences.getInt(KEY_LIBRARY_THUMB_SIZE, ThumbSize.BIG);
    }

    public void setFirstTimeInLiveMode(boolean firstTime) {
        appPreferences.edit().putBoolean(KEY_FIRST_TIME_LIVE_MODE, firstTime).apply();
    }

    public boolean getFirstTimeInLiveMode() {
        return appPreferences.getBoolean(KEY_FIRST_TIME_LIVE_MODE, true);
    }

    public void setFirstTimeInLibrarySelectionMode(boolean firstTime) {
        appPreferences.edit().putBoolean(KEY_FIRST_TIME_SELECTION_MODE, firstTime).apply();
    }

    public boolean getFirstTimeInLibrarySelectionMode() {
        return appPreferences.getBoolean(KEY_FIRST_TIME_SELECTION_MODE, true);
    }

    public void setApplicationId(String appId) {
        appPreferences.edit().putString(KEY_APPLICATION_ID, appId).apply();
    }

    public String getApplicationId() {
        // Null until an id has been stored.
        return appPreferences.getString(KEY_APPLICATION_ID, null);
    }

    /**
     * Each call consumes one countdown step, so extra calls bring the display earlier; the same
     * holds for every shouldDisplay method backed by getEventCount.
     */
    public boolean shouldDisplayLedTips() {
        return getEventCount(CountedEventType.LED_TIPS) == 0;
    }

    /**
     * Writes -1, which getEventCount never decrements and which is never 0, so the tips are not
     * shown again.
     */
    public void setLedTipsDisplayed() {
        setEventCountReached(CountedEventType.LED_TIPS);
    }

    public boolean shouldDisplayAccessoriesPromo() {
        return getEventCount(CountedEventType.ACCESSORIES_PROMO) == 0;
    }

    public void setAccessoriesPromoDisplayed() {
        setEventCountReached(CountedEventType.ACCESSORIES_PROMO);
    }

    public boolean shouldDisplayBambooPaperPromo() {
        return getEventCount(CountedEventType.BAMBOO_PAPER_PROMO) == 0;
    }

    public void setBambooPaperPromoDisplayed() {
        setEventCountReached(CountedEventType.BAMBOO_PAPER_PROMO);
    }

    public boolean shouldDisplayAppSurvey() {
        return getEventCount(CountedEventType.APP_SURVEY) == 0;
    }

    public void setAppSurveyDisplayed() {
        setEventCountReached(CountedEventType.APP_SURVEY);
    }

    /**
     * Returns the remaining countdown after lowering it by one. With a resource value of 3,
     * successive calls store and return 2, 1, 0, then stay at 0, so shouldDisplay becomes true on
     * the third call and remains true until the -1 marker is written; a resource value of 0 makes
     * it true at once.
     */
    private int getEventCount(CountedEventType type) {
        int initialCountResId = 0;

        // Covers all four CountedEventType constants, so initialCountResId is set to a real
        // resource id before it is read.
        switch (type) {
            case LED_TIPS:
                initialCountResId = R.integer.led_tips_counter;
                break;
            case ACCESSORIES_PROMO:
                initialCountResId = R.integer.accessories_promo_counter;
                break;
            case BAMBOO_PAPER_PROMO:
                initialCountResId = R.integer.bamboo_paper_promo_counter;
                break;
            case APP_SURVEY:
                initialCountResId = R.integer.user_survey_dialog_count;
                break;
        }

        // The resource value is only the seed: once the key exists, its stored count wins.
        int initialCount = context.getResources().getInteger(initialCountResId);
        int storedCount = appPreferences.getInt(type.key, initialCount);
        // Only positive counts move; 0 stays 0 and the -1 marker stays -1, so neither is written
        // again.
        if (storedCount > 0) {
            storedCount--;
            appPreferences.edit().putInt(type.key, storedCount).apply();
        }

        return storedCount;
    }

    private void setEventCountReached(CountedEventType type) {
        appPreferences.edit().putInt(type.key, -1).apply();
    }

    /**
     * When <code>true</code> manual pair dialog is being shown
     *
     * @return <code>true</code> if the manual pair dialog should be shown, <code>true</code> by default
     */
    public boolean showManualPairDialog() {
        return appPreferences.getBoolean(KEY_SHOW_MANUAL_PAIR_DIALOG, true);
    }

    /**
     * Set if manual pair dialog should be shown
     *
     * @param show param to be save in the preferences
     */
    public void setManualSyncDialogShow(boolean show) {
        // Writes the same key that showManualPairDialog reads.
        appPreferences.edit().putBoolean(KEY_SHOW_MANUAL_PAIR_DIALOG, show).apply();
    }

    /**
     * @return <code>true</code> if the retrieved application version is different from the stored one
     * <br><code>false</code> if both values are equal
     */
    public boolean updateApplicationVersion(int newVersionCode) {
        // -1 marks that no version has been stored in this file yet.
        int oldSavedVersion = appPreferences.getInt(KEY_APP_VERSION, -1);
        SharedPreferences.Editor editor = appPreferences.edit();
        editor.putInt(KEY_APP_VERSION, newVersionCode);
        // Only when a version was stored before and no what's-new version exists yet is the
        // resource's current what's-new version saved as the baseline; when nothing was stored
        // before, no baseline is saved, so shouldDisplayWhatsNew returns false.
        if (oldSavedVersion != -1 && (!appPreferences.contains(KEY_WHATS_NEW_VERSION))) {
            String whatsNewVersion = context.getResources().getString(R.string.whats_new_version);
            editor.putString(KEY_WHATS_NEW_VERSION, whatsNewVersion);
        }
        // The new version code and the optional baseline are committed together in one apply.
        editor.apply();

        // True when nothing was stored before too, because the -1 marker differs from the new
        // code; e.g. stored 12 and new 13 returns true, stored 13 and new 13 returns false.
        return oldSavedVersion != newVersionCode;
    }

    public void setPendingBackgroundNoteUpdates(boolean pendingUpdates) {
        appPreferences.edit().putBoolean(KEY_PENDING_BACKGROUND_NOTE_UPDATES, pendingUpdates).apply();
    }

    public boolean hasPendingBackgroundNoteUpdates() {
        return appPreferences.getBoolean(KEY_PENDING_BACKGROUND_NOTE_UPDATES, false);
    }

    public void setKeySplitHintShown(@SplitHints int hintShown) {
        appPreferences.edit().putInt(KEY_SPLIT_HINT_SHOWN, hintShown).apply();
    }

    public boolean isOrientationSelectedOnPairing() {
        return appPreferences.getBoolean(KEY_ORIENTATION_IS_SELECTED_ON_PAIRING, false);
    }

    public void setIsOrientationSelectedOnPairing(boolean isOrientationSelected) {
        appPreferences.edit().putBoolean(KEY_ORIENTATION_IS_SELECTED_ON_PAIRING, isOrientationSelected).apply();
    }

    public void setReloadingThumbs(boolean reloaded) {
        appPreferences.edit().putBoolean(KEY_RELOAD_THUMBS_NEW_VERSION, reloaded).apply();
    }

    public boolean isReloadingThumbs() {
        // Returns true until setReloadingThumbs(false) has been stored.
        return appPreferences.getBoolean(KEY_RELOAD_THUMBS_NEW_VERSION, true);
    }

    @SplitHints
    public int getSplitHintShown() {
        // SPLIT_HINT_NONE when nothing has been stored.
        return appPreferences.getInt(KEY_SPLIT_HINT_SHOWN, SPLIT_HINT_NONE);
    }

    /**
     * Checks if the what's new version of the app is newer than the stored version and if
     * you should display whats new dialog
     *
     * @return <code>true</code> if a version is stored and the what's new version is newer than it
     * <br><code>false</code> otherwise
     */
    public boolean shouldDisplayWhatsNew() {
        boolean displayWhatsNew = false;
        String whatsNewVersion = context.getResources().getString(R.string.whats_new_version);
        String storedVersion = appPreferences.getString(KEY_WHATS_NEW_VERSION, null);
        if (storedVersion != null){
            // Only a positive result from PreferenceUtils.compareVersions(resource, stored) shows
            // the dialog; zero or negative keeps it hidden.
            if (PreferenceUtils.compareVersions(whatsNewVersion, storedVersion) > 0){
                displayWhatsNew = true;
            } else {
                displayWhatsNew = false;
            }
        }

        return displayWhatsNew;
    }

    /**
     * Stores the installed package's versionName, not the what's-new resource string, as the new
     * baseline, so shouldDisplayWhatsNew stays false until the resource string compares greater
     * than it.
     */
    public void setWhatsNewDisplayed() {
        final PackageManager pm = context.getPackageManager();
        try {
            // getPackageInfo can throw NameNotFoundException; in that case nothing is written and
            // the earlier baseline stays.
            final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            appPreferences.edit().putString(KEY_WHATS_NEW_VERSION, currentVersion).apply();
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
        }
    }

    /**
     * Advances the stored counter and builds the name from it: a missing key counts as 0, so the
     * first name uses 1; the counter wraps after 9999, e.g. stored 9999 becomes 10000, is reset to
     * 0, and 0 is both stored and used.
     */
    public String getExportFileName() {
        int counter;
        if (appPreferences.contains(KEY_EXPORT_FILE_NAME_COUNTER)) {
            counter = appPreferences.getInt(KEY_EXPORT_FILE_NAME_COUNTER, 0);
        } else {
            counter = 0;
            setExportFileNameID(counter);
        }

        counter++;
        if (counter >= 10000) {
            counter = 0;
        }

        // The counter is saved after the id is built, so the next call advances from this value.
        String exportId = PreferenceUtils.getExportId(counter);
        setExportFileNameID(counter);
        // Every name carries the fixed "WCM" prefix before the id from
        // PreferenceUtils.getExportId.
        return "WCM" + exportId;
    }

    public void setExportFileNameID(int id) {
        appPreferences.edit().putInt(KEY_EXPORT_FILE_NAME_COUNTER, id).apply();
    }

    public void setInBluetoothOffMode(boolean inBluetoothOffMode) {
        appPreferences.edit().putBoolean(KEY_BLUETOOTH_MODE, inBluetoothOffMode).apply();
    }

    public boolean isInBluetoothOffMode() {
        return appPreferences.getBoolean(KEY_BLUETOOTH_MODE, false);
    }

    public void setLocalMigrationNeeded(boolean localMigrationNeeded) {
        appPreferences.edit().putBoolean(KEY_LOCAL_MIGRATION_NEEDED, localMigrationNeeded).apply();
    }

    public boolean isLocalMigrationNeeded() {
        return appPreferences.getBoolean(KEY_LOCAL_MIGRATION_NEEDED, false);
    }

    public void setServerMigrationNeeded(boolean serverMigrationNeeded) {
        appPreferences.edit().putBoolean(KEY_SERVER_MIGRATION_NEEDED, serverMigrationNeeded).apply();
    }

    public boolean isServerMigrationNeeded() {
        return appPreferences.getBoolean(KEY_SERVER_MIGRATION_NEEDED, false);
    }

    /**
     * Get last known visible position index in the Library screen.
     *
     * @return position index
     */
    public int getKeyLibraryVisiblePosition() {
        return appPreferences.getInt(KEY_LIBRARY_VISIBLE_POSITION, SCROLL_TO_BOTTOM);
    }

    /**
     * Set last or latest visible position in the Library screen.
     *
     * @param visiblePosition last known or latest position
     */
    public void setKeyLibraryVisiblePosition(int visiblePosition) {
        appPreferences.edit().putInt(KEY_LIBRARY_VISIBLE_POSITION, visiblePosition).apply();
    }

    /**
     * Sets states of shadowMigrationNeeded.
     *
     * @param shadowMigrationNeeded value to be saved
     */
    public void setShadowMigrationNeeded(boolean shadowMigrationNeeded) {
        appPreferences.edit().putBoolean(KEY_SHADOW_MIGRATION_NEEDED, shadowMigrationNeeded).apply();
    }

    /**
     * Gets states of shadowMigrationNeeded.
     *
     * @return value of shadowMigrationNeeded
     */
    public boolean isShadowMigrationNeeded() {
        // Defaults to true, so shadow migration counts as needed until false is stored.
        return appPreferences.getBoolean(KEY_SHADOW_MIGRATION_NEEDED, true);
    }

    public boolean shouldDisplayWhatsNewPromo() {
        // Starts true and becomes false after setShowWhatsNewPromo; no method here sets it back to
        // true.
        return appPreferences.getBoolean(KEY_SHOW_WHATS_NEW_2_3_5, true);
    }

    public void setShowWhatsNewPromo() {
        appPreferences.edit().putBoolean(KEY_SHOW_WHATS_NEW_2_3_5, false).apply();
    }

    public void setGoogleAnalyticsEnabled(boolean isGoogleAnalyticsEnabled) {
        appPreferences.edit().putBoolean(KEY_USE_GOOGLE_ANALYTICS, isGoogleAnalyticsEnabled).apply();
    }

    public boolean isGoogleAnalyticsEnabled() {
        // Defaults to true when no choice has been stored; this key is separate from the
        // tracking-disabled key read by getGoogleAnalyticsTrackingDisabled.
        return appPreferences.getBoolean(KEY_USE_GOOGLE_ANALYTICS, true);
    }

}
