/*
 * Builds screen-view tracking objects from a fixed set of screen-name strings. Each no-argument
 * factory passes one constant to make, which wraps it in a new AnalyticsTracking through its
 * one-argument constructor. The event factories in GAEvents use the three-argument constructor
 * instead. No state is shared between calls, so the factories can be called in any order.
 */
package com.renreria.mate.analytics;

/**
 * Contains google analytics screens.
 *
 */
public class GAScreens {
	
	/**
	 * Only the string values reach the tracker, so renaming a constant changes nothing recorded,
	 * but editing a value splits that screen's data under a new name.
	 */
	public static final String FTE_WEWCOME_SCREEN = "FTE1_WelcomeScreen";
	public static final String FTE1_1_INKSPACE_LOGIN_SCREEN = "FTE1.1_InkspaceLoginScreen";
	public static final String FTE1_2_WELCOME_AFTER_LOGIN_SCREEN = "FTE1.2_WelcomeAfterLoginScreen";
	public static final String FTE2_TURNON_DISCOVERYSCREEN = "FTE2_TurnOnDiscoveryScreen";
	public static final String FTE3_DISCOVERY_PAIRINGSCREEN = "FTE3_DiscoveryPairingScreen";
	/**
	 * Sub-steps such as "FTE3.1" and "FTE6.1" carry a dotted number in the value, while the
	 * constant name uses an underscore (FTE3_1).
	 */
	public static final String FTE3_1_DISCOVERY_SELECTION_SCREEN = "FTE3.1_DiscoverySelectionScreen";
	public static final String FTE4_DISCOVERY_NAMING_SCREEN = "FTE4_DiscoveryNamingScreen";
	public static final String FTE5_DISCOVERY_ORIENTATION_SCREEN = "FTE5_DiscoveryOrientationScreen";
	public static final String FTE6_LAST_SET_UPSCREEN = "FTE6_LastSetUPScreen";
	public static final String FTE6_1_INKSPACE_SIGN_UP_SCREEN = "FTE6.1_InkspaceSignUpScreen";
	/**
	 * The last four values drop the FTE prefix and are named for the library and the
	 * create-first-note steps.
	 */
	public static final String LIBRARY_FIRST_ENTRY_EMPTY_STATE_SCREEN = "Library_FirstEntryEmptyStateScreen";
	public static final String CREATE_FIRST_NOTE_STEP_1_SCREEN = "CreateFirstNote_Step1Screen";
	public static final String CREATE_FIRST_NOTE_STEP_2_SCREEN = "CreateFirstNote_Step2Screen";
	public static final String CREATE_FIRST_NOTE_STEP_3_SCREEN = "CreateFirstNote_Step3Screen";
	

	
	/**
	 * Creates google analytics screen
	 * 
	 */
	public static AnalyticsTracking make(String screenName) {
		// A new object is created on every call and screenName is passed through unchanged, with
		// no null or empty check here.
		return new AnalyticsTracking(screenName);
	}
	
	
	/**
	 * On FTE welcome screen
	 * @return
	 */
	public static AnalyticsTracking makeFTEWelcomeScreen() {
		// The value passed is "FTE1_WelcomeScreen", as set on FTE_WEWCOME_SCREEN.
		return GAScreens.make(FTE_WEWCOME_SCREEN);
	}
	
	/**
	 * Inkspace login screen
	 * @return
	 */
	public static AnalyticsTracking makeInkspaceLoginScreen() {
		return GAScreens.make(FTE1_1_INKSPACE_LOGIN_SCREEN);
	}
	
	/**
	 * Welcome screen after login
	 * @return
	 */
	public static AnalyticsTracking makeWlcomeAfterLoginScreen() {
		return GAScreens.make(FTE1_2_WELCOME_AFTER_LOGIN_SCREEN);
	}
	
	/**
	 * Turn on Discovery screen
	 * @return
	 */
	public static AnalyticsTracking makeTurnOnDiscoveryScreen() {
		return GAScreens.make(FTE2_TURNON_DISCOVERYSCREEN);
	}
	
	/**
	 * Pairing settings screen
	 * @return
	 */
	public static AnalyticsTracking makeDiscoveryPairingScreen() {
		return GAScreens.make(FTE3_DISCOVERY_PAIRINGSCREEN);
	}
	
	/**
	 * Discovery selection screen
	 * @return
	 */
	public static AnalyticsTracking makeDiscovySelectionScreen() {
		// For example, this call yields a tracking object built from
		// "FTE3.1_DiscoverySelectionScreen".
		return GAScreens.make(FTE3_1_DISCOVERY_SELECTION_SCREEN);
	}
	
	/**
	 * Discovery naming screen
	 * @return
	 */
	public static AnalyticsTracking makeDiscoveryNamingScreen() {
		return GAScreens.make(FTE4_DISCOVERY_NAMING_SCREEN);
	}
	
	/**
	 * Discovery orientation screen
	 * @return
	 */
	public static AnalyticsTracking makeDiscoveryOrietationScreen() {
		return GAScreens.make(FTE5_DISCOVERY_ORIENTATION_SCREEN);
	}
	
	/**
	 * Last setup screen
	 * @return
	 */
	public static AnalyticsTracking makeLastSetupScreen() {
		return GAScreens.make(FTE6_LAST_SET_UPSCREEN);
	}
	
	/**
	 * Inkspace sign-up screen
	 * @return
	 */
	public static AnalyticsTracking makeInkspaceSignUpScreen() {
		// This is the sign-up sub-step of the last setup screen, as its "FTE6.1" value shows.
		return GAScreens.make(FTE6_1_INKSPACE_SIGN_UP_SCREEN);
	}
	
	/**
	 * Library first entry empty state screen
	 * @return
	 */
	public static AnalyticsTracking makeFirstEntryEmptyStateScreen() {
		return GAScreens.make(LIBRARY_FIRST_ENTRY_EMPTY_STATE_SCREEN);
	}
	
	/**
	 * "Create first Note" screen 1
	 */
	public static AnalyticsTracking makeCreatefirstNoteScreenOne() {
		// The three create-first-note factories differ only in the step number inside the string,
		// 1 to 3.
		return GAScreens.make(CREATE_FIRST_NOTE_STEP_1_SCREEN);
	}
	
	/**
	 * "Create first Note" screen 2
	 */
	public static AnalyticsTracking makeCreatefirstNoteScreenTwo() {
		return GAScreens.make(CREATE_FIRST_NOTE_STEP_2_SCREEN);
	}
	

	/**
	 * "Create first Note" screen 3
	 */
	public static AnalyticsTracking makeCreatefirstNoteScreenThree() {
		return GAScreens.make(CREATE_FIRST_NOTE_STEP_3_SCREEN);
	}
}
