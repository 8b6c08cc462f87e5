/*
 * Keeps account and cloud-sync settings in one private SharedPreferences file whose name is the
 * app's package name plus a fixed suffix, behind a lazily built process-wide instance. Each setter
 * opens its own editor and calls apply(), so the in-memory value changes at once and the disk
 * write happens later. Each getter passes a default that is used while the key is absent.
 * Registered pad types and migrated user ids are kept as string sets, changed by reading a copy,
 * editing it and writing the whole set back. Code in this package reaches the instance through
 * Preferences.getInkspaceAccountPreferences.
 */
package com.renreria.mate.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.smartpad.enums.DeviceType;

import java.util.HashSet;
import java.util.Set;

public class InkSpaceAccountPreferences {


    /**
     * A listener registered through setOnSharedPreferenceChangeListener receives these exact
     * strings as the changed key, so callers can compare against them.
     */
    public static final String KEY_CLOUD_SYNC_ENABLED = "sync.enabled";
    public static final String KEY_CLOUD_SYNC_ENABLED_OVER_CELLULAR = "sync.enabled.over.cellular";
   //Keys
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_ACCESS_TOKEN_2 = "accessToken.v.2.0";
    private static final String KEY_CLOUD_HWR_LANGUAGE = "hwr.language";
    private static final String KEY_CLOUD_SDK_VERSION_OUTDATED = "sdk.version.outdated";
    private static final String KEY_REGISTERED_DEVICES = "registerDevices";
    private static final String KEY_CLOUD_USER_NAME = "user.email";
    private static final String KEY_PREVIEW_GENERATION_INDEX = "renreria.cloud.init.preview.generation.index.key";
    private static final String KEY_INIT_DOWNLOAD = "wcom.cloud.init.download.key";
    private static final String KEY_PREVIEW_GENERATED = "renreria.cloud.init.preview.generation.key";
    private static final String KEY_NIMBUS_MIGRATION_PROGRESS_TYPE = "nimbus.migration.progress.type";
    private static final String KEY_NIMBUS_MIGRATED_USERS = "nimbus.migrated.users";
    private static final String KEY_NIMBUS_DIRECT_SERVER_MIGRATION = "nimbus.migration.direct";
    private static final String KEY_NIMBUS_MIGRATION_PROGRESS = "nimbus.migration.progress";

    /**
     * Appended to the app's package name to form the preference file name.
     */
    private static final String INK_SPACE_ACCOUNT_PREF_NAME = ".pref.sync";
    /**
     * These strings are what the registered-devices set stores for each supported pad type.
     * removeDeviceToRegister expects one of these strings, not an enum name.
     */
    private static final String DISCOVERY_TYPE_VALUE = "smartpad.discovery";
    private static final String COLUMBIA_CONSUMER_TYPE_VALUE = "smartpad.columbia";
    private static final String COLUMBIA_CREATIVE_TYPE_VALUE = "smartpad.columbia_creative";
    private static final String VIPER_TYPE_VALUE = "smartpad.viper";

    /**
     * volatile lets a thread that skips the lock in getInstance still see a fully constructed
     * object.
     */
    private static volatile InkSpaceAccountPreferences instance;
    private static final Object locker = new Object();

    private SharedPreferences inkSpacePreferences;

    /**
     * The unlocked test avoids taking the lock once the instance exists. The second test inside
     * the lock stops two threads that both saw null from building two instances. Only the first
     * caller's context is used; contexts passed later are ignored.
     */
    protected static InkSpaceAccountPreferences getInstance(Context context){
        if(instance == null){
            synchronized (locker){
                if(instance == null){
                    instance = new InkSpaceAccountPreferences(context);
                }
            }
        }
        return instance;
    }

    private InkSpaceAccountPreferences(Context context) {
        inkSpacePreferences =  context.getSharedPreferences(context.getPackageName() + INK_SPACE_ACCOUNT_PREF_NAME,
                Context.MODE_PRIVATE);
    }


    public long getContentQuotaInGb(){
        return 0;
    }

    public String getOldAccessToken(){
        return inkSpacePreferences.getString(KEY_ACCESS_TOKEN,"");
    }

    public String getAccessToken(){
        return inkSpacePreferences.getString(KEY_ACCESS_TOKEN_2,null);
    }

