package com.renreria.mate.analytics;

/**
 * Contains specific google analytics events.
 * 
 */
public class GAEvents {
	
	/**
	 * Constants are grouped by category: each group opens with a CATEGORY_ value, followed by the
	 * ACTION_ and LABEL_ values sent with it. These strings are what appear in the reports, so
	 * editing a value changes what every caller reports.
	 */
	public static final String CATEGORY_FTE_Actions = "FTE_Actions"; 
	public static final String ACTION_SET_UP_SPARK_CLICKED = "SetUpSparkClicked";      	
	public static final String LABEL_SET_UP_SPARK_BUTTON_PRESSED = "SetUpSparkButtonPressed";
	public static final String ACTION_HAVE_CLOUD_ACCOUNT_SELECTED = "HaveCloudAccountSelected";	
	public static final String LABEL_HAVE_CLOUD_ACCOUNT_LINK_CLICKED = "HaveCloudAccountLinkClicked";
	public static final String ACTION_START_OVER_PRESSED = "StartOverPressed";	
	public static final String LABEL_START_OVER_BUTTON_CLICKED = "StartOverButtonClicked";
	public static final String ACTION_DISCOVERY_NAME_EDITED = "DiscoveryNameEdited";	
	/**
	 * Action and label carry the same text here, as in several groups below; both are still sent
	 * as separate fields.
	 */
	public static final String LABEL_DISCOVERY_NAME_EDITED = "DiscoveryNameEdited";
	
	
	public static final String CATEGORY_SETTINGS_ACTIONS = "SettingsActions"; 
	public static final String ACTION_SETTINGS_BUTTON_PRESSED = "SettingsButtonPressed"; 
	public static final String LABEL_SETTINGS_BUTTON_CLICKED = "SettingsButtonClicked";	
	public static final String LABEL_MAIN_SETTINGS_SCREEN_OPENED = "MainSettingsScreenOpened";
	public static final String ACTION_DISCOVERY_BUTTON_PRESSED = "DiscoveryButtonPressed"; 
	public static final String LABEL_DISCOVERY_BUTTON_CLICKED = "DiscoveryButtonClicked";
	public static final String LABEL_MAIN_DISCOVERY_SETTINGS_SCREEN_OPENED = "MainDiscoverySettingsScreenOpened";
	
	
	public static final String CATEGORY_DISCOVERY_SETTINGS = "DiscoverySettings";
	public static final String ACTION_DISCOVERY_ORIENTATION_BUTTONPRESSED = "DiscoveryOrientationButtonPressed";
	public static final String LABEL_DISCOVERY_ORIENTATION_SCREEN_OPENED = "DiscoveryOrientationScreenOpened";
	
	
	/**
	 * The constant names describe the choice as right/left-handed and above/below, while the sent
	 * values use portrait/landscape wording. The factory methods pick constants by name, so any
	 * change here must keep names and values in step.
	 */
	public static final String CATEGORY_DISCOVERY_ORIENTATION_SETTINGS = "DiscoveryOrientationSettings";	
	public static final String ACTION_LANDSCAPE_BELOW_ORIENTATION_SELECTED = "LandscapeUpsideOrientationSelected";
	public static final String LABEL_LANDSCAPE_BELOW_ORIENTATION_SELECTED = "LandscapeUpsideOrientationSelected";
	
	public static final String ACTION_LANDSCAPE_ABOVE_ORIENTATION_SELECTED ="LandscapeDownsideOrientationSelected";
	public static final String LABEL_LANDSCAPE_ABOVE_ORIENTATION_SELECTED ="LandscapeDownsideOrientationSelected";
	
	public static final String ACTION_RIGHT_HANDED_ORIENTATION_SELECTED = "PortraitUpsideOrientationSelected";
	public static final String LABEL_RIGHT_HANDED_ORIENTATION_SELECTED = "PortraitUpsideOrientationSelected";

