/*
 * Shows an intent chooser as a full-screen, transparent dialog at the bottom of the screen,
 * holding a CustomIntentChooserView with a grid of the adapter's items. The first show builds the
 * dialog. It wires the adapter to the choice handler and the view's dismiss callback back to this
 * class, then displays it. Showing, dismissing and cancelling keep the static isExportDialogShown
 * flag and a sticky ExportDialogEvent on the app event bus in step with the dialog. Dismiss and
 * cancel drop the dialog, so the next show builds a fresh one.
 */
package com.renreria.mate.intent;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import androidx.recyclerview.widget.GridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.renreria.mate.R;
import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.ExportDialogEvent;
import com.renreria.mate.view.CustomIntentChooserView;

public class IntentChoserCardDialog extends IntentChooserDialog
		implements AdapterView.OnItemClickListener, CustomIntentChooserDismissListener {

	private Dialog dialog;
	public static boolean isExportDialogShown;

	@Override
	public void setAdapter(IntentChooserViewHolderAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public void setTouchModal(boolean modal) {
		touchModal = modal;
		if (modal) {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		} else {
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		}
	}

	@Override
	public void show(Context context, int theme, View anchorView, DialogInterface.OnShowListener showListener, final DialogInterface.OnDismissListener
			dismissListener) {

		// The build runs only while no dialog is held. A second show on a live dialog just shows
		// it again, keeping the listeners from the first call.
		if (dialog == null) {
			dialog = new Dialog(context, theme);
			Window window = dialog.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			int layoutId = R.layout.chooser_card_content;

			CustomIntentChooserView view = (CustomIntentChooserView) ((LayoutInflater) dialog.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);

			// The grid's column count comes from the intent_chooser_items_per_row integer
			// resource.
			GridLayoutManager layoutManager = new GridLayoutManager(view.getContext(), context.getResources().getInteger(R.integer
					.intent_chooser_items_per_row));
			view.setLayoutManager(layoutManager);
			view.setDismissListener(this);
			// The handler goes onto the adapter before the adapter is attached, because each bound
			// item's icon click calls choiceHandler.performAction.
			adapter.setChoiserHandler(choiceHandler);
			view.setRecyclerViewAdapter(adapter);

			// This must come after the dialog exists, since it touches the dialog's window. False
			// adds FLAG_NOT_TOUCH_MODAL, so touches outside the window pass to windows behind it.
			setTouchModal(false);
			dialog.setContentView(view);
			dialog.setOnShowListener(showListener);
			dialog.setOnDismissListener(dismissListener);
		}
		show();
	}

	private void show() {
		if (dialog != null) {
			dialog.show();
			isExportDialogShown = true;
			// The event is sticky, so subscribers that register later still get the current
			// dialog. Dismiss and cancel replace it with a null-dialog event.
			EventBusProvider.getAppEventBus().postSticky(new ExportDialogEvent(dialog));
		}
	}

	@Override
	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			isExportDialogShown = false;
			EventBusProvider.getAppEventBus().postSticky(new ExportDialogEvent(null));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int type = choiceHandler.getItemType(position);
		// An activity item runs its action and closes the chooser. The footer runs its action and
		// shows the dialog again, so it stays open.
		switch (type) {
			case IntentChooserViewHolderAdapter.ITEM_TYPE_ACTIVITY:
				choiceHandler.performAction(position, type);
				dismiss();
				break;
			case IntentChooserViewHolderAdapter.ITEM_TYPE_FOOTER:
				choiceHandler.performAction(position, type);
				show();
				break;
			default:
				break;
		}
	}

	@Override
	public void cancel() {
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
			isExportDialogShown = false;
			EventBusProvider.getAppEventBus().postSticky(new ExportDialogEvent(null));
		}
	}

	@Override
	public void onDismiss() {
		// Routing the view's dismiss request through dismiss() keeps the flag and event updated.
		dismiss();
	}

}
