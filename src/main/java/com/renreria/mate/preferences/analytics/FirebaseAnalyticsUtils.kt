/*
 * Builds and sends Firebase Analytics events for user actions in the app, one public method per
 * kind of action. Each method starts from a shared bundle holding the screen name, whether a user
 * is logged in and, when one is, that user's id. It then adds event-specific string parameters and
 * passes the bundle to FirebaseAnalytics.logEvent under a fixed event name. A single instance is
 * created lazily by getInstance from the application context. It pulls its user manager, device
 * preferences and Firebase handle from those other singletons once, in the init block.
 */
package com.renreria.mate.preferences.analytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.renreria.cloud.RenreriaCloudClient
import com.renreria.cloud.authentication.UserManager
import com.renreria.mate.persistence.DevicePreferences
import com.renreria.mate.persistence.Preferences

/**
 * The constructor is private, so the companion's getInstance is the only caller. It always passes
 * the application context, so the instance keeps that rather than whatever context the caller
 * handed in.
 */
class FirebaseAnalyticsUtils private constructor(appContext: Context) {
    /**
     * These three fields have no initializers. Kotlin accepts that because the init block at the
     * end of the class assigns each one exactly once before any method can run.
     */
    private val userManager: UserManager
    private val devPref : DevicePreferences
    private val mFirebaseAnalytics : FirebaseAnalytics

    /**
     * Asked fresh on every call, so each event reflects the login state at the moment it is built,
     * not when the instance was created.
     */
    private fun isLoggedIn() : Boolean {
        return getUserManager().hasActiveUser()
    }

    /**
     * Returns an empty string when no user is active, otherwise the active user's id. The !!
     * throws a NullPointerException if an active user has a null id, so building any event at that
     * moment fails before logEvent is reached.
     */
    private fun getRenreriaId() : String {
        return if (!isLoggedIn()) {
            ""
        }
        else {
            getUserManager().activeUser.id!!
        }
    }

    /**
     * Read from DevicePreferences on every call rather than cached, so a renamed device shows up
     * in the next event.
     */
    private fun getInkspaceDeviceName() : String {
        return getDevicePreferences().deviceName
    }

    // getters
    private fun getUserManager() : UserManager {
        // These getters read through the companion's singleton reference instead of this. The
        // constructor is only called from getInstance, which stores the new object before
        // returning it, so the reference points back at this same instance. Nothing in the init
        // block calls these getters, so the !! is not reached before that assignment.
        return mFirebaseAnalyticsUtils!!.userManager
    }

    private fun getDevicePreferences() : DevicePreferences {
        return mFirebaseAnalyticsUtils!!.devPref
    }

    private fun getFirebaseAnalytics() : FirebaseAnalytics {
        return mFirebaseAnalyticsUtils!!.mFirebaseAnalytics
    }