	public static final String ACTION_LEFT_HANDED_ORIENTATION_SELECTED ="PortraitDownsideOrientationSelected";
	public static final String LABEL_LEFT_HANDED_ORIENTATION_SELECTED ="PortraitDownsideOrientationSelected";
	
	
	public static final String CATEGORY_SETTINGS = "Settings";
	public static final String ACTION_RENRERIA_CLOUD_BUTTON_PRESSED = "RenreriaCloudButtonPressed"; 
	public static final String LABEL_CLOUD_BUTTON_CLICKED = "CloudButtonClicked";
	public static final String LABEL_MAIN_RENRERIA_CLOUD_SETTINGS_SCREEN_OPENED = "MainRenreriaCloudSettingsScreenOpened";
	
	
	/**
	 * This is a separate category from CATEGORY_FTE_Actions above; the Enable Cloud and Go To
	 * Library events report under this one.
	 */
	public static final String CATEGORY_FTE = "FTE";
	public static final String ACTION_ENABLE_CLOUD_BUTTON_PRESSED ="EnableCloudButtonPressed";
	public static final String LABEL_RENRERIA_CLOUD_SCREEN_OPENED = "RenreriaCloudScreenOpened";
	
	public static final String ACTION_GO_TO_LIBRARY_BUTTON_PRESSED = "GoToLibraryButtonPressed";
	public static final String LABEL_LIBRARY_SCREEN_OPENED = "LibraryScreenOpened";
	
	
	public static final String CATEGORY_CREATE_FIRST_NOTE = "CreateFirstNote";
	public static final String ACTION_STEP1_CREATE_FIRST_NOTE_BUTTON_PRESSED = "Step1_CreateFirstNoteButtonPressed";
	public static final String LABEL_STEP1_CREATE_FIRST_NOTE_SCREEN_OPENED = "Step1_CreateFirstNoteScreenOpened";
	public static final String ACTION_STEP2_NEXT_BUTTON_PRESSED = "Step2_NextButtonPressed";
	public static final String LABEL_STEP2_PAIR_DISCOVERY_SCREEN_OPENED = "Step2_PairDiscoveryScreenOpened";
	public static final String ACTION_STEP3_NEXT_BUTTON_PRESSED = "Step3_NextButtonPressed";
	public static final String LABEL_STEP3_NOTE_APPEARS_IN_LIBRARY = "Step3_NoteAppearsInLibrary";
	
	
	/**
	 * This category has a single action/label pair, used only by makeUploadedOnLibraryEvent.
	 */
	public static final String CATEGORY_INKSPACES_YNC = "InkspaceSync";
	public static final String ACTION_INK_SPACE_SYNC_INITIAL_BOOK_UPLOAD = "InkspaceSync_InitialBookUpload";
	public static final String LABEL_INKSPACE_SYNC_BOOK_UPLOAD_AFTER_CREATION = "InkspaceSync_BookUploadAfterCreation";
	
	/**
	 * The labels here are never sent on their own. The page-count methods prefix them with a
	 * number, and the destination methods send LABEL_EXPORT_TO instead.
	 */
	public static final String CATEGORY_EXPORT_ACTIONS = "ExportActions";
	public static final String ACTION_EXPORT_AS_PDF = "ExportAsPDF";
	public static final String LABEL_EXPORT_AS_PDF ="ExportAsPDF";
	public static final String ACTION_EXPORT_AS_IMAGE = "ExportAsImage";
	public static final String LABEL_EXPORT_AS_IMAGE ="ExportAsImage";
	public static final String ACTION_EXPORT_AS_WILL = "ExportAsWILL";
	public static final String LABEL_EXPORT_AS_WILL ="ExportAsWILL";
	

	public static final String CATEGORY_EDIT_MODE_ACTIONS = "EditModeActions";	
	public static final String ACTION_USER_STARTS_DRAWING = "UserStartsDrawing";
	public static final String LABEL_USER_CREATES_FIRST_STROKE = "UserCreatesFirstStroke";
	public static final String ACTION_USER_CLICKS_SPLIT_BUTTON = "UserClicksSplitButton";
	public static final String LABEL_SPLIT_BUTTON_CLICKED = "SplitButtonClicked";
	public static final String ACTION_USER_CLICKS_DELETE_BUTTON = "UserClicksDeleteButton";
	public static final String LABEL_DELETE_BUTTON_CLICKED = "DeleteButtonClicked";
	public static final String ACTION_USER_CLICKS_MERGE_BUTTON = "UserClicksMergeButton";
	public static final String LABEL_MERGE_BUTTON_CLICKED = "MergeButtonClicked";
	/**
	 * This is used as a prefix by the export-with-destination methods, e.g. "ExportTo[Email]". It
	 * is declared among the edit mode constants but is sent under CATEGORY_EXPORT_ACTIONS.
	 */
	public static final String LABEL_EXPORT_TO = "ExportTo";
	public static final String ACTION_USER_CLICKS_EDIT_BUTTON = "UserClicksEditButton";
	public static final String LABEL_EDIT_BUTTON_CLICKED = "EditButtonClicked";
	
	
	/**
	 * This category defines actions only. Its factory methods borrow labels from the settings and
	 * cloud groups.
	 */
	public static final String CATEGORY_LIBRARY_BUTTONS_ACTIONS = "LibraryButtonsActions";	
	public static final String ACTION_CLICK_DISCOVERY_BUTTON = "ClickDiscoveryButton";
	public static final String ACTION_CLICK_CLOUD_BUTTON = "ClickCloudButton";
	public static final String ACTION_SETTINGS_DISCOVERY_BUTTON = "SettingsDiscoveryButton";	
	
