package com.renreria.zushi.helpers;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.dao.UserDao;

import java.io.File;
import java.util.ArrayList;

/**
 * This class helps to set and retrieve the file path and its size and tracks
 * the total size of the local storage while the application is running.
 */
public class CacheFile {
    private String filePath;
    private long fileSize;

    /**
     * Running total in bytes shared by all callers. It is rebuilt from disk by
     * updateCachedFileSize(String) and adjusted by updateCachedFileSize(long), so each added size
     * must later be subtracted by the same amount.
     */
    private static long cachedFileSize = 0;

    /**
     * The size is taken as an int, so one entry describes at most Integer.MAX_VALUE bytes,
     * although the field and its setter hold a long.
     */
    public CacheFile(String path, int size) {
        filePath = path;
        fileSize = size;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * @return - total size of the cache files in megabytes
     */
    public static int getCachedFileSize() {
        // Integer division truncates at each step: 5,242,879 bytes gives 4, and anything under
        // 1,048,576 bytes gives 0.
        return (int) (cachedFileSize / 1024 / 1024);
    }

    /**
     * Builds all the possible cache folders where the application may have stored the
     * files in two possible locations (external file storage and internal file storage).
     *
     * @param userId - user id of the current signed in user.
     * @return - The list of possible cache folder, where the files are downloaded and
     * used by the CloudInkSpace SDK.
     */
    private static ArrayList<File> getPossibleCacheFolders(String userId) {
        ArrayList<File> possibleCacheFolders = new ArrayList<>();
        try {
            // Lazy instantiation.
            if (Utilities.APP_NAME.length() == 0) {
                Utilities.APP_NAME = Utilities.getApplicationName();
            }

            // Set all the possible places for file storage and then, iterate it to build
            // the folder structure for getting the number of files stores by the SDK.
            ArrayList<File> possibleFileStorageLocations = new ArrayList<>();
            // External storage is listed first and internal storage second. Both are always added,
            // so cached files in either place are counted and deleted.
            possibleFileStorageLocations.add(
                    CloudInkSpace.getCloudInkSpaceContext().getExternalFilesDir(null));
            possibleFileStorageLocations.add(
                    CloudInkSpace.getCloudInkSpaceContext().getFilesDir());
            for (File rootDirectory : possibleFileStorageLocations) {
                try {
                    // The layout is root/APP_NAME/InkSpace/userId/Cache. Only a File handle is
                    // built here; the folder need not exist.
                    String cacheDirectory = rootDirectory + File.separator + Utilities.APP_NAME + File.separator +
                            "InkSpace" + File.separator + userId + File.separator + "Cache";
                    File dirUserCacheArea = new File(cacheDirectory);
                    possibleCacheFolders.add(dirUserCacheArea);
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
        // This is never null, but it holds fewer than two entries if building a path threw.
        return possibleCacheFolders;
    }

    /**
     * Builds all the possible user folders where the application may have stored the
     * files in two possible locations (external file storage and internal file storage).
     *
     * @param userId - user id of the current signed in user.
     * @return - The list of possible user folders, where the files are downloaded and
     * used by the CloudInkSpace SDK.
     */
    private static ArrayList<File> getPossibleUserFolders(String userId) {
        ArrayList<File> possibleCacheFolders = new ArrayList<>();
        try {
            // Lazy instantiation.
            if (Utilities.APP_NAME.length() == 0) {
                Utilities.APP_NAME = Utilities.getApplicationName();
            }

            // Set all the possible places for file storage and then, iterate it to build
            // the folder structure for getting the number of files stores by the SDK.
            ArrayList<File> possibleFileStorageLocations = new ArrayList<>();
            possibleFileStorageLocations.add(CloudInkSpace.getCloudInkSpaceContext().getExternalFilesDir(null));
            possibleFileStorageLocations.add(CloudInkSpace.getCloudInkSpaceContext().getFilesDir());
            for (File rootDirectory : possibleFileStorageLocations) {
                try {
                    // This is the same layout as the cache folder but stops at the user id, so it
                    // also contains the Cache folder.
                    String cacheDirectory =
                            rootDirectory + File.separator +
                                    Utilities.APP_NAME + File.separator +
                                    "InkSpace" + File.separator +
                                    userId;
                    File dirUserCacheArea = new File(cacheDirectory);
                    possibleCacheFolders.add(dirUserCacheArea);
                } catch (Exception e) {
                    InkLog.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
        return possibleCacheFolders;
    }

    /**
     * Update the total size of the cached files.
     * The updated value is taken from all the possible cache folder where the files are downloaded.
     * Download files cab be present inside external storage or internal storage when the application
     * is running.
     *
     * @param userId - user id of the current signed in user.
     */
    public static void updateCachedFileSize(String userId) {
        try {
            // The total is reset before summing, so it is recomputed from disk instead of added to
            // the old value. If a folder throws, the total keeps only the folders summed before
            // it.
            cachedFileSize = 0;
            for (File cacheFolder : getPossibleCacheFolders(userId)) {
                cachedFileSize = cachedFileSize + folderSize(cacheFolder);
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
    }

    /**
     * Returns the combines total size of the cached files, which were downloaded by the CloudInkSpace SDK during
     * run time. It considers only the files, which are prefixed as "e"ncrypted (Edinburgh Server File) and
     * "d"ecrypted (Decrypted local file) during local cache storage.
     *
     * @param directory - current cache folder, into which the SDK stores the downloaded files.
     * @return - cumulative size of the directory.
     */
    private static long folderSize(File directory) {
        long length = 0;
        // A missing folder or a plain file contributes 0.
        if (directory.isDirectory()) {
            // Only direct children are counted; files inside subfolders are not included.
            for (File file : directory.listFiles()) {
                if (file.isFile()) {
                    // Files are prefixed by "d" or "e" while storing in the respective cache folders
                    boolean isRequiredFile = file.getName().startsWith("e") || file.getName().startsWith("d") ? true : false;
                    // Only names starting with "e" or "d" add to the total; other files in the
                    // folder add nothing.
                    if (isRequiredFile) {
                        length += file.length();
                    }
                }
            }
        }
        return length;
    }


    /**
     * Update the cache size variable, based on the need, depending upon the file size which has
     * been added or removed.
     *
     * @param modifiedFileSize - the amount of size (in bytes) by which the cache file size needs to be changed.
     *                         Use positive number if size is increased else negative number if it has been decreased.
     * @return - the total cache file size (in bytes).
     */
    public static long updateCachedFileSize(long modifiedFileSize) {
        // The total is not clamped, so it goes below zero if more is subtracted than was added.
        cachedFileSize += modifiedFileSize;
        return cachedFileSize;
    }

    /**
     * Check whether cache size limit has been exceeded or not.
     *
     * @return - true if cache size limit is exceeded else false.
     */
    public static boolean isCacheLimitExceeded() {
        // If the limit cannot be read, this reports false, so a read failure never counts as
        // exceeded.
        boolean bCachExceeded = false;
        try {
            long cacheLimitInMB = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getCacheLimit();
            if (cachedFileSize > cacheLimitInMB) {
                bCachExceeded = true;
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
        return bCachExceeded;
    }


    /**
     * Checks whether the cache has been enabled or not. Cache is enabled by default, and
     * can be set enabled (1) or disabled using the Zushi SDK API.
     *
     * @return - true if cache is enabled else false.
     */
    public static boolean isCachingEnabled() {
        // If the status cannot be read, caching counts as enabled. Any stored value other than 1
        // means disabled.
        boolean bCachEnabled = true;
        try {
            int cacheStatus = UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getCacheStatus();
            if (cacheStatus != 1) {
                bCachEnabled = false;
            }
        } catch (Exception e) {
            InkLog.printStackTrace(e);
        }
        return bCachEnabled;
    }

    /**
     * Deletes all the files which are stored in all the cache folders, where the files are downloaded
     * by the Zushi SDK. Refer {#getPossibleCacheFolders} to get the possible cache folder structure.
     *
     * @param userId - user id of the current signed in user.
     */
    public static void clearCache(String userId) {
        ArrayList<File> cacheFolder = getPossibleCacheFolders(userId);
        for (File storageFolder : cacheFolder) {
            deleteFolder(storageFolder);
        }
        // The total is recomputed from disk instead of set to zero, so files that could not be
        // deleted are still counted.
        updateCachedFileSize(userId);
    }

    /**
     * Deletes all the sub folder and files of the given folder path.
     *
     * @param storageFolder - root folder path, which needs to be deleted.
     */
    private static void deleteFolder(File storageFolder) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty.
        if (storageFolder.exists()) {
            File[] files = storageFolder.listFiles();
            // listFiles returns null when the folder cannot be listed. The folder itself is then
            // left in place.
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteFolder(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        // This is also reached when the path does not exist, and delete then just returns false.
        storageFolder.delete();
    }

    /**
     * Deletes the possible folder, where the user creates sub folders and downloads files inside it.
     *
     * @param userId - user id of the current signed in user.
     */
    public static void clearUserArea(String userId) {
        // The user folder contains the Cache folder, so deleting it removes the cached files as
        // well and the total is rebuilt afterwards.
        ArrayList<File> cacheFolder = getPossibleUserFolders(userId);
        for (File storageFolder : cacheFolder) {
            deleteFolder(storageFolder);
        }
        updateCachedFileSize(userId);
    }

    /**
     * The API takes the list of file path or folder path or both and deletes the respective file or
     * folders or both, from wherever it's stored locally in the storage in the device.
     *
     * @param filePaths - List of file or folder paths which needs to be deleted.
     */
    public static void deleteFiles(ArrayList<String> filePaths) {
        // A null list is ignored, and paths that do not exist are skipped.
        if (filePaths != null) {
            for (String filePath : filePaths) {
                File file = new File(filePath);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        deleteFolder(file);
                    } else if (file.isFile()) {
                        Utilities.deleteFile(filePath);
                    }
                }
            }
        }
    }
}
