/*
 * Wraps one private SharedPreferences file behind typed getters and setters for app flags,
 * counters and per-user values. A single instance is created lazily by getInstance and keeps the
 * first Context it receives. Every method then reads or writes through that one SharedPreferences
 * object. Writes use apply(), so the in-memory value changes at once while the disk write happens
 * in the background. Tip and promo counters combine a resource default, a decrement on every read
 * and a -1 sentinel, and the export-name counter wraps at 10000.
 */
package com.renreria.mate.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.renreria.mate.persistence.PreferenceUtils;
import com.renreria.mate.uicommon.utils.ThumbSize;
import com.renreria.preferences.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppPreferences {

    private static final String KEY_EULA_IS_ACCEPTED = "eulaV2IsAccepted";
    private static final String KEY_PRIVACY_POLICY_ACCEPTED = "privacyPolicyAccepted";
    private static final String KEY_APPLICATION_ID = "applicationID";
    private static final String KEY_PREVIEW_HINT_SHOWN = "previewHintShown";
    private static final String KEY_SPLIT_HINT_SHOWN = "splitHintShown";
    /**
     * Used only as a prefix: getFailedMigrationsCountKey appends "_" and a user id, so each user
     * gets a separate attempts counter.
     */
    private static final String PREFS_FAILED_MIGRATIONS_COUNT = "failedMigrationsCount";

    /**
     * These four keys are bound to CountedEventType constants and hold countdown values rather
     * than booleans; see getEventCount for how they change.
     */
    private static final String KEY_COUNTED_EVENT_LED_TIPS = "ledTipsCounter";
    private static final String KEY_COUNTED_EVENT_ACCESSORIES_PROMO = "accessoriesPromoCounter";
    private static final String KEY_COUNTED_EVENT_BAMBOO_PAPER_PROMO = "bambooPaperPromoCounter";
    private static final String KEY_COUNTED_EVENT_APP_SURVEY = "appSurveyCounter";

    private static final String KEY_FIRST_TIME_LIVE_MODE = "firstTimeLiveMode";

    private static final String KEY_PENDING_BACKGROUND_NOTE_UPDATES = "hasTransferredNotesInBackground";

    private static final String KEY_WHATS_NEW_VERSION = "whatsNewVersion";
    private static final String KEY_EXPORT_FILE_NAME_COUNTER = "exportFileNameCounter";
    private static final String KEY_LIBRARY_THUMB_SIZE = "thumbSize";
    private static final String KEY_NIMBUS_MIGRATION_COMPLETED = "nimbusMigrationCompleted";
    private static final String KEY_MONTBLANC_MIGRATION_COMPLETED = "montblancMigrationCompleted";
    private static final String SHOW_WHATS_NEW_4_5_0 = "showWhatsNew 4.5.0";
    private static final String SHOW_WHATS_NEW_3_8_0 = "showWhatsNew 3.8.0";
    private static final String KEY_USE_GOOGLE_ANALYTICS = "useGoogleAnalytics";
    private static final String KEY_LOCAL_MIGRATION_NEEDED = "localMigrationNeeded";
    private static final String KEY_DEFAULT_TEMPLATE = "defaultTemplate";
    private static final String KEY_ADD_TEMPLATE_FTE = "addTemplateFte";
    private static final String KEY_ONBOARDING_COMPLETED = "onBoardingPassed";
    private static final String KEY_TRACK_FIRST_STROKE = "trackFirstStroke";
    private static final String KEY_SHOW_INITIAL_LOGIN = "showInitialLogin";
    private static final String KEY_SHOW_MANUAL_PAIR_DIALOG = "showManualPairDialog";
    private static final String KEY_UPDATE_GOOGLE_ANALYTICS = "updateGoogleAnalytics";

    /**
     * Stored as plain ints under the split and preview hint keys; SPLIT_HINT_NONE is also the
     * value returned when nothing has been stored yet.
     */
    public static final int SPLIT_HINT_NONE = 0;
    public static final int SPLIT_HINT_FIRST = 1;
    public static final int SPLIT_HINT_SECOND = 2;
    public static final int SPLIT_HINT_THIRD = 3;
    public static final int SPLIT_HINT_FOURTH = 4;

    static final String KEY_ORIENTATION = "orientation";

    /**
     * Combined as "storageUserId_" plus a user id, so one preference entry exists per user id
     * passed to setStorageUserId.
     */
    private static final String KEY_STORAGE_USER_ID_PREFIX = "storageUserId";
    private static final String KEY_APP_MIN_VERSION = "\u0430ppMinVersion";

    // SharedPreferences name
    private static final String APP_PREF_NAME = ".pref";

    /**
     * Kept for later resource lookups (counter defaults, whats-new version) and package info, not
     * only for opening the preferences file.
     */
    private final Context context;

    private static AppPreferences instance;
    private SharedPreferences appPreferences;

    /**
     * Lazily creates the shared instance on first call; the Context passed later is ignored, so
     * the first caller's Context is the one retained for the object's lifetime.
     */
    protected static AppPreferences getInstance(Context context) {
        if(instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    private AppPreferences(Context context) {
        this.context = context;
        // The file name is the package name followed by ".pref", opened in private mode so only
        // this app's processes can read it.
        appPreferences = context.getSharedPreferences(context.getPackageName() + APP_PREF_NAME,
                Context.MODE_PRIVATE);
    }

    protected SharedPreferences getAppPreferences() {
        return appPreferences;
    }

    public void setAddTemplateFte(boolean isFte) {
        appPreferences.edit().putBoolean(KEY_ADD_TEMPLATE_FTE, isFte).apply();
    }

    public boolean isAddTemplateFte() {
        // Defaults to true, so the add-template first-time experience counts as pending until
        // something stores false.
        return appPreferences.getBoolean(KEY_ADD_TEMPLATE_FTE, true);
    }

    public void setDefaultTemplate(String defaultTemplate) {
        appPreferences.edit().putString(KEY_DEFAULT_TEMPLATE, defaultTemplate).apply();
    }

    public String getDefaultTemplate() {
        return appPreferences.getString(KEY_DEFAULT_TEMPLATE, null);
    }

    public void setOnBoardingCompleted(boolean completed) {
        appPreferences.edit().putBoolean(KEY_ONBOARDING_COMPLETED, completed).apply();
    }

    public boolean isOnBoardingCompleted() {
        return appPreferences.getBoolean(KEY_ONBOARDING_COMPLETED, false);
    }

    public void setOnEulaAccepted(boolean isAccepted) {
        appPreferences.edit().putBoolean(KEY_EULA_IS_ACCEPTED, isAccepted).apply();
    }

    public boolean isEulaAccepted() {
        return appPreferences.getBoolean(KEY_EULA_IS_ACCEPTED, false);
    }

    public void setPrivacyPolicyAccepted(boolean isAccepted) {
        appPreferences.edit().putBoolean(KEY_PRIVACY_POLICY_ACCEPTED, isAccepted).apply();
    }

    public boolean isPrivacyPolicyAccepted() {
        return appPreferences.getBoolean(KEY_PRIVACY_POLICY_ACCEPTED, false);
    }

    public void setTrackFirstStroke(boolean completed) {
        appPreferences.edit().putBoolean(KEY_TRACK_FIRST_STROKE, completed).apply();
    }

    public boolean isTrackFirstStroke() {
        // Defaults to true, meaning first-stroke tracking is on until explicitly cleared.
        return appPreferences.getBoolean(KEY_TRACK_FIRST_STROKE, true);
    }

    public void setLibraryThumbnailSize(ThumbSize thumbSize) {
        appPreferences.edit().putInt(KEY_LIBRARY_THUMB_SIZE, thumbSize.getValue()).apply();
    }

    /**
     * Only a stored value equal to SMALL's value yields SMALL; a missing key defaults to BIG's
     * value, and any other stored int also maps to BIG.
     */
    public ThumbSize getLibraryThumbnailSize() {
        if (appPreferences.getInt(KEY_LIBRARY_THUMB_SIZE, ThumbSize.BIG.getValue()) == ThumbSize.SMALL.getValue()) {
            return ThumbSize.SMALL;
        } else {
            return ThumbSize.BIG;
        }
    }

    public void setApplicationId(String appId) {
        appPreferences.edit().putString(KEY_APPLICATION_ID, appId).apply();
    }

    public String getApplicationId() {
        return appPreferences.getString(KEY_APPLICATION_ID, null);
    }

    /**
     * Writing null through SharedPreferences.Editor.putString removes the key, so getApplicationId
     * afterwards falls back to its null default.
     */
    public void clearApplicationId() {
        setApplicationId(null);
    }

    /**
     * Each call goes through getEventCount, which decrements the stored counter, so merely asking
     * whether to show the tips consumes one step of the countdown.
     */
    public boolean shouldDisplayLedTips() {
        return getEventCount(CountedEventType.LED_TIPS) == 0;
    }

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
     * Counts down one step per call and persists the new value. Example with a resource default of
     * 3: the calls return 2, 1 and 0, so shouldDisplay is true on the third call and stays true (0
     * is not decremented) until setEventCountReached stores -1, after which every call returns -1.
     */
    private int getEventCount(CountedEventType type) {
        int counterResId = 0;
        switch (type) {
            case LED_TIPS: counterResId = R.integer.led_tips_counter; break;
            case ACCESSORIES_PROMO: counterResId = R.integer.accessories_promo_counter; break;
            case BAMBOO_PAPER_PROMO: counterResId = R.integer.bamboo_paper_promo_counter; break;
            case APP_SURVEY: counterResId = R.integer.user_survey_dialog_count; break;
        }

        // The resource value only matters while the key is absent; once a count has been written,
        // the stored value wins even if the resource changes.
        int defaultCount = context.getResources().getInteger(counterResId);
        int count = appPreferences.getInt(type.key, defaultCount);
        // Values of 0 or below are returned unchanged and not rewritten, which keeps both the "due
        // now" state and the -1 sentinel stable.
        if (count > 0) {
            count--;
            appPreferences.edit().putInt(type.key, count).apply();
        }
        return count;
    }

    /**
     * -1 is below the "> 0" decrement threshold and not equal to 0, so the matching shouldDisplay
     * method returns false from then on.
     */
    private void setEventCountReached(CountedEventType type) {
        appPreferences.edit().putInt(type.key, -1).apply();
    }

    public boolean showManualSyncDialog() {
        return appPreferences.getBoolean(KEY_SHOW_MANUAL_PAIR_DIALOG, true);
    }

    public void setManualSyncDialogShow(boolean show) {
        appPreferences.edit().putBoolean(KEY_SHOW_MANUAL_PAIR_DIALOG, show).apply();
    }

    public void setPendingBackgroundNoteUpdates(boolean pendingUpdates) {
        appPreferences.edit().putBoolean(KEY_PENDING_BACKGROUND_NOTE_UPDATES, pendingUpdates).apply();
    }

    /**
     * Retained only in source, so it has no effect at run time; any int is accepted and stored as
     * given.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SplitHints{}

    public void setKeySplitHintShown(@SplitHints int hintShown) {
        appPreferences.edit().putInt(KEY_SPLIT_HINT_SHOWN, hintShown).apply();
    }

    @SplitHints
    public int getSplitHintShown() {
        return appPreferences.getInt(KEY_SPLIT_HINT_SHOWN, SPLIT_HINT_NONE);
    }

    public void setPreviewHintShown(@SplitHints int hintShown) {
        appPreferences.edit().putInt(KEY_PREVIEW_HINT_SHOWN, hintShown).apply();
    }

    @SplitHints
    public int getPreviewHintShown() {
        return appPreferences.getInt(KEY_PREVIEW_HINT_SHOWN, SPLIT_HINT_NONE);
    }

    /**
     * Returns false while no version has been saved, so the dialog is never due before
     * setWhatsNewDisplayed has run once. After that, it is due whenever compareVersions gives a
     * positive result for the resource version against the saved one.
     */
    public boolean shouldDisplayWhatsNew() {
        String latestVersion = context.getResources().getString(R.string.whats_new_version);
        String savedVersion = appPreferences.getString(KEY_WHATS_NEW_VERSION, null);
        return savedVersion != null && PreferenceUtils.compareVersions(latestVersion, savedVersion) > 0;
    }

    /**
     * Stores the installed app's versionName, not the resource version used in
     * shouldDisplayWhatsNew; if the package lookup fails, nothing is written and the previous
     * state remains.
     */
    public void setWhatsNewDisplayed() {
        final PackageManager packageManager = context.getPackageManager();
        try {
            String versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
            appPreferences.edit().putString(KEY_WHATS_NEW_VERSION, versionName).apply();
        } catch (PackageManager.NameNotFoundException ignored) {}
    }

    /**
     * Increments and persists the counter, then builds the name from it. Example: with no stored
     * counter the first call stores 1 and returns "WCM" plus getExportId(1); a stored 9999 becomes
     * 10000, wraps to 0 and is stored as 0. Stored values therefore stay in 0 to 9999.
     */
    public String getExportFileName() {
        int exportFileNameId;
        if (appPreferences.contains(KEY_EXPORT_FILE_NAME_COUNTER)) {
            exportFileNameId = appPreferences.getInt(KEY_EXPORT_FILE_NAME_COUNTER, 0);
        } else {
            exportFileNameId = 0;
            // This write of 0 is superseded by the write further down in the same call, since the
            // counter is incremented before being stored again.
            setExportFileNameID(exportFileNameId);
        }
        exportFileNameId++;
        if (exportFileNameId >= 10000) {
            exportFileNameId = 0;
        }
        setExportFileNameID(exportFileNameId);
        return "WCM" + PreferenceUtils.getExportId(exportFileNameId);
    }
    
    private void setExportFileNameID(int id){
        appPreferences.edit().putInt(KEY_EXPORT_FILE_NAME_COUNTER, id).apply();
    }

    public void setLocalMigrationNeeded(boolean localMigrationNeeded) {
        appPreferences.edit().putBoolean(KEY_LOCAL_MIGRATION_NEEDED, localMigrationNeeded).apply();
    }

    public boolean isLocalMigrationNeeded() {
        return appPreferences.getBoolean(KEY_LOCAL_MIGRATION_NEEDED, false);
    }

    public boolean shouldDisplayWhatsNewPromo() {
        // Defaults to true, so the promo is due on a fresh install and stays due until
        // setShowWhatsNewPromo stores false; there is no way here to set it back to true.
        return appPreferences.getBoolean(SHOW_WHATS_NEW_4_5_0, true);
    }

    public void setShowWhatsNewPromo() {
        appPreferences.edit().putBoolean(SHOW_WHATS_NEW_4_5_0, false).apply();
    }

    public boolean shouldDisplayWhatsNewSemantic() {
        return appPreferences.getBoolean(SHOW_WHATS_NEW_3_8_0, true);
    }

    public void setShowWhatsNewSemantic() {
        appPreferences.edit().putBoolean(SHOW_WHATS_NEW_3_8_0, false).apply();
    }

    public void setGoogleAnalyticsEnabled(boolean isGoogleAnalyticsEnabled) {
        appPreferences.edit().putBoolean(KEY_USE_GOOGLE_ANALYTICS, isGoogleAnalyticsEnabled).apply();
    }

    public boolean isGoogleAnalyticsEnabled() {
        // Analytics counts as enabled by default when the user has not stored a choice.
        return appPreferences.getBoolean(KEY_USE_GOOGLE_ANALYTICS, true);
    }

    public void setMontblancContentMigrationCompleted(boolean isCompleted) {
        appPreferences.edit().putBoolean(KEY_MONTBLANC_MIGRATION_COMPLETED, isCompleted).apply();
    }

    public boolean isMontblancContentMigrationCompleted() {
        return appPreferences.getBoolean(KEY_MONTBLANC_MIGRATION_COMPLETED, false);
    }

    public void setNimbusMigrationCompleted(boolean isCompleted) {
        appPreferences.edit().putBoolean(KEY_NIMBUS_MIGRATION_COMPLETED, isCompleted).apply();
    }

    public boolean isNimbusMigrationCompleted() {
        return appPreferences.getBoolean(KEY_NIMBUS_MIGRATION_COMPLETED, false);
    }

    public void setShowInitialLogin(boolean value) {
        appPreferences.edit().putBoolean(KEY_SHOW_INITIAL_LOGIN, value).apply();
    }

    public boolean showInitialLogin() {
        return appPreferences.getBoolean(KEY_SHOW_INITIAL_LOGIN, true);
    }

    public void setGoogleAnalyticsUpdated(boolean updated) {
        appPreferences.edit().putBoolean(KEY_UPDATE_GOOGLE_ANALYTICS, updated).apply();
    }

    public boolean isGoogleAnalyticsUpdated() {
        return appPreferences.getBoolean(KEY_UPDATE_GOOGLE_ANALYTICS, false);
    }

    public void setAppMinVersion(String minVersion) {
        appPreferences.edit().putString(KEY_APP_MIN_VERSION, minVersion).apply();
    }

    public String getAppMinVersion() {
        return appPreferences.getString(KEY_APP_MIN_VERSION, null);
    }

    public void setStorageUserId(String nimbusUserId, String storageUserId) {
        // A null nimbusUserId becomes the text "null" through string concatenation, so all null
        // callers share one entry.
        appPreferences.edit().putString(getStorageUserIdKey(nimbusUserId), storageUserId).apply();
    }

    public String getStorageUserId(String nimbusUserId) {
        return appPreferences.getString(getStorageUserIdKey(nimbusUserId), null);
    }

    private String getStorageUserIdKey(String nimbusUserId) {
        return KEY_STORAGE_USER_ID_PREFIX + "_" + nimbusUserId;
    }

    private String getFailedMigrationsCountKey(String userId) {
        return PREFS_FAILED_MIGRATIONS_COUNT + "_" + userId;
    }

    public int getNimbusMigrationAttempts(String userId) {
        return appPreferences.getInt(getFailedMigrationsCountKey(userId), 0);
    }

    /**
     * The Integer is unboxed for putInt, so passing null throws a NullPointerException before
     * anything is written.
     */
    public void setNimbusMigrationAttempts(String userId, Integer attempts) {
        appPreferences.edit().putInt(getFailedMigrationsCountKey(userId), attempts).apply();
    }

    /**
     * Ties each countdown to its preference key; getEventCount separately maps each constant to an
     * integer resource holding its starting count.
     */
    private enum CountedEventType{

        LED_TIPS(KEY_COUNTED_EVENT_LED_TIPS),
        ACCESSORIES_PROMO(KEY_COUNTED_EVENT_ACCESSORIES_PROMO),
        BAMBOO_PAPER_PROMO(KEY_COUNTED_EVENT_BAMBOO_PAPER_PROMO),
        APP_SURVEY(KEY_COUNTED_EVENT_APP_SURVEY);

        final String key;

        CountedEventType(String key) {
            this.key = key;
        }
    }
}