	public static final String CATEGORY_SETTINGS_BUTTONS_ACTIONS = "SettingsButtonsActions";
	public static final String ACTION_ABOUT_BUTTON_CLICKED	= "AboutButtonClicked";
	public static final String LABEL_ABOUT_BUTTON_CLICKED = "AboutButtonClicked";
	/**
	 * The Accessories, Learn More and View All events all send this action under the same
	 * category, so only the label tells them apart.
	 */
	public static final String ACTION_ACCESSORIES_BUTTON_CLICKED = "AccessoriesButtonClicked";
	public static final String LABEL_ACCESSORIES_BUTTON_CLICKED = "AccessoriesButtonClicked";
	public static final String LABEL_MORE_BUTTON_CLICKED = "LearMoreButtonClicked";
	public static final String LABEL_VIEW_ALL_BUTTON_CLICKED = "ViewAllButtonClicked";
	public static final String ACTION_FEEDBACK_BUTTON_CLICKED = "FeedbackButtonClicked";
	public static final String LABEL_FEEDBACK_BUTTON_CLICKED = "FeedbackButtonClicked";
	/**
	 * Both Bamboo Paper events share this action; the label separates opening the page from
	 * tapping download.
	 */
	public static final String ACTION_OTHER_APPS_BUTTON_CLICKED = "OtherAppsButtonClicked";
	public static final String LABEL_BAMBOO_PAPER_PAGE_OPENED = "BambooPaperPageOpened";
	public static final String LABEL_BAMBOO_PAPER_DOWNLOAD_BUTTON_CLICKED = "BambooPaperDownloadButtonClicked";
	
	public static final String CATEGORY_PAIRING_ACTIONS = "PairingActions";	
	public static final String ACTION_DISCOVERY_DEVICE_PAIRED = "DiscoveryDevicePaired";
	public static final String LABEL_DISCOVERY_DEVICE_PAIRED = "DiscoveryDevicePaired";
	
	
	/**
	 * LABEL_NOTES_IN_LIBRARY is sent with a count prefix; see makeHowManyNotesInLibraryEvent.
	 */
	public static final String CATEGORY_LIBRARY_NOTES = "LibraryNotes";
	public static final String ACTION_USER_HAS_NOTES = "UserHasNotes";
	public static final String LABEL_NOTES_IN_LIBRARY = "NotesInLibrary" ;
	public static final String ACTION_SMALL_PREVIEW_MODE = "SmallPreviewMode";
	public static final String ACTION_BIG_PREVIEW_MODE   = "BigPreviewMode";
	public static final String LABEL_USER_IN_PREVIEW_MODE = "UserInPreviewMode";
	public static final String LABEL_USER_IN_BIG_PREVIEW_MODE = "UserInBigPreviewMode";
	public static final String ACTION_DELETE_NOTE_SELECTED = "DeleteNoteSelected";
	public static final String LABEL_NOTE_DELETED	=	"NoteDeleted";
	public static final String ACTION_ROTATE_DISCOVERY_ORIENTATION = "RotateDiscoveryOrientation";
	public static final String LABEL_ROTATE_DISCOVERY_ORIENTATION = "RotateDiscoveryOrientation";
	
	
	public static final String CATEGORY_ADVERTISEMENTS = "Advertisements";	
	public static final String ACTION_LED_POP_UP_SHOWN = "LEDPopUpShown";
	public static final String LABEL_LED_POP_UP_SHOWN = "LEDPopUpShown";
	public static final String ACTION_LOW_BATTERY_ALERT_SHOWN = "LowBatteryAlertShown";
	public static final String LABEL_LOW_BATTERY_ALERT_SHOWN = "LowBatteryAlertShown";
	
	
	/**
	 * These have no category of their own. makeHowManySawBambooPaperHintEvent sends them under
	 * CATEGORY_FTE_Actions, not CATEGORY_ADVERTISEMENTS.
	 */
	public static final String ACTION_BAMBOO_PAPER_POP_UP_SHOWN = "BambooPaperPopUpShown";
	public static final String LABEL_BAMBOO_PAPER_POP_UP_SHOWN = "BambooPaperPopUpShown";
	
	                                           
	