    public void clearAccessTokens(){
        // Putting null for a key removes it. Afterwards getOldAccessToken returns "" and
        // getAccessToken returns null.
        inkSpacePreferences.edit().putString(KEY_ACCESS_TOKEN, null).apply();
        inkSpacePreferences.edit().putString(KEY_ACCESS_TOKEN_2, null).apply();
    }

    public boolean hasRightCollaboration(){
        return false;
    }


    public void setCloudSyncEnabled(boolean isEnabled) {
        inkSpacePreferences.edit().putBoolean(KEY_CLOUD_SYNC_ENABLED, isEnabled).apply();
    }

    public void setCloudSyncEnabledOverCellular(boolean isEnabled) {
        inkSpacePreferences.edit().putBoolean(KEY_CLOUD_SYNC_ENABLED_OVER_CELLULAR, isEnabled).apply();
    }

    /**
     * Writes the values the getters fall back to: index 0, preview not generated, initial download
     * pending, sync on and cellular off. These five keys then read as they would on a fresh file.
     * Tokens, registered devices and the other keys keep their values.
     */
    public void resetSyncOptions() {
        inkSpacePreferences.edit().putInt(KEY_PREVIEW_GENERATION_INDEX, 0).apply();
        inkSpacePreferences.edit().putBoolean(KEY_PREVIEW_GENERATED, false).apply();
        inkSpacePreferences.edit().putBoolean(KEY_INIT_DOWNLOAD, true).apply();
        inkSpacePreferences.edit().putBoolean(KEY_CLOUD_SYNC_ENABLED, true).apply();
        inkSpacePreferences.edit().putBoolean(KEY_CLOUD_SYNC_ENABLED_OVER_CELLULAR, false).apply();
    }


    public boolean getCloudSyncEnabled() {
        return inkSpacePreferences.getBoolean(KEY_CLOUD_SYNC_ENABLED, true);
    }


    public boolean getCloudSyncEnabledOverCellular() {
        return inkSpacePreferences.getBoolean(KEY_CLOUD_SYNC_ENABLED_OVER_CELLULAR, false);
    }

    public void setCloudSDKVersionOutdated(boolean isOutdated) {
        inkSpacePreferences.edit().putBoolean(KEY_CLOUD_SDK_VERSION_OUTDATED, isOutdated).apply();
    }

    public boolean getCloudSDKVersionOutdated() {
        return inkSpacePreferences.getBoolean(KEY_CLOUD_SDK_VERSION_OUTDATED, false);
    }


    public void setCloudHWRLanguage(String language){
         inkSpacePreferences.edit().putString(KEY_CLOUD_HWR_LANGUAGE, language).apply();
    }

    public String getCloudHWRLanguage(){
        // Returns "en_US" until a language has been set.
        return inkSpacePreferences.getString(KEY_CLOUD_HWR_LANGUAGE, "en_US");
    }

    private void setRegisterDevices(Set<String> registerDevices) {
        inkSpacePreferences.edit().putStringSet(KEY_REGISTERED_DEVICES, registerDevices).apply();
    }

    public Set<String> getRegisterDevices() {
        // The set returned by getStringSet must not be modified, so a copy is returned. Callers
        // may edit the copy, but changes persist only when written back through
        // setRegisterDevices.
        return new HashSet<>(inkSpacePreferences.getStringSet(KEY_REGISTERED_DEVICES, new HashSet<String>()));
    }

    /**
     * Adding a type already in the set leaves it unchanged. Any type other than the four listed
     * throws before anything is written.
     */
    public void addDeviceToRegister(DeviceType deviceType) {
        Set<String> devices = getRegisterDevices();
        switch (deviceType) {
            case DISCOVERY:
                devices.add(DISCOVERY_TYPE_VALUE);
                break;
            case COLUMBIA_CONSUMER:
                devices.add(COLUMBIA_CONSUMER_TYPE_VALUE);
                break;
            case COLUMBIA_CREATIVE:
                devices.add(COLUMBIA_CREATIVE_TYPE_VALUE);
                break;
            case VIPER:
                devices.add(VIPER_TYPE_VALUE);
                break;
            default:
                throw new IllegalArgumentException("Unknown Type");
        }
        setRegisterDevices(devices);
    }

    /** A device type of the newer device SDK is stored as the pad type of the same name. */
    public void addDeviceToRegister(InkDeviceType deviceType) {
        // DeviceType.valueOf throws IllegalArgumentException when the pad enum has no constant
        // with the same name.
        addDeviceToRegister(DeviceType.valueOf(deviceType.name()));
    }

