package com.renreria.mate.intent;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Base for chooser dialogs; it only holds their settings. Every show overload ends in the abstract
 * show with an anchor view, which subclasses implement. The fields are package-private, so
 * subclasses in this package read them directly.
 */
public abstract class IntentChooserDialog implements DialogInterface {

	/**
	 * Animation style that will be used when displaying or dismissing this dialog
	 * 
	 * @see #getAnimationStyle()
	 * @see #setAnimationStyle(int)
	 */
	int animationStyle;
	/**
	 * Title of this dialog
	 * 
	 * @see #setTitle(String)
	 */
	String title;
	/**
	 * Should not touch outside of this dialog be swallowed.
	 * 
	 * @see #setTouchModal(boolean)
	 */
	boolean touchModal;
	/**
	 * Adapter used to fill this dialog.
	 * 
	 * @see #setAdapter(IntentChooserViewHolderAdapter)
	 * @see #getAdapter()
	 */
	IntentChooserViewHolderAdapter adapter;
	/**
	 * Handler invoked when displayed element in this dialog is clicked.
	 * 
	 * @see #setChoiceHandler(ChoiceHandler)
	 * @see #getChoiceHandler()
	 */
	ChoiceHandler choiceHandler;

	
	/**
	 * Number of items to display in this dialog or <code>Integer#MAX_VALUE</code> if all items should be
	 * displayed.
	 * 
	 * @see #getDisplayedItemsCount()
	 * @see #setDisplayedItemsCount(int)
	 */
	int displayedItemsCount = Integer.MAX_VALUE;

	public IntentChooserViewHolderAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Sets the adapter that is used to fill this dialog.
	 * 
	 * @param adapter
	 *            the adapter to use
	 * @see #getAdapter()
	 */
	public void setAdapter(IntentChooserViewHolderAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Set whether or not touches outside of this dialog should be ignored.
	 * 
	 * @param touchModal
	 *            if`true` the dialog will be declared as modal.
	 */
	public void setTouchModal(boolean touchModal) {
		// Only stored here; the concrete show must apply it.
		this.touchModal = touchModal;
	}

	public ChoiceHandler getChoiceHandler() {
		return choiceHandler;
	}

	/**
	 * Sets the handler for the selection of an element in this dialog.
	 * 
	 * @param choiceHandler
	 *            the handler to use
	 * @see #getChoiceHandler()
	 */
	public void setChoiceHandler(ChoiceHandler choiceHandler) {
		this.choiceHandler = choiceHandler;
	}

	/**
	 * @return The number of items that should be displayed in this dialog or <code>Integer#MAX_VALUE</code> if all
	 *         items should be displayed.
	 */
	public int getDisplayedItemsCount() {
		return displayedItemsCount;
	}

	/**
	 * Sets the maximum number of items that should displayed in this dialog.
	 * 
	 * @param displayedItemsCount
	 *            number of items to display
	 */
	public void setDisplayedItemsCount(int displayedItemsCount) {
		// Not checked; the default Integer.MAX_VALUE means all items are displayed.
		this.displayedItemsCount = displayedItemsCount;
	}


	/**
	 * @return The resource id of the animation used for transitions of this dialog.
	 * @see #setAnimationStyle(int)
	 */
	public int getAnimationStyle() {
		return animationStyle;
	}

	/**
	 * Style of of the appear/disappear transitions of this dialog.
	 * 
	 * @param animationStyle
	 *            resource id of the transition animation
	 * @see #getAnimationStyle()
	 */
	public void setAnimationStyle(int animationStyle) {
		// Only stored here; the concrete show decides when to apply it.
		this.animationStyle = animationStyle;
	}

	/**
	 * Set title of the dialog.
	 * 
	 * @param title
	 *            new title
	 * @see IntentChooserDialog#title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Shows this dialog.
	 * 
	 * @param context
	 *            from which the dialog is shown
	 * @see #show(Context, int)
	 * @see #show(Context, int, android.content.DialogInterface.OnShowListener,
	 *      android.content.DialogInterface.OnDismissListener)
	 * @see #show(Context, int, View, android.content.DialogInterface.OnShowListener,
	 *      android.content.DialogInterface.OnDismissListener)
	 */
	public void show(Context context) {
		// Passes -1 as the theme; what that value means is up to the concrete show.
		this.show(context, -1, null, null);
	}

	/**
	 * Shows this dialog.
	 * 
	 * @param context
	 *            from which the dialog is shown
	 * @param theme
	 *            theme of the dialog
	 * @see #show(Context)
	 * @see #show(Context, int, android.content.DialogInterface.OnShowListener,
	 *      android.content.DialogInterface.OnDismissListener)
	 * @see #show(Context, int, View, android.content.DialogInterface.OnShowListener,
	 *      android.content.DialogInterface.OnDismissListener)
	 */
	public void show(Context context, int theme) {
		this.show(context, theme, null, null);
	}

	/**
	 * Shows this dialog.
	 * 
	 * @param context
	 *            from which the dialog is shown
	 * @param theme
	 *            theme of the dialog
	 * @param showListener
	 *            listener for showing events
	 * @param dismissListener
	 *            listener for dismissing events
	 * @see #show(Context)
	 * @see #show(Context, int)
	 * @see #show(Context, int, View, android.content.DialogInterface.OnShowListener,
	 *      android.content.DialogInterface.OnDismissListener)
	 */
	public void show(Context context, int theme, OnShowListener showListener, OnDismissListener dismissListener) {
		// No anchor view is given, so the concrete show must accept a null anchor.
		this.show(context, theme, null, showListener, dismissListener);
	}

	/**
	 * Shows this dialog.
	 * 
	 * @param context
	 *            from which the dialog is shown
	 * @param theme
	 *            theme of the dialog
	 * @param anchorContentView
	 *            anchor view of the dialog
	 * @param showListener
	 *            listener for showing events
	 * @param dismissListener
	 *            listener for dismissing events
	 * @see #show(Context)
	 * @see #show(Context, int)
	 * @see #show(Context, int, android.content.DialogInterface.OnShowListener,
	 *      android.content.DialogInterface.OnDismissListener)
	 */
	public abstract void show(Context context, int theme, View anchorContentView, OnShowListener showListener,
			OnDismissListener dismissListener);

}