	/**
	 * Creates GA event
	 * @param category event category
	 * @param action event action
	 * @param label event label
	 * @return  GA event
	 */
	public static AnalyticsTracking make(String category, String action, String label) {
		// The constructor receives action first, then category, then label, which is not this
		// method's parameter order. Every factory below passes category first and goes through
		// here, so changing the order on this line moves the values between fields for every
		// event.
		return new AnalyticsTracking(action, category, label);
	}
	
	/**
	 * On FTE Screen tapped on "Set Up Spark" button
	 * @return 
	 */
	public static AnalyticsTracking makeSetupEvent() {
		return GAEvents.make(CATEGORY_FTE_Actions, ACTION_SET_UP_SPARK_CLICKED, LABEL_SET_UP_SPARK_BUTTON_PRESSED);
	}
	
	/**
	 * On FTE Screen tapped on "I have Cloud account" button
	 * @return 
	 */
	public static AnalyticsTracking makeHaveCloudAccountEvent() {
		return GAEvents.make(CATEGORY_FTE_Actions, ACTION_HAVE_CLOUD_ACCOUNT_SELECTED, LABEL_HAVE_CLOUD_ACCOUNT_LINK_CLICKED);
	}
	
	/**
	 *  On FTE Screen tapped on "Start Over" button
	 */
	public static AnalyticsTracking makeStartOverEvent(){
		return make(CATEGORY_FTE_Actions , ACTION_START_OVER_PRESSED, LABEL_START_OVER_BUTTON_CLICKED);
	}

	/**
	 * On device selection screen pressed on Settings Button
	 * @return
	 */
	public static AnalyticsTracking makeDeviceSelectionEvent() {
		// The label sent is the settings-screen-opened one. LABEL_SETTINGS_BUTTON_CLICKED goes
		// with the library Settings icon event instead.
		return GAEvents.make(CATEGORY_SETTINGS_ACTIONS, ACTION_SETTINGS_BUTTON_PRESSED, LABEL_MAIN_SETTINGS_SCREEN_OPENED);
	}
	
	
	/**
	 * On Settings screen tapped on Renreria Discovery button
	 * @return
	 */
	public static AnalyticsTracking makeDiscoverySettingsEvent() {
		return GAEvents.make(CATEGORY_SETTINGS_ACTIONS, ACTION_DISCOVERY_BUTTON_PRESSED, LABEL_MAIN_DISCOVERY_SETTINGS_SCREEN_OPENED);
	}
	
	/**
	 * On Discovery settings screen tapped on Orientation button
	 * @return
	 */
	public static AnalyticsTracking makeDiscoveryOrientationEvent() {
		return GAEvents.make(CATEGORY_DISCOVERY_SETTINGS, ACTION_DISCOVERY_ORIENTATION_BUTTONPRESSED, LABEL_DISCOVERY_ORIENTATION_SCREEN_OPENED);
	}
	
	/**
	 * On discovery orientation settings screen tapped on "Right-Handed Portrait" button
	 * @return
	 */
	public static AnalyticsTracking makeRightHandedPortraitEvent() {
		return GAEvents.make(CATEGORY_DISCOVERY_ORIENTATION_SETTINGS, ACTION_RIGHT_HANDED_ORIENTATION_SELECTED, LABEL_RIGHT_HANDED_ORIENTATION_SELECTED);
	}
	
	/**
	 * On discovery orientation settings screen tapped on "Left-Handed Portrait" button
	 * @return
	 */
	public static AnalyticsTracking makeLeftHandedPortraitEvent() {
		return GAEvents.make(CATEGORY_DISCOVERY_ORIENTATION_SETTINGS, ACTION_LEFT_HANDED_ORIENTATION_SELECTED, LABEL_LEFT_HANDED_ORIENTATION_SELECTED);
	}
	
	/**
	 * On discovery orientation settings screen tapped on "Landscape Below" button
	 * @return
	 */
	public static AnalyticsTracking makeLandscapeBelowPositionEvent() {
		return GAEvents.make(CATEGORY_DISCOVERY_ORIENTATION_SETTINGS, ACTION_LANDSCAPE_BELOW_ORIENTATION_SELECTED, LABEL_LANDSCAPE_BELOW_ORIENTATION_SELECTED);
	}
	