    /**
     * Passes straight through to Firebase. None of the make...Event methods check this flag
     * themselves; they call logEvent either way.
     */
    fun setAnalyticsEnabled(enabled : Boolean) {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled)
    }

    // bundle helpers
    private fun getDefaultBundle(screenName : String) : Bundle {
        // Every event starts from this bundle. Example: a logged-out user on "Library" yields
        // screenName="Library", loggedIn="false"; a logged-in user whose id is "u1" also gets
        // renreriaId="u1".
        val bundle = Bundle()
        bundle.putString(ANALYTICS_EVENT_KEY_SCREEN_NAME, screenName)
        // Stored as the string "true" or "false" rather than a Boolean, matching every other value
        // in these bundles, which are all strings.
        bundle.putString(ANALYTICS_EVENT_KEY_LOGGED_IN, isLoggedIn().toString())
        // An empty id means there is no active user. The renreriaId key is then left out rather than
        // sent as an empty string, so logged-out events carry only screenName and loggedIn.
        if (getRenreriaId().isNotEmpty()) {
            // getRenreriaId is called a second time here, so it checks for an active user again
            // instead of reusing the earlier result.
            bundle.putString(ANALYTICS_EVENT_KEY_RENRERIA_ID, getRenreriaId())
        }
        return bundle
    }

    // screen change events
    fun makeScreenChangeAnalyticsEvent(screenName : String) {
        // The screen-load event carries only the default fields.
        val bundle = getDefaultBundle(screenName)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_SCREEN_LOAD, bundle)
    }

    // auto login / authent / token
    fun makeAutoAuthentUserAnalyticsEvent(screenName : String) {
        // Auto-authentication is reported under the dataLoaded event name, with the device name
        // added to the default fields.
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INKSPACE_DEVICE, getInkspaceDeviceName())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_DATA_LOADED, bundle)
    }

    // login
    fun makeSuccessfulLoginAnalyticsEvent(screenName : String, loginMethod : String) {
        // The login method string is whatever the caller passes; it is not checked against any
        // list here.
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INKSPACE_DEVICE, getInkspaceDeviceName())
        bundle.putString(ANALYTICS_EVENT_KEY_LOGIN_METHOD, loginMethod)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_ACCOUNT_LOGIN, bundle)
    }

    // sync settings
    fun makeSyncSettingsToggleAnalyticsEvent(screenName : String, syncType : String, isEnabled : Boolean) {
        // Maps the toggle state to text: true gives "On", false gives "Off".
        val interaction = if (isEnabled) "On" else "Off"
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        bundle.putString(ANALYTICS_EVENT_KEY_SYNC_TYPE, syncType)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_CHANGE_SYNC_SETTINGS, bundle)
    }

    // language settings
    fun makeChangeExportLanguageAnalyticsEvent(screenName : String, language : String) {
        val bundle = getDefaultBundle(screenName)
        // The interaction is fixed to "Export", so this event only ever reports changes to the
        // export language.
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, "Export")
        bundle.putString(ANALYTICS_EVENT_KEY_LANGUAGE, language)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_CHANGE_LANG_SETTINGS, bundle)
    }

    // device pairing
    fun makeDevicePairSuccessfulAnalyticsEvent(screenName : String) {
        val bundle = getDefaultBundle(screenName)
        // The pairing method is hard-coded to "BTLE" here and in the failure event. Only the
        // success event adds the device name.
        bundle.putString(ANALYTICS_EVENT_KEY_PAIRING_METHOD, "BTLE")
        bundle.putString(ANALYTICS_EVENT_KEY_INKSPACE_DEVICE, getInkspaceDeviceName())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_PAIR_DEVICE_SUCCESS, bundle)
    }

    fun makeDevicePairFailureAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_PAIRING_METHOD, "BTLE")
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_PAIR_DEVICE_FAILURE, bundle)
    }

    // transfer device content
    fun makeContentTransferAnalyticsEvent(screenName: String, numberOfPages: Int) {
        val bundle = getDefaultBundle(screenName)
        // Counts are sent as strings, e.g. 12 pages becomes "12". The search, rotate, combine,
        // delete, tag and discovery methods below follow the same pattern.
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_TRANSFER_DEVICE_CONTENT, bundle)
    }

    // device orientation change
    fun makeDeviceOrientationChangeAnalyticsEvent(screenName: String, orientation: Int) {
        val bundle = getDefaultBundle(screenName)
        // The raw orientation number is turned into a label by getOrientation before it is stored.
        bundle.putString(ANALYTICS_EVENT_KEY_ORIENTATION, getOrientation(orientation))
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_CHANGE_DEVICE_ORIENTATION, bundle)
    }

    /**
     * Maps 0 to "Content Right", 1 to "Content Bottom", 2 to "Content Left" and 3 to "Content
     * Top". Any other value, such as 4 or -1, matches no branch and returns an empty string, which
     * the caller still puts into the bundle.
     */
    private fun getOrientation(orientValue: Int): String {
        var orientation = ""

        when (orientValue) {
            0 -> orientation = "Content Right"
            1 -> orientation = "Content Bottom"
            2 -> orientation = "Content Left"
            3 -> orientation = "Content Top"
        }

        return orientation
    }

    // logout
    fun makeLogOutAnalyticsEvent(screenName: String, interaction: String) {
        // The caller supplies the interaction text. The confirmed logout below is a separate event
        // that carries only the default fields.
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_CLOUD_LOGOUT, bundle)
    }

    // confirmed logout
    fun makeLogOutConfirmedAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_CLOUD_LOGOUT_CONFIRMED, bundle)
    }

    // search
    fun makeContentSearchAnalyticsEvent(screenName: String, numberOfResults: Int) {
        val bundle = getDefaultBundle(screenName)
        // Zero results are still sent, as "0".
        bundle.putString(ANALYTICS_EVENT_KEY_NUMBER_OF_RESULTS, numberOfResults.toString())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_CLOUD_SEARCH, bundle)
    }

    // rotate pages
    fun makePageRotateAnalyticsEvent(screenName: String, numberOfPages: Int) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_ROTATE_PAGES, bundle)
    }

    // combine pages
    fun makeCombinePagesAnalyticsEvent(screenName: String, numberOfPages: Int) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_COMBINE_PAGES, bundle)
    }

    // content edit started
    fun makeContentEditStartedAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        // Carries only the default fields; the matching end-of-edit event is logged separately
        // below.
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_CONTENT_EDIT_STARTED, bundle)
    }

    fun makeEndEditModeAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        // The saved parameter is always the constant "Saved". The method takes no argument that
        // could report anything else.
        bundle.putString(ANALYTICS_EVENT_KEY_SAVED, "Saved")
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_END_EDIT_MODE, bundle)
    }

    fun makeEditContentAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_EDIT_CONTENT, bundle)
    }

    /**
     * Same shape as makeEditContentAnalyticsEvent, but logged under the splitPage event name.
     */
    fun makeSplitPagetAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_SPLIT_PAGE, bundle)
    }

    /**
     * Sends both the caller's interaction text and the page count as strings.
     */
    fun makeDeleteContentAnalyticsEvent(screenName: String, interaction: String, numberOfPages: Int) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_DELETE_CONTENT, bundle)
    }

    /**
     * File type and interaction are both caller-supplied strings, stored unchanged.
     */
    fun makeExportAttemptAnalyticsEvent(screenName: String, fileType: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_FILE_TYPE, fileType)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_EXPORT_ATTEMPTED, bundle)
    }

    fun makeStartUpdateAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_START_UPDATE, bundle)
    }

    // tags
    fun makeAddTagAnalyticsEvent(screenName: String, numberOfPages: Int) {
        // Adding a tag records how many pages were tagged. Removing one, below, sends only the
        // default fields.
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_NUM_OF_PAGES, numberOfPages.toString())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_TAG_CONTENT_ADD, bundle)
    }

    fun makeRemoveTagAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_TAG_CONTENT_REMOVE, bundle)
    }

    fun makeManageTagAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_MANAGE_TAGS, bundle)
    }

    fun makeFilterByTagAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_FILTER_BY_TAG, bundle)
    }

    fun makeManageTemplatesAnalyticsEvent(screenName: String) {
        val bundle = getDefaultBundle(screenName)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_MANAGE_TEMPLATES, bundle)
    }

    fun makeSemanticInkAnalyticsEvent(screenName: String, interaction: String) {
        val bundle = getDefaultBundle(screenName)
        bundle.putString(ANALYTICS_EVENT_KEY_INTERACTION, interaction)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_SEMANTIC_INK, bundle)
    }

    // onboarding
    fun makeTermsAcceptedAnalyticsEvent() {
        // The onboarding events take no screen name and always use
        // ANALYTICS_EVENT_SCREEN_NAME_ONBOARDING.
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_TERMS_ACCEPTED, getDefaultBundle(ANALYTICS_EVENT_SCREEN_NAME_ONBOARDING))
    }

    fun makePairDeviceAnalyticsEvent() {
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_ONBOARDING_PAIR_DEVICE, getDefaultBundle(ANALYTICS_EVENT_SCREEN_NAME_ONBOARDING))
    }

    fun makeOnBoardingLoginAnalyticsEvent() {
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_ONBOARDING_LOGIN, getDefaultBundle(ANALYTICS_EVENT_SCREEN_NAME_ONBOARDING))
    }

    // device discovery
    fun makeStartOverAnalyticsEvent(screenName: String) {
        // Carries only the default fields for the screen the caller names.
        val bundle = getDefaultBundle(screenName)
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_START_OVER, bundle)
    }

    fun makeDeviceSearchTimeAnalyticsEvent(deviceType: String, seconds: Int) {
        // The discovery events take no screen name and always report the PairDevice screen. The
        // search time is the caller's seconds as text, e.g. 7 becomes "7".
        val bundle = getDefaultBundle(ANALYTICS_EVENT_SCREEN_NAME_PAIR_DEVICE)
        bundle.putString(ANALYTICS_EVENT_KEY_DEVICE_TYPE, deviceType)
        bundle.putString(ANALYTICS_EVENT_KEY_SEARCH_TIME, seconds.toString())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_DEVICE_SEARCH_TIME, bundle)
    }

    fun makeDeviceDiscoveringAnalyticsEvent(deviceType: String, numberOfDevices: Int) {
        val bundle = getDefaultBundle(ANALYTICS_EVENT_SCREEN_NAME_PAIR_DEVICE)
        bundle.putString(ANALYTICS_EVENT_KEY_DEVICE_TYPE, deviceType)
        bundle.putString(ANALYTICS_EVENT_KEY_NUMBER_OF_DEVICES, numberOfDevices.toString())
        getFirebaseAnalytics().logEvent(ANALYTICS_EVENT_KEY_DEVICE_DISCOVERING, bundle)
    }

    /**
     * Holds the public screen names callers pass as screenName, the private parameter keys and
     * event names, and the lazily created singleton.
     */
    companion object {

        // Screen names
        const val ANALYTICS_EVENT_SCREEN_NAME_EXPORT_LANGUAGE = "ExportLanguage"
        const val ANALYTICS_EVENT_SCREEN_NAME_ENTER_DEVICE_NAME = "EnterDeviceName"
        const val ANALYTICS_EVENT_SCREEN_NAME_DEVICE_ORIENTATION = "OnBoardingDeviceOrientation"
        const val ANALYTICS_EVENT_SCREEN_NAME_DEVICE_SETTINGS = "DeviceSettings"
        const val ANALYTICS_EVENT_SCREEN_NAME_PAIR_DEVICE = "PairDevice"
        const val ANALYTICS_EVENT_SCREEN_NAME_CONNECT_DEVICE = "ConnectDevice"
        const val ANALYTICS_EVENT_SCREEN_NAME_TEXT_SEARCH = "TextSearch"
        const val ANALYTICS_EVENT_SCREEN_NAME_TAG_MANAGER = "TagManager"
        const val ANALYTICS_EVENT_SCREEN_NAME_SETTINGS_DEVICE_ORIENT = "SettingsDeviceOrientation"
        const val ANALYTICS_EVENT_SCREEN_NAME_DEVICE_PAIR_START = "DevicePairingStarted"
        const val ANALYTICS_EVENT_SCREEN_NAME_DEVICE_CONNECTED = "DeviceConnected"
        const val ANALYTICS_EVENT_SCREEN_NAME_LIVE_MODE = "LiveMode"
        const val ANALYTICS_EVENT_SCREEN_NAME_LIBRARY = "Library"
        const val ANALYTICS_EVENT_SCREEN_NAME_PREVIEW = "PreviewPage"
        const val ANALYTICS_EVENT_SCREEN_NAME_EDIT_NOTE = "EditNote"
        const val ANALYTICS_EVENT_SCREEN_NAME_SPLIT_NOTE = "SplitNote"
        const val ANALYTICS_EVENT_SCREEN_NAME_INKSPACE_SETTINGS = "InkspaceSettings"
        const val ANALYTICS_EVENT_SCREEN_NAME_ONBOARDING_SUCCESS = "OnBoardingSuccess"
        const val ANALYTICS_EVENT_SCREEN_NAME_ONBOARDING = "OnBoarding"

        // keys
        private const val ANALYTICS_EVENT_KEY_SCREEN_NAME = "screenName"
        /**
         * The ANALYTICS_EVENT_KEY_ constants serve two roles. Some name bundle parameters, such as
         * screenName or interaction; others are the event names handed to logEvent, such as
         * screenLoad or accountLogin. Renaming any of them changes the names Firebase records.
         */
        private const val ANALYTICS_EVENT_KEY_LOGGED_IN = "loggedIn"
        private const val ANALYTICS_EVENT_KEY_RENRERIA_ID = "renreriaId"
        private const val ANALYTICS_EVENT_KEY_SCREEN_LOAD = "screenLoad"
        private const val ANALYTICS_EVENT_KEY_INKSPACE_DEVICE = "inkspaceDevice"
        private const val ANALYTICS_EVENT_KEY_DATA_LOADED = "dataLoaded"
        private const val ANALYTICS_EVENT_KEY_LOGIN_METHOD = "loginMethod"
        private const val ANALYTICS_EVENT_KEY_ACCOUNT_LOGIN = "accountLogin"
        private const val ANALYTICS_EVENT_KEY_INTERACTION = "interaction"
        private const val ANALYTICS_EVENT_KEY_SYNC_TYPE = "syncType"
        private const val ANALYTICS_EVENT_KEY_CHANGE_SYNC_SETTINGS = "changeSyncSettings"
        private const val ANALYTICS_EVENT_KEY_LANGUAGE = "language"
        private const val ANALYTICS_EVENT_KEY_CHANGE_LANG_SETTINGS = "changeLanguageSetting"
        private const val ANALYTICS_EVENT_KEY_PAIRING_METHOD = "pairingMethod"
        private const val ANALYTICS_EVENT_KEY_PAIR_DEVICE_SUCCESS = "pairDeviceSuccess"
        private const val ANALYTICS_EVENT_KEY_PAIR_DEVICE_FAILURE = "pairDeviceFailure"
        private const val ANALYTICS_EVENT_KEY_NUM_OF_PAGES = "numberOfPages"
        private const val ANALYTICS_EVENT_KEY_TRANSFER_DEVICE_CONTENT = "transferDeviceContent"
        private const val ANALYTICS_EVENT_KEY_ORIENTATION = "orientation"
        private const val ANALYTICS_EVENT_KEY_CHANGE_DEVICE_ORIENTATION = "changeDeviceOrientation"
        private const val ANALYTICS_EVENT_KEY_CLOUD_LOGOUT = "cloudLogout"
        private const val ANALYTICS_EVENT_KEY_CLOUD_LOGOUT_CONFIRMED = "cloudLogoutConfirmed"
        private const val ANALYTICS_EVENT_KEY_NUMBER_OF_RESULTS = "numberOfResults"
        private const val ANALYTICS_EVENT_KEY_CLOUD_SEARCH = "cloudSearch"
        private const val ANALYTICS_EVENT_KEY_ROTATE_PAGES = "rotatePages"
        private const val ANALYTICS_EVENT_KEY_COMBINE_PAGES = "combinePages"
        private const val ANALYTICS_EVENT_KEY_CONTENT_EDIT_STARTED = "contentEditStarted"
        private const val ANALYTICS_EVENT_KEY_SAVED = "saved"
        private const val ANALYTICS_EVENT_KEY_END_EDIT_MODE = "endEditMode"
        private const val ANALYTICS_EVENT_KEY_EDIT_CONTENT = "editContent"
        private const val ANALYTICS_EVENT_KEY_SPLIT_PAGE = "splitPage"
        private const val ANALYTICS_EVENT_KEY_DELETE_CONTENT = "deleteContent"
        private const val ANALYTICS_EVENT_KEY_FILE_TYPE = "fileType"
        private const val ANALYTICS_EVENT_KEY_EXPORT_ATTEMPTED = "exportAttempted"
        private const val ANALYTICS_EVENT_KEY_DESTINATION = "destination"
        private const val ANALYTICS_EVENT_KEY_EXPORT_TO_DESTINATION_SUCCESS = "exportToDestinationSuccess"
        private const val ANALYTICS_EVENT_KEY_START_UPDATE = "startUpdate"
        private const val ANALYTICS_EVENT_KEY_TAG_CONTENT_ADD = "tagContentAdd"
        private const val ANALYTICS_EVENT_KEY_TAG_CONTENT_REMOVE = "tagContentRemove"
        private const val ANALYTICS_EVENT_KEY_MANAGE_TAGS = "manageTags"
        private const val ANALYTICS_EVENT_KEY_FILTER_BY_TAG = "filterByTag"
        private const val ANALYTICS_EVENT_KEY_MANAGE_TEMPLATES = "manageTemplates"
        private const val ANALYTICS_EVENT_KEY_SEMANTIC_INK = "semanticInk"
        private const val ANALYTICS_EVENT_KEY_TERMS_ACCEPTED = "termsAccepted"
        private const val ANALYTICS_EVENT_KEY_ONBOARDING_PAIR_DEVICE = "onBoardingPairDevice"
        private const val ANALYTICS_EVENT_KEY_ONBOARDING_LOGIN = "onBoardingLogin"
        private const val ANALYTICS_EVENT_KEY_START_OVER = "startOver"
        private const val ANALYTICS_EVENT_KEY_DEVICE_TYPE = "deviceType"
        private const val ANALYTICS_EVENT_KEY_SEARCH_TIME = "searchTime"
        private const val ANALYTICS_EVENT_KEY_DEVICE_SEARCH_TIME = "deviceSearchTime"
        private const val ANALYTICS_EVENT_KEY_NUMBER_OF_DEVICES = "numberOfDevices"
        private const val ANALYTICS_EVENT_KEY_DEVICE_DISCOVERING = "deviceDiscovering"

        // singleton stuff
        private var mFirebaseAnalyticsUtils : FirebaseAnalyticsUtils? = null

        @JvmStatic
        fun getInstance(context: Context) : FirebaseAnalyticsUtils {
            // Only the first call creates the instance. The context passed on later calls is
            // ignored and the stored instance is returned.
            if (mFirebaseAnalyticsUtils == null) {
                val appContext = context.applicationContext
                mFirebaseAnalyticsUtils = FirebaseAnalyticsUtils(appContext)
            }
            // On this path the reference was either set just above or set by an earlier call, so
            // the !! finds a value.
            return mFirebaseAnalyticsUtils!!
        }
    }

    // "PRIVATE" CONSTRUCTOR
    init {
        // All three collaborators come from their own getInstance-style factories using the
        // application context. They are assigned here once and never reassigned.
        this.userManager = RenreriaCloudClient.getInstance(appContext).userManager
        this.devPref = Preferences.getDevicePreferences(appContext)
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext)
    }
}
