/*
 * Resolves the service endpoints (sync, user connection, access-token refresh, text recognition
 * and text search) and the per-manager debug flags for a staging or production connection. A
 * Configuration comes only from its Builder, which starts from production values; the two public
 * presets differ only in connection type. Each URL getter picks either a stored override or a
 * constant chosen by connection type, then passes it through onServer. onServer puts the URL's
 * path onto the host named by a system property.
 */
package com.renreria.cloud.config;

import android.net.Uri;
import androidx.annotation.NonNull;

public class Configuration {

    /*============================================================================================*
     * ENUM SECTION
     *============================================================================================*/

    public enum ConnectionType {
        /**
         * Selects the constants the getters fall back to. Only the presets can choose STAGING,
         * because the builder's setter for it is private.
         */
        STAGING,
        PRODUCTION
    }

    /*============================================================================================*
     * PUBLIC FIELDS SECTION
     *============================================================================================*/

    public static Configuration CONFIGURATION_PRODUCTION = new Configuration.Builder()
            .setConnectionType(ConnectionType.PRODUCTION).build();
    /**
     * Built from the builder defaults, so its stored user, refresh and sync URLs are the
     * production constants. Its connection type decides text recognition and text search, and any
     * getter whose override field is null.
     */
    public static Configuration CONFIGURATION_STAGING = new Configuration.Builder()
            .setConnectionType(ConnectionType.STAGING).build();

    /*============================================================================================*
     * CONFIG  FIELDS SECTION
     *============================================================================================*/

    private ConnectionType connectionType;

    /**
     * Fixed once build copies them in, and exposed through the enabled accessors below.
     */
    private boolean persistenceManagerDebugMode;
    private boolean userManagerDebugMode;
    private boolean inkServiceManagerDebugMode;
    private boolean syncManagerDebugMode;

    /**
     * Overrides for three endpoints; when one is non-null, it wins over the connection-type
     * constant in its getter.
     */
    private String userConnectionURL;
    private String refreshAccesTokenURL;
    private String syncURL;

    /*============================================================================================*
     * CONSTRUCTORS SECTION
     *============================================================================================*/

    private Configuration(ConnectionType connectionType) {
        // Private, so instances come only from Builder.build, which fills the other fields after
        // this call.
        this.connectionType = connectionType;
    }


    /*============================================================================================*
     * PRIVATE FIELDS SECTION
     *============================================================================================*/

    private static final String URL_SYNC_STAGING = "wss://stage-api.notes-cloud.example/sync";
    private static final String URL_SYNC_PRODUCTION = "wss://api.notes-cloud.example/sync";
    private static final String URL_AUTHORITY_STAGING = "https://stage-accounts.notes-cloud.example";
    private static final String URL_AUTHORITY_PRODUCTION = "https://accounts.notes-cloud.example";
    private static final String URL_REFRESH_ACCESS_STAGING =
            "https://stage-api.notes-cloud.example/refresh-access-token";
    private static final String URL_REFRESH_ACCESS_PRODUCTION =
            "https://api.notes-cloud.example/refresh-access-token";
    private static final String URL_TEXT_RECOGNITION_STAGING =
            "https://stage-api.notes-cloud.example/recognized";
    private static final String URL_TEXT_RECOGNITION_PRODUCTION =
            "https://api.notes-cloud.example/recognized";
    private static final String URL_TEXT_SEARCH_STAGING =
            "https://stage-api.notes-cloud.example/textsearch";
    private static final String URL_TEXT_SEARCH_PRODUCTION =
            "https://stage-api.notes-cloud.example/textsearch";


    /*============================================================================================*
     * PUBLIC METHOD SECTION
     *============================================================================================*/

    public String getTextRecognitionUrl() {

        // Text recognition has no override field, so only the connection type picks the constant.
        switch (connectionType) {
            case STAGING:
                return onServer(URL_TEXT_RECOGNITION_STAGING);
            case PRODUCTION:
                return onServer(URL_TEXT_RECOGNITION_PRODUCTION);
            default:
                throw new IllegalArgumentException("Configuration with unknown connection type");
        }
    }

    /**
     * Like text recognition, there is no override; the connection type picks the constant and
     * onServer moves it onto the configured host.
     */
    public String getTextSearchUrl() {

        switch (connectionType) {
            case STAGING:
                return onServer(URL_TEXT_SEARCH_STAGING);
            case PRODUCTION:
                return onServer(URL_TEXT_SEARCH_PRODUCTION);
            default:
                throw new IllegalArgumentException("Configuration with unknown connection type");
        }
    }

    public String getUserConnectionUrl() {

        // The builder fills this field with the production constant unless setUserConnectionURL
        // replaced it, so this branch is taken for any built configuration.
        if (userConnectionURL != null) {
            return onServer(userConnectionURL);
        }

        switch (connectionType) {
            case STAGING:
                return onServer(URL_AUTHORITY_STAGING);
            case PRODUCTION:
                return onServer(URL_AUTHORITY_PRODUCTION);
            default:
                throw new IllegalArgumentException("Configuration with unknown connection type");
        }
    }