	/**
	 * On discovery orientation settings screen tapped on "Landscape Above" button
	 * @return
	 */
	public static AnalyticsTracking makeLandscapeAbovePositionEvent() {
		return GAEvents.make(CATEGORY_DISCOVERY_ORIENTATION_SETTINGS, ACTION_LANDSCAPE_ABOVE_ORIENTATION_SELECTED, LABEL_LANDSCAPE_ABOVE_ORIENTATION_SELECTED);
	}
	
	/**
	 * On Renreria Settings screen pressed on "Enable Cloud" button 
	 * @return
	 */
	public static AnalyticsTracking makeEnableCloudEvent() {
		// This reports under CATEGORY_SETTINGS, which is distinct from CATEGORY_SETTINGS_ACTIONS
		// used by the other settings screen events.
		return GAEvents.make(CATEGORY_SETTINGS, ACTION_RENRERIA_CLOUD_BUTTON_PRESSED, LABEL_MAIN_RENRERIA_CLOUD_SETTINGS_SCREEN_OPENED);
	}
	
	
	/**
	 * On FTE screen pressed on "Enable Cloud" button, Renreria Cloud screen opened
	 * @return
	 */
	public static AnalyticsTracking makeInkspaceExplanationScreenEvent() {
		return GAEvents.make(CATEGORY_FTE, ACTION_ENABLE_CLOUD_BUTTON_PRESSED, LABEL_RENRERIA_CLOUD_SCREEN_OPENED);
	}
	
	/**
	 * On FTE screen pressed on "Enter Your Library" button
	 * @return
	 */
	public static AnalyticsTracking makeGoToLibraryEvent() {
		return GAEvents.make(CATEGORY_FTE, ACTION_GO_TO_LIBRARY_BUTTON_PRESSED, LABEL_LIBRARY_SCREEN_OPENED);
	}
	
	/**
	 * On library Screen pressed on "Create First Note" button
	 * @return
	 */
	public static AnalyticsTracking makeCreateFirstNoteEvent() {
		return GAEvents.make(CATEGORY_CREATE_FIRST_NOTE, ACTION_STEP1_CREATE_FIRST_NOTE_BUTTON_PRESSED, LABEL_STEP1_CREATE_FIRST_NOTE_SCREEN_OPENED);
	}
	
	/**
	 * On "Write something on Spark screen" pressed on "next" button
	 * @return
	 */
	public static AnalyticsTracking makeNextAfterWriteOnSparkEvent() {
		return GAEvents.make(CATEGORY_CREATE_FIRST_NOTE, ACTION_STEP2_NEXT_BUTTON_PRESSED, LABEL_STEP2_PAIR_DISCOVERY_SCREEN_OPENED);
	}
	
	/**
	 * On create first pages screen pressed on "next" button, note appears in library
	 * @return
	 */
	public static AnalyticsTracking makeCreateFirstPageAndTapsFinishEvent() {
		return GAEvents.make(CATEGORY_CREATE_FIRST_NOTE, ACTION_STEP3_NEXT_BUTTON_PRESSED, LABEL_STEP3_NOTE_APPEARS_IN_LIBRARY);
	}
	
	/**
	 * After a note created in library has been uploaded to the cloud
	 * @return
	 */
	public static AnalyticsTracking makeUploadedOnLibraryEvent() {
		return GAEvents.make(CATEGORY_INKSPACES_YNC, ACTION_INK_SPACE_SYNC_INITIAL_BOOK_UPLOAD, LABEL_INKSPACE_SYNC_BOOK_UPLOAD_AFTER_CREATION);
	}
	
	
	/**
	 * On edit screen exported note to PDF
	 * @param pages - number of pages in note
	 */
	public static AnalyticsTracking makeExportPDFEvent(int pages) {
		// The label carries the page count as a prefix: 3 pages gives "3_ExportAsPDF". The int is
		// not checked, so 0 or a negative count is sent as given, e.g. "0_ExportAsPDF".
		return GAEvents.make(CATEGORY_EXPORT_ACTIONS, ACTION_EXPORT_AS_PDF, pages+"_"+LABEL_EXPORT_AS_PDF);
	}
	
