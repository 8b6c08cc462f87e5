package com.renreria.mate.intent;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.mate.R;

import java.util.List;

/**
 * Lists activity items, optionally in reverse order. When there are more items than the limit it
 * can show a shortened list ending in a "Show More" footer row.
 */
public class IntentChooserAdapter extends BaseAdapter {

	private static final int DEFAULT_ITEM_LAYOUT = R.layout.chooser_list_item;
	/**
	 * The view types are resource ids, so they also serve as view ids that mark which kind of row
	 * a recycled view is.
	 */
	static final int ITEM_TYPE_ACTIVITY = R.id.intent_chooser_item_type_activity;
	static final int ITEM_TYPE_FOOTER = R.id.intent_chooser_item_type_footer;
	private static final int ICON_RES_ID = R.id.intent_chooser_icon;
	private static final int LABEL_RES_ID = R.id.intent_chooser_label;

	private List<IntentChooser.ActivityItem> items;
	private int itemResId = DEFAULT_ITEM_LAYOUT;
	private int itemsCount;
	/**
	 * -1 means not yet computed; the first getCount above the limit fills it in.
	 */
	private int displayedItemsCount = -1;
	private int displayedItemsLimit = Integer.MAX_VALUE;
	private boolean reverse;
	private boolean showFooter = false;



	/**
	 * Sets item list.
	 * 
	 * @param list
	 *            new activity list
	 * @throws IllegalArgumentException
	 *             if 'list' is null
	 */
	public void setItems(List<IntentChooser.ActivityItem> list) {
		if (list == null)
			throw new IllegalArgumentException("'list' must not be null");

		items = list;
		// The size is cached here. Later changes to the list are not seen until setItems or
		// setItemsCount. The displayed count is worked out again for the new list.
		itemsCount = items.size();
		displayedItemsCount = -1;
		notifyDataSetChanged();
	}

	public List<IntentChooser.ActivityItem> getItems() {
		return items;
	}

	/**
	 * Is list reversed
	 * 
	 * 
	 * @return true if reversed, false otherwise
	 */
	public boolean isReverse() {
		return reverse;
	}

	/**
	 * Enables or disables reversed order of this adapter.
	 * 
	 * @param reverse
	 *            true if should be reversed, false otherwise
	 */
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	/**
	 * @return The number of items that should be displayed in this list.
	 */
	public int getDisplayedItemsLimit() {
		return displayedItemsLimit;
	}

	/**
	 * Set the limit of items that should be displayed in this list.
	 */
	public void setDisplayedItemsLimit(int displayedItemsLimit) {
		this.displayedItemsLimit = displayedItemsLimit;
	}


	/**
	 * @return The number of items that are currently being displayed in this list.
	 */
	public int getDisplayedItemsCount() {
		return displayedItemsCount;
	}

	public void setDisplayedItemsCount(int displayedItemsCount){
		this.displayedItemsCount = displayedItemsCount;
	}
	
	public void setItemResId(int itemResId) {
		this.itemResId = itemResId;
	}

	@Override
	public int getCount() {
		if (itemsCount > displayedItemsLimit) {
			// first time through, compute how many items to show before the footer

			if (displayedItemsCount == -1) {
				// Example: 10 items with limit 4 gives 10/4+1 = 3, then 4 because 3 < 5. With 20
				// items and limit 4 it gives 6, which is not below 5 and so stays 6.
				displayedItemsCount = (itemsCount / (displayedItemsLimit)) + 1;
				if(displayedItemsCount < displayedItemsLimit + 1){
					displayedItemsCount = displayedItemsCount + 1;
				}
				setShowFooter();
			}
			// If the footer is off, every item is shown. Example: 5 items with limit 4 returns 5
			// from the first call on.
			if (displayedItemsCount < itemsCount && !showFooter) {
				displayedItemsCount = itemsCount;
			}
		}
		else {
			// Within the limit every item is shown, and setShowFooter then turns the footer off.
			displayedItemsCount = itemsCount;
		}

		// getCount recomputes the footer flag, so callers must call getCount before reading
		// showFooter.
		setShowFooter();

		return displayedItemsCount;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private void setShowFooter() {
		if (displayedItemsCount != itemsCount) {
			// The footer appears only when some items are hidden and there are at least 6 items.
			// Integer division gives 6/2 = 3 but 5/2 = 2.
			showFooter = itemsCount/2 >= 3 ? true : false;
		} else {

			showFooter = false;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The footer is the last row, or the first row when the list is reversed.
		int footerPosition = reverse ? 0 : getCount() - 1;
		return showFooter && (position == footerPosition) ? ITEM_TYPE_FOOTER : ITEM_TYPE_ACTIVITY;
	}

	@Override
	public IntentChooser.ActivityItem getItem(int position) {
		int index = getItemIndex(position);
		return getItemViewType(position) == ITEM_TYPE_ACTIVITY ? items.get(index) : null;
	}

	@Override
	public long getItemId(int position) {
		return getItemIndex(position);
	}

	private int getItemIndex(int position) {
		// Reversed order maps position 0 to the last displayed row; with 4 rows, position 2
		// becomes index 1.
		return reverse ? getCount() - 1 - position : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iconView;
		TextView labelView;

		int itemViewType = getItemViewType(position);
		switch (itemViewType) {
		case ITEM_TYPE_ACTIVITY:
			// A recycled row is reused only if its id marks the same type; otherwise a fresh row
			// is inflated.
			if (convertView == null || convertView.getId() != ITEM_TYPE_ACTIVITY) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(itemResId, parent, false);
				convertView.setId(ITEM_TYPE_ACTIVITY);
				// Child views are cached as tags so reuse skips findViewById. Keyed setTag needs a
				// resource id as the key, which these constants are.
				convertView.setTag(ICON_RES_ID, convertView.findViewById(ICON_RES_ID));
				convertView.setTag(LABEL_RES_ID, convertView.findViewById(LABEL_RES_ID));
			}

			iconView = (ImageView) convertView.getTag(ICON_RES_ID);
			if (iconView.getVisibility() == View.INVISIBLE)
				iconView.setVisibility(View.VISIBLE);
			IntentChooser.ActivityItem activity = getItem(position);
			iconView.setImageDrawable(activity.getIcon());
			labelView = (TextView) convertView.getTag(LABEL_RES_ID);
			labelView.setText(activity.getLabel());
			break;
		case ITEM_TYPE_FOOTER:
			if (convertView == null || convertView.getId() != ITEM_TYPE_FOOTER) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(itemResId, parent, false);
				convertView.setId(ITEM_TYPE_FOOTER);
				convertView.setTag(ICON_RES_ID, convertView.findViewById(ICON_RES_ID));
				convertView.setTag(LABEL_RES_ID, convertView.findViewById(LABEL_RES_ID));
			}
			iconView = (ImageView) convertView.getTag(ICON_RES_ID);
			// The footer reuses the item layout. INVISIBLE rather than GONE keeps the icon's
			// space, so the label lines up with the activity rows.
			iconView.setVisibility(View.INVISIBLE);
			labelView = (TextView) convertView.getTag(LABEL_RES_ID);
			labelView.setText("Show More");
			break;
		default:
			throw new IllegalArgumentException();
		}

		return convertView;
	}