    public String getRefreshAccessTokenUrl() {

        // Same override-first rule as getUserConnectionUrl, using the value set by
        // setRefreshAccesTokenURL or the builder's production default.
        if (refreshAccesTokenURL != null) {
            return onServer(refreshAccesTokenURL);
        }

        switch (connectionType) {
            case STAGING:
                return onServer(URL_REFRESH_ACCESS_STAGING);
            case PRODUCTION:
                return onServer(URL_REFRESH_ACCESS_PRODUCTION);
            default:
                throw new IllegalArgumentException("Configuration with unknown connection type");
        }
    }

    public String getSyncUrl() {

        // The sync constants start with ws, so onServer turns an http base into ws, and an https
        // base into wss.
        if (syncURL != null) {
            return onServer(syncURL);
        }

        switch (connectionType) {
            case STAGING:
                return onServer(URL_SYNC_STAGING);
            case PRODUCTION:
                return onServer(URL_SYNC_PRODUCTION);
            default:
                throw new IllegalArgumentException("Configuration with unknown connection type");
        }
    }

    /**
     * The services live on the host that the setting "mate.server" names (as in MateConfiguration,
     * by default http://127.0.0.1:8700): the URL keeps its path, ws:// for http://.
     */
    private static String onServer(String url) {
        // Trailing slashes are stripped from the base, so appending a path that starts with "/"
        // gives no double slash.
        String base = System.getProperty("mate.server", "http://127.0.0.1:8700").replaceAll("/+$", "");
        return (url.startsWith("ws") ? base.replaceFirst("^http", "ws") : base) + url.replaceFirst("^[a-z]+://[^/]+", "");
    }

    public boolean enabledPersistenceManagerDebugMode() {
        return persistenceManagerDebugMode;
    }

    public boolean enabledUserManagerDebugMode() {
        return userManagerDebugMode;
    }

    public boolean enabledInkServiceManagerDebugMode() {
        return inkServiceManagerDebugMode;
    }

    public boolean enabledSyncManagerDebugMode() {
        return syncManagerDebugMode;
    }

    /*============================================================================================*
     * BUILDER SECTION
     *============================================================================================*/
    public static class Builder {

        /**
         * Mirrors the Configuration fields one for one; build copies each across.
         */
        private ConnectionType connectionType;

        private boolean persistenceManagerDebugMode;
        private boolean userManagerDebugMode;
        private boolean inkServiceManagerDebugMode;
        private boolean syncManagerDebugMode;

        private String userConnectionURL;
        private String refreshAccesTokenURL;
        private String syncURL;

        public Builder() {

            // Defaults are a production connection and production URLs for the three overridable
            // endpoints. The debug flags start false.
            this.connectionType = ConnectionType.PRODUCTION;
            this.userConnectionURL = URL_AUTHORITY_PRODUCTION;
            this.refreshAccesTokenURL = URL_REFRESH_ACCESS_PRODUCTION;
            this.syncURL = URL_SYNC_PRODUCTION;
        }

        /**
         * Private and reachable only from within Configuration, so outside callers always build a
         * PRODUCTION configuration.
         */
        private Builder setConnectionType(ConnectionType connectionType) {
            this.connectionType = connectionType;
            return this;
        }

        public Builder setPersistenceManagerDebugMode(boolean persistenceManagerDebugMode) {
            this.persistenceManagerDebugMode = persistenceManagerDebugMode;
            return this;
        }

        public Builder setUserManagerDebugMode(boolean userManagerDebugMode) {
            this.userManagerDebugMode = userManagerDebugMode;
            return this;
        }

        public Builder setInkServiceManagerDebugMode(boolean inkServiceManagerDebugMode) {
            this.inkServiceManagerDebugMode = inkServiceManagerDebugMode;
            return this;
        }

        public Builder setSyncManagerDebugMode(boolean syncManagerDebugMode) {
            this.syncManagerDebugMode = syncManagerDebugMode;
            return this;
        }

        /**
         * Stores the Uri's string form; onServer later replaces its scheme and host with those of
         * the base.
         */
        public Builder setUserConnectionURL(@NonNull final Uri userAuthenticationURL) {
            this.userConnectionURL = userAuthenticationURL.toString();
            return this;
        }

        public Builder setRefreshAccesTokenURL(@NonNull final Uri refreshAccessTokenURL) {
            this.refreshAccesTokenURL = refreshAccessTokenURL.toString();
            return this;
        }

        public Builder setSyncURL(@NonNull final Uri syncURL) {
            this.syncURL = syncURL.toString();
            return this;
        }

        /**
         * Each call makes a new Configuration, so setter calls made on the builder afterwards
         * don't change configurations already built.
         */
        public Configuration build() {

            final Configuration config = new Configuration(connectionType);

            //DEBUG MODES
            config.inkServiceManagerDebugMode = inkServiceManagerDebugMode;
            config.persistenceManagerDebugMode = persistenceManagerDebugMode;
            config.syncManagerDebugMode = syncManagerDebugMode;
            config.userManagerDebugMode = userManagerDebugMode;

            //CONNECTION URLS
            config.userConnectionURL = userConnectionURL;
            // These fields are copied even when unchanged, so the built configuration holds the
            // production defaults rather than null.
            config.refreshAccesTokenURL = refreshAccesTokenURL;
            config.syncURL = syncURL;

            return config;
        }
    }

}
