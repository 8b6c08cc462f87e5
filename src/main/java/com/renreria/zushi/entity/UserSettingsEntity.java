/*
 * Holds user settings as a plain mutable bean, with a getter and setter per field and no
 * constructor of its own. Until a setter runs, the int and long fields read 0 and the two strings
 * read null.
 */
package com.renreria.zushi.entity;

/**
 * Represents a UserSettings database entity
 *
 */
public class UserSettingsEntity {

    /**
     * No range checks are applied to these numeric settings; any int value is stored as given.
     */
    private int cacheLimit;
    private int syncInterval;
    private int cacheStatus;
    private int downloadSyncStatus;
    private int autoUploadStatus;

    /**
     * Null until set. The setters store strings as given, including null.
     */
    private String nextPageToken;
    private String userId;
    private long updateDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public int getAutoUploadStatus() {
        return autoUploadStatus;
    }

    public void setAutoUploadStatus(int autoUploadStatus) {
        this.autoUploadStatus = autoUploadStatus;
    }

    public int getDownloadSyncStatus() {
        return downloadSyncStatus;
    }

    public void setDownloadSyncStatus(int downloadSyncStatus) {
        this.downloadSyncStatus = downloadSyncStatus;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(int syncInterval) {
        this.syncInterval = syncInterval;
    }

    public int getCacheStatus() {
        return cacheStatus;
    }

    public void setCacheStatus(int cacheStatus) {
        this.cacheStatus = cacheStatus;
    }

    public int getCacheLimit() {
        return cacheLimit;
    }

    public void setCacheLimit(int cacheLimit) {
        this.cacheLimit = cacheLimit;
    }
}