	/**
	 * On edit screen exported note as image
	 * @param pages - number of pages in note
	 * @return
	 */
	public static AnalyticsTracking makeExportImageEvent(int pages) {
		// This uses the same prefix scheme as the PDF event: 2 pages gives "2_ExportAsImage".
		return GAEvents.make(CATEGORY_EXPORT_ACTIONS, ACTION_EXPORT_AS_IMAGE, pages+"_"+ LABEL_EXPORT_AS_IMAGE);
	}
	
	/**
	 * On edit screen successfully exported note to "*.Will"
	 * @param pages - number of pages in note
	 */
	public static AnalyticsTracking makeExportWillEvent(int pages) {
		// This uses the same prefix scheme: 5 pages gives "5_ExportAsWILL".
		return GAEvents.make(CATEGORY_EXPORT_ACTIONS, ACTION_EXPORT_AS_WILL, pages+"_"+LABEL_EXPORT_AS_WILL);
	}
	
	/**
	 * On edit screen successfully performed draw using Spark 
	 * @return
	 */
	public static AnalyticsTracking makePerformDrawEvent() {
		return GAEvents.make(CATEGORY_EDIT_MODE_ACTIONS, ACTION_USER_STARTS_DRAWING, LABEL_USER_CREATES_FIRST_STROKE);
	}
		
	/**
	 * On edit screen selected page tapped on "Split" button
	 * @return
	 */
	public static AnalyticsTracking makeSplitPageEvent() {
		return GAEvents.make(CATEGORY_EDIT_MODE_ACTIONS, ACTION_USER_CLICKS_SPLIT_BUTTON, LABEL_SPLIT_BUTTON_CLICKED);
	}
	
	/**
	 * On edit screen selected stroke in edit mode and tapped on "Delete" button
	 * @return
	 */
	public static AnalyticsTracking makeDeleteStrokeEvent() {
		return GAEvents.make(CATEGORY_EDIT_MODE_ACTIONS, ACTION_USER_CLICKS_DELETE_BUTTON, LABEL_DELETE_BUTTON_CLICKED);
	}

	/**
	 * Tapped on "Merge" button
	 * @return
	 */
	public static AnalyticsTracking makeNotesMergedToOneEvent() {
		return GAEvents.make(CATEGORY_EDIT_MODE_ACTIONS, ACTION_USER_CLICKS_MERGE_BUTTON, LABEL_MERGE_BUTTON_CLICKED);
	}

	
	
	/**
	 * On Library screen tapped on "Connect Spark" button
	 * @return
	 */
	public static AnalyticsTracking makeDiscoveryButtonClickEvent() {
		// The label comes from the settings group, so the two Discovery button events share a
		// label and differ only in category and action.
		return GAEvents.make(CATEGORY_LIBRARY_BUTTONS_ACTIONS, ACTION_CLICK_DISCOVERY_BUTTON, LABEL_DISCOVERY_BUTTON_CLICKED);
	}
	
	/**
	 * On Library Screen tapped on "Cloud button"
	 * @return
	 */
	public static AnalyticsTracking makeTapOnCloudIconEvent() {
		// The label is borrowed from CATEGORY_SETTINGS, where it is declared alongside the Renreria
		// Cloud action.
		return GAEvents.make(CATEGORY_LIBRARY_BUTTONS_ACTIONS, ACTION_CLICK_CLOUD_BUTTON, LABEL_CLOUD_BUTTON_CLICKED);
	}
	
	/**
	 * On Library screen tapped on "Settings button" 
	 * @return
	 */
	public static AnalyticsTracking makeSettingsIconClickEvent() {
		return GAEvents.make( CATEGORY_LIBRARY_BUTTONS_ACTIONS, ACTION_SETTINGS_DISCOVERY_BUTTON, LABEL_SETTINGS_BUTTON_CLICKED);
	}
	
	 /**
     * On settings screen tapped on "i" button
     * @return google analytics tracking object
     */
    public static AnalyticsTracking makeAoutClickedEvent() {
        return GAEvents.make(CATEGORY_SETTINGS_BUTTONS_ACTIONS, ACTION_ABOUT_BUTTON_CLICKED, LABEL_ABOUT_BUTTON_CLICKED);
    }
   
    /**
     * On settings screen selected on "Feedback" screen button
     * @return google analytics tracking object
     */
    public static AnalyticsTracking makeFeedbackOnAboutClickEvent() {
    	return GAEvents.make(CATEGORY_SETTINGS_BUTTONS_ACTIONS, ACTION_FEEDBACK_BUTTON_CLICKED, LABEL_FEEDBACK_BUTTON_CLICKED);
    }
    
