package com.renreria.cloud.authentication;

import java.util.List;

public interface RenreriaUser {

    /**
     * toString returns the string value, not the constant name; for example INK_TO_RICH_TEXT
     * prints INK-TO-HTML.
     */
    enum Right {
        INK_TO_PLAIN_TEXT("INK-TO-FORMATLESS-TEXT"),
        INK_TO_RICH_TEXT("INK-TO-HTML"),
        INK_TO_DOC("INK-TO-DOC"),
        SEARCH_TEXT("SEARCH-TEXT"),
        EXPORT_AS_SVG("WILL-TO-SVG"),
        EXPORT_AS_PSD("WILL-TO-PSD"),
        EXPORT_AS_PNG("WILL-TO-PNG"),
        EXPORT_AS_JPG("WILL-TO-JPG"),
        REAL_TIME_COLLABORATION("RTC"),
        SYNC_NOTES("SYNC-NODES"),
        STORAGE_5GB("STORAGE-5GB"),
        STORAGE_50GB("STORAGE-50GB"),
        STORAGE_150GB("STORAGE-150GB");

        private String value;

        Right(String value) {
            this.value = value;
        }

        /**
         * Private, so toString is the only way to read the value from outside.
         */
        private String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

    boolean isInkspacePlus();

    boolean hasLoginSessionExpired();

    boolean hasUpdatedUserInfoExpired();

    long getRefreshExpirationDate();

    List<String> getRights();

    String getJsonWebToken();

    String getId();

    String getUserFirstName();

    String getUserLastName();

    String getEmail();

    String getSubscriptionStore();

    boolean hasRight(Right right);

}