	/**
	 * Measures the widths of the items in this adapter.
	 * 
	 * @param parent
	 *            <code>ViewGroup</code> whose context inflates the rows that are measured
	 * @return width of the first item with a non-zero measured width
	 */
	public int measureContentSize(ViewGroup parent) {
		// itemsCount is temporarily set to the full list size so every item is measured, then
		// restored below.
		int oldActivityCount = itemsCount;
		itemsCount = items.size();
		// Positions map straight to list indices while measuring, so hidden items can be reached.
		boolean wasReverse = reverse;
		reverse = false;
		int maxItemWidth = 0, minItemWidth = 0;
		// initialize params
		View view = null;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		for (int i = 0; i < itemsCount; i++) {
			view = getView(i, view, parent);
			view.measure(widthSpec, heightSpec);
			maxItemWidth = Math.max(maxItemWidth, view.getMeasuredWidth());
			// maxItemWidth never decreases, so minItemWidth stays at the first non-zero width
			// seen. Example: widths 0, 120, 200 return 120.
			if (maxItemWidth < minItemWidth || minItemWidth == 0)
				minItemWidth = maxItemWidth;

		}

		itemsCount = oldActivityCount;
		reverse = wasReverse;
		return minItemWidth;
	}

	/**
	 * Measures maximum height of the items in this adapter.
	 * 
	 * @param parent
	 *            <code>ViewGroup</code> that will display this item. Implementations can use it to create
	 *            <code>LayoutParam</code> when intializing <code>View</code> whose dimensions will be measured
	 * @return the biggest possible item height
	 */
	public int getMaxMeasuredItemHeight(ViewGroup parent) {
		return getMaxMeasuredItemDimension(false, parent);
	}

	/**
	 * Measures maximum width of the items in this adapter.
	 * 
	 * @param parent
	 *            <code>ViewGroup</code> that will display this item. Implementations can use it to create
	 *            <code>LayoutParam</code> when intializing <code>View</code> whose dimensions will be measured
	 * @return the biggest possible item width
	 */
	public int getMaxMeasuredItemWidth(ViewGroup parent) {
		return getMaxMeasuredItemDimension(true, parent);
	}

	private int getMaxMeasuredItemDimension(boolean measureWidth, ViewGroup parent) {
		int size = 0, maxSize = 0;
		View view = null;
		ViewGroup.LayoutParams params;
		// Positions map straight to list indices while measuring, so hidden items can be reached.
		boolean wasReverse = reverse;
		reverse = false;

		// Runs over the whole list, not itemsCount, so hidden items also count toward the maximum.
		for (int i = 0; i < items.size(); i++) {
			// The previous row is passed back as convertView, so one view is reused for all
			// measurements.
			view = getView(i, view, parent);
			params = view.getLayoutParams();
			// Rows inflated without being attached may have no layout params; wrap_content is
			// assumed then.
			if (params == null)
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

			// With an unspecified parent and no padding, fixed sizes in the params are measured
			// exactly. Wrap and match sizes leave the row unconstrained.
			int widthSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0,
					params.width);
			int heightSpec = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					0, params.height);

			view.measure(widthSpec, heightSpec);
			size = measureWidth ? view.getMeasuredWidth() : view.getMeasuredHeight();

			if (size > maxSize)
				maxSize = size;
		}

		reverse = wasReverse;
		return maxSize;
	}

	public int getItemsCount() {
		return itemsCount;
	}

	public void setItemsCount(int activityCount) {
		// Observers are notified only when the count really changes.
		if (itemsCount != activityCount) {
			this.itemsCount = activityCount;
			notifyDataSetChanged();
		}

	}


}