    /**
     * On settings screen tapped on "Accessories" button
     * @return google analytics tracking object
     */
    public static AnalyticsTracking makeAccessoriesClickEvent() {
    	return GAEvents.make(CATEGORY_SETTINGS_BUTTONS_ACTIONS, ACTION_ACCESSORIES_BUTTON_CLICKED, LABEL_ACCESSORIES_BUTTON_CLICKED);
    }
    
    /**
     * On "Accessories" screen tapped on "More" button
     * @return google analytics tracking object
     */
    public static AnalyticsTracking makeAccessoriesLearnMoreClickEvent() {
    	return GAEvents.make(CATEGORY_SETTINGS_BUTTONS_ACTIONS, ACTION_ACCESSORIES_BUTTON_CLICKED, LABEL_MORE_BUTTON_CLICKED);
    }
    
    /**
     * On "Accessories" screen tapped on "View All" button
     * @return google analytics tracking object
     */
    public static AnalyticsTracking makeViewAllClickEvent() {
    	return GAEvents.make(CATEGORY_SETTINGS_BUTTONS_ACTIONS, ACTION_ACCESSORIES_BUTTON_CLICKED, LABEL_VIEW_ALL_BUTTON_CLICKED);
    }
    
    
    /**
     * On "About" screen tapped on Bamboo Paper button
     * @return GA event
     */
    public static AnalyticsTracking makeBambooPaperClickEvent() {
		return GAEvents.make(CATEGORY_SETTINGS_BUTTONS_ACTIONS, ACTION_OTHER_APPS_BUTTON_CLICKED, LABEL_BAMBOO_PAPER_PAGE_OPENED);
    }
    
    /**
     * On About screen pressed on download button
     * @return
     */
    
    public static AnalyticsTracking makeDownloadBambooPaperEvent() {
		return GAEvents.make(CATEGORY_SETTINGS_BUTTONS_ACTIONS, ACTION_OTHER_APPS_BUTTON_CLICKED, LABEL_BAMBOO_PAPER_DOWNLOAD_BUTTON_CLICKED);
    }
    
    
    /**
     * After paring successfully established GA event should be generated
     * @return GA event
     */
    public static AnalyticsTracking makePairingEvent() {
		return GAEvents.make(CATEGORY_PAIRING_ACTIONS, ACTION_DISCOVERY_DEVICE_PAIRED, LABEL_DISCOVERY_DEVICE_PAIRED);
    }
    
    
    /**
     * Tapped on "Edit" button
     * @return GA event
     */
    public static AnalyticsTracking makeEditNotesEvent() {
    	return GAEvents.make(CATEGORY_EDIT_MODE_ACTIONS, ACTION_USER_CLICKS_EDIT_BUTTON, LABEL_EDIT_BUTTON_CLICKED);
    }
    
    /**
     * On edit screen tapped on PDF->[export to]
     * @return GA event
     */
    public static AnalyticsTracking makeExportPDFWithDestinationEvent(String destination) {
		// The destination is wrapped in brackets after the prefix: "Email" gives
		// "ExportTo[Email]". String concatenation turns a null destination into "ExportTo[null]"
		// instead of failing.
		return GAEvents.make(CATEGORY_EXPORT_ACTIONS, ACTION_EXPORT_AS_PDF, LABEL_EXPORT_TO+"["+destination+"]");
    }
   
    /**
     * On edit screen tapped on Will->[export to]
     * @return GA event
     */
    public static AnalyticsTracking makeExportWillWithDestinationEvent(String destination) {
		// This uses the same label format as the PDF variant; only the action differs.
		return GAEvents.make(CATEGORY_EXPORT_ACTIONS, ACTION_EXPORT_AS_WILL, LABEL_EXPORT_TO+"["+destination+"]");
    }
    
    /**
     * On edit screen tapped on Image->[export to]
     * @return GA event
     */
    public static AnalyticsTracking makeExportImageWithDestinationEvent(String destination) {
		// This uses the same label format as the PDF variant; only the action differs.
		return GAEvents.make(CATEGORY_EXPORT_ACTIONS, ACTION_EXPORT_AS_IMAGE, LABEL_EXPORT_TO+"["+destination+"]");
    }
    