    /**
     * Takes the stored string, such as the value kept for VIPER, not an enum. If the string is
     * absent, the set stays as it was but is still rewritten.
     */
    public void removeDeviceToRegister( String deviceType) {
        Set<String> devices = getRegisterDevices();
        devices.remove(deviceType);
        setRegisterDevices(devices);
    }

    public long getContentUsage(){
        return inkSpacePreferences.getLong("0",0);
    }

    public String getRenreriaCloudUserName() {
        return inkSpacePreferences.getString(KEY_CLOUD_USER_NAME,null);
    }

    public boolean isInitDownload(){
        return inkSpacePreferences.getBoolean(KEY_INIT_DOWNLOAD, true);
    }

    public void setInitDownload(boolean isStarted){
        inkSpacePreferences.edit().putBoolean(KEY_INIT_DOWNLOAD, isStarted).apply();
    }

    public void setPreviewGenerated(boolean isGenerated){
        inkSpacePreferences.edit().putBoolean(KEY_PREVIEW_GENERATED, isGenerated).apply();
    }

    public boolean isPreviewGenerated(){
        return inkSpacePreferences.getBoolean(KEY_PREVIEW_GENERATED, false);
    }

    public void setPreviewGenerationIndex(int index) {
        inkSpacePreferences.edit().putInt(KEY_PREVIEW_GENERATION_INDEX, index).apply();
    }

    public int getPreviewGenerationIndex() {
        return inkSpacePreferences.getInt(KEY_PREVIEW_GENERATION_INDEX, 0);
    }


    /**
     * The listener is called for changes to any key in this file. SharedPreferences holds
     * listeners only weakly, so the caller must keep a reference for callbacks to continue.
     */
    public void setOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        inkSpacePreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /** 0 while no migration to the Nimbus account was started, 1 once it was. */
    public int getNimbusMigrationProgressType() {
        return inkSpacePreferences.getInt(KEY_NIMBUS_MIGRATION_PROGRESS_TYPE, 0);
    }

    public void setNimbusMigrationProgressType(int type) {
        inkSpacePreferences.edit().putInt(KEY_NIMBUS_MIGRATION_PROGRESS_TYPE, type).apply();
    }

    public boolean isUserNimbusMigrationCompleted(String userId) {
        // Reads the stored set without copying, which is allowed because it is not modified. A
        // user id that was never added gives false.
        return inkSpacePreferences.getStringSet(KEY_NIMBUS_MIGRATED_USERS, new HashSet<String>()).contains(userId);
    }

    public void setUserNimbusMigrationCompleted(String userId) {
        // Copied before adding for the same reason as in getRegisterDevices. Adding an id that is
        // already present changes nothing.
        Set<String> users = new HashSet<>(inkSpacePreferences.getStringSet(KEY_NIMBUS_MIGRATED_USERS, new HashSet<String>()));
        users.add(userId);
        inkSpacePreferences.edit().putStringSet(KEY_NIMBUS_MIGRATED_USERS, users).apply();
    }

    /** True when the server moved the account's documents itself (the migration worker's request). */
    public boolean isDirectNimbusServerMigration() {
        return inkSpacePreferences.getBoolean(KEY_NIMBUS_DIRECT_SERVER_MIGRATION, false);
    }

    public void setDirectNimbusServerMigration(boolean isDirect) {
        inkSpacePreferences.edit().putBoolean(KEY_NIMBUS_DIRECT_SERVER_MIGRATION, isDirect).apply();
    }

    /** How far the migration got, in percent. */
    public int getNimbusMigrationProgress() {
        return inkSpacePreferences.getInt(KEY_NIMBUS_MIGRATION_PROGRESS, 0);
    }

    public void setNimbusMigrationProgress(int progress) {
        inkSpacePreferences.edit().putInt(KEY_NIMBUS_MIGRATION_PROGRESS, progress).apply();
    }

    public void setDownloadingExportLanguage(boolean isDownloading) {
        // The key is a literal that is not among the constants, so the getter below must use the
        // identical string.
        inkSpacePreferences.edit().putBoolean("isDownloadingExportLanguage", isDownloading).apply();
    }

    public boolean isDownloadingExportLanguage() {
        return inkSpacePreferences.getBoolean("isDownloadingExportLanguage", false);
    }

    /**
     * Writes made through the returned object bypass these accessors but still reach listeners
     * registered here.
     */
    public SharedPreferences getSharedPreferences() {
        return inkSpacePreferences;
    }
}
