/*
 * Keeps the signed-in user's JSON web token in a private shared-preferences file, and holds the
 * user's rights, name and email in memory in one process-wide instance. On construction, init
 * reads the stored token back and rebuilds the user from it. Each updateUserInfo stores the new
 * token and compares the new rights with the previous ones to find those that were dropped. clear
 * wipes both the file and the in-memory state.
 */
package com.renreria.cloud.authentication;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserPreferences {

    private final static String TAG = UserPreferences.class.getSimpleName();

    private final static String USER_PREF_FILE_NAME = ".user.pref.sync";
    private static final String KEY_JWT = "jsonWebToken";

    private final Context context;

    private static volatile UserPreferences instance;
    private static final Object locker = new Object();

    private SharedPreferences userPreferences;

    /**
     * rights holds the current rights, lastReceivedRights the rights from the previous update, and
     * expiredRights those that were in the previous set but are missing now.
     */
    private Set<String> rights;
    private Set<String> lastReceivedRights;
    private final Set<String> expiredRights;

    private UserPreferences(Context context) {
        this.context = context;
        // The file name is the app's package name followed by the fixed suffix, opened in private
        // mode.
        this.userPreferences = context.getSharedPreferences(context.getPackageName() + USER_PREF_FILE_NAME, Context
                .MODE_PRIVATE);
        this.rights = new HashSet<>();
        this.lastReceivedRights = new HashSet<>();
        this.expiredRights = new HashSet<>();
        init();
    }

    private String userFullName;
    private String userEmail;

    /**
     * Matches the raw right strings exactly, as stored from RenreriaUser.getRights.
     */
    public boolean hasRight(String action) {
        return rights.contains(action);
    }

    private void init() {
        String jwt = userPreferences.getString(KEY_JWT, null);

        if (jwt != null) {
            try {
                // lastReceivedRights is filled with these same rights before updateUserInfo runs,
                // so no right counts as expired after a reload. A token that fails to parse leaves
                // the instance with no rights, name or email.
                RenreriaUser renreriaUser = new RenreriaUserImpl(jwt, UserPreferences.this);
                lastReceivedRights.addAll(renreriaUser.getRights());
                updateUserInfo(renreriaUser);
            } catch (RenreriaUserImpl.UserException e) {
                //Should never happen, avoid crash if it does.
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters here: expired rights are computed against the previous set before
     * lastReceivedRights is replaced with a copy of the new one. For example, previous {a, b} and
     * new {b, c} give expired {a}, and the previous set becomes {b, c}.
     */
    void updateUserInfo(RenreriaUser renreriaUser){
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getJsonWebToken sees the new token right away.
        userPreferences.edit().putString(KEY_JWT, renreriaUser.getJsonWebToken()).apply();

        // This local list shadows the field; the log lines below use it in its original order.
        List<String> rights = renreriaUser.getRights();
        this.rights.clear();
        this.rights.addAll(rights);
        updateExpiredRights(lastReceivedRights, this.rights);

        this.lastReceivedRights = new HashSet<>(this.rights);
        this.userFullName = renreriaUser.getUserFirstName() + " " + renreriaUser.getUserLastName();
        this.userEmail = renreriaUser.getEmail();

        AuthLogger.INSTANCE.debug(TAG, "updateInkSpaceUser: Available rights:");
        for (int i = 0; i < rights.size(); i++) {
            AuthLogger.INSTANCE.debug(TAG, "updateInkSpaceUser: right " + (i + 1) + " -> " + rights.get(i));
        }
    }

    private void updateExpiredRights(Set<String> lastRights, Set<String> currentRights) {
        expiredRights.clear();
        for (String oldRight : lastRights) {
            if (!currentRights.contains(oldRight)) {
                expiredRights.add(oldRight);
            }
        }

        // The set is copied into a list only so the log lines below can number each entry by
        // index.
        List<String> expiredRightsArray = new ArrayList<>(expiredRights.size());
        for (String expiredRight : expiredRights) {
            expiredRightsArray.add(expiredRight);
        }
        AuthLogger.INSTANCE.debug(TAG, "updateExpiredRights: Expired rights: " + expiredRightsArray.size());
        for (int i = 0; i < expiredRightsArray.size(); i++) {
            AuthLogger.INSTANCE.debug(TAG, "updateExpiredRights: expired right " + (i + 1) + " -> " + expiredRightsArray.get(i));
        }
    }

    /**
     * Double-checked creation on a volatile field. The context passed on the first call is the one
     * kept, and later contexts are ignored.
     */
    public static UserPreferences getInstance(Context context) {
        if (instance == null) {
            synchronized (locker) {
                if (instance == null) {
                    instance = new UserPreferences(context);
                }
            }
        }
        return instance;
    }

    String getJsonWebToken() {
        return userPreferences.getString(KEY_JWT, null);
    }

    /**
     * Afterwards getJsonWebToken returns null and hasRight is false for every right. Because the
     * previous rights are emptied too, the next update reports nothing as expired.
     */
    void clear() {
        userPreferences.edit().clear().apply();
        rights.clear();
        expiredRights.clear();
        lastReceivedRights.clear();

        userFullName = null;
        userEmail = null;
    }
}