    /**
     * Indicates how many notes are in the library
     * @param pages - number of notes in library
     * @return
     */
    public static AnalyticsTracking makeHowManyNotesInLibraryEvent(int pages) {
		// The parameter holds the number of notes in the library, not pages: 12 gives
		// "12_NotesInLibrary". As with the export counts, 0 or a negative value is sent unchanged.
		return GAEvents.make(CATEGORY_LIBRARY_NOTES, ACTION_USER_HAS_NOTES, pages+"_"+LABEL_NOTES_IN_LIBRARY);
	}
    
   /**
    * On library screen entered into small thubnail mode
    * @return GA event
    */
    public static AnalyticsTracking makeHowManyViewedSmallThubnailEvent() {
		// makeHowManyGoesToSelectionModeEvent and makeHowManyTapOnMergeButtonEvent send this same
		// category, action and label, so their counts land together.
		return GAEvents.make(CATEGORY_LIBRARY_NOTES, ACTION_SMALL_PREVIEW_MODE, LABEL_USER_IN_PREVIEW_MODE);
	}
    
    /**
     * LED pop-up shown
     * @return GA event
     */
    public static AnalyticsTracking makeHowManySeenLedHintScreenEvent() {
		return GAEvents.make(CATEGORY_ADVERTISEMENTS, ACTION_LED_POP_UP_SHOWN, LABEL_LED_POP_UP_SHOWN);
	}
    
    /**
     * Bamboo Paper pop-up shown
     * @return GA event
     */
    public static AnalyticsTracking makeHowManySawBambooPaperHintEvent() {
		return GAEvents.make(CATEGORY_FTE_Actions, ACTION_BAMBOO_PAPER_POP_UP_SHOWN, LABEL_BAMBOO_PAPER_POP_UP_SHOWN);
	}
    
    /**
     * Low battery alert shown
     * @return GA event
     */
    public static AnalyticsTracking makeHowManySawLowBattrryAlertEvent() {
		return GAEvents.make(CATEGORY_ADVERTISEMENTS, ACTION_LOW_BATTERY_ALERT_SHOWN, LABEL_LOW_BATTERY_ALERT_SHOWN);
	}
    
    /**
     * On library screen opened selection mode
     * @return GA event
     */
    public static AnalyticsTracking makeHowManyGoesToSelectionModeEvent() {
		return GAEvents.make(CATEGORY_LIBRARY_NOTES, ACTION_SMALL_PREVIEW_MODE, LABEL_USER_IN_PREVIEW_MODE);
	}
    
    /**
     * On library screen opened selection mode and selected two notes and pressed on "Merge" button
     * @return GA event
     */
    public static AnalyticsTracking makeHowManyTapOnMergeButtonEvent() {
		return GAEvents.make(CATEGORY_LIBRARY_NOTES, ACTION_SMALL_PREVIEW_MODE, LABEL_USER_IN_PREVIEW_MODE);
	}
    
    /**
     * On library screen a page was rotated
     * @return GA event
     */
    public static AnalyticsTracking makeRotatePageEvent() {
		return GAEvents.make(CATEGORY_LIBRARY_NOTES, ACTION_ROTATE_DISCOVERY_ORIENTATION, LABEL_ROTATE_DISCOVERY_ORIENTATION);
	}
    
    /**
     * On library screen tapped on "Delete" button
     * @return GA event
     */
    public static AnalyticsTracking makeHowManyDeletePage() {
		// Although the comment above speaks of a page, the action and label sent refer to a
		// deleted note.
		return GAEvents.make(CATEGORY_LIBRARY_NOTES,ACTION_DELETE_NOTE_SELECTED, LABEL_NOTE_DELETED);
	}
    
    /**
     * On Discovery naming screen edit on "edit" field with keyboard and press on "edit" button
     * @return GA event
     */
    public static AnalyticsTracking makeClickOnDiscoveryNamingField() {
		// This is reported under CATEGORY_FTE_Actions, with action and label both
		// "DiscoveryNameEdited".
		return GAEvents.make(CATEGORY_FTE_Actions, ACTION_DISCOVERY_NAME_EDITED, LABEL_DISCOVERY_NAME_EDITED);
	}
    
    /**
     * On library screen tapped on big thubnail mode
     * @return GA event
     */
    public static AnalyticsTracking makeUserGoesToBigThumbnail() {
		// This is the only event that uses ACTION_BIG_PREVIEW_MODE. The small-thumbnail event uses
		// the separate small preview action and label.
		return GAEvents.make(CATEGORY_LIBRARY_NOTES, ACTION_BIG_PREVIEW_MODE, LABEL_USER_IN_BIG_PREVIEW_MODE);
	}

}
