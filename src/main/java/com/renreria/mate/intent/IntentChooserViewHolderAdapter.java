package com.renreria.mate.intent;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renreria.mate.R;

import java.util.List;

/**
 * Adapter for the chooser grid. It binds each ActivityItem's icon and label and passes icon clicks
 * to the ChoiceHandler.
 */
public class IntentChooserViewHolderAdapter extends RecyclerView.Adapter<IntentChooserViewHolderAdapter.ViewHolder> {

	private List<IntentChooser.ActivityItem> items;

	private int itemsCount;

	private boolean reverse;

	/** Item layout's resource id */
	private int itemResId = DEFAULT_ITEM_LAYOUT;

	/**
	 * -1 means not computed yet. getItemCount fills it in on the first call when the list is
	 * longer than the limit.
	 */
	private int displayedItemsCount = -1;

	private int displayedItemsLimit = Integer.MAX_VALUE;
	
	private ChoiceHandler choiceHandler;

	/** Label view id inside an item layout */
	private static final int LABEL_RES_ID = R.id.intent_chooser_label;
	/** Icon view id inside an item layout */
	private static final int ICON_RES_ID = R.id.intent_chooser_icon;
	/** Default item layout */
	private static final int DEFAULT_ITEM_LAYOUT = R.layout.chooser_gird_item;
	/** Item types */
	static final int ITEM_TYPE_ACTIVITY = R.id.intent_chooser_item_type_activity;
	static final int ITEM_TYPE_FOOTER = R.id.intent_chooser_item_type_footer;
	
	private boolean showFooter = false;

	private View.OnClickListener listener;

	

	public static class ViewHolder extends RecyclerView.ViewHolder {
		
		
		protected ImageView mImageView;
		protected TextView mTextView;

		/**
		 * Both the icon and the label id must exist in the inflated layout. The label's XML layout
		 * params are replaced with wrap-content LinearLayout ones.
		 */
		public ViewHolder(View v) {
    		super(v);			
    		mImageView = (ImageView) v.findViewById(ICON_RES_ID);
    		mTextView = (TextView) v.findViewById(LABEL_RES_ID);
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		mTextView.setLayoutParams(params);
    	
		}
	}

	public IntentChooserViewHolderAdapter(){
		
	}
	
	public void setItems(List<IntentChooser.ActivityItem> items){
		if (items == null) {
			throw new IllegalArgumentException("'list' must not be null");
		}
		// The list is kept by reference but its size is cached here, so later changes to the list
		// only affect the count after another setItems call. The displayed count is worked out
		// again for the new list.
		this.items = items;
		itemsCount = this.items.size();
		displayedItemsCount = -1;
		notifyDataSetChanged();
	}


	public List<IntentChooser.ActivityItem> getItems(){
		return items;
	}

	/**
	 * Whether the adapter is in reverse order
	 * 
	 * @return
	 */
	public boolean isReverse() {
		return reverse;
	}

	/**
	 * Reverse or direct order
	 * 
	 * @param reverse
	 */
	public void setReverse(boolean reverse) {
		// Does not notify the RecyclerView, so rebind after changing it.
		this.reverse = reverse;
	}

	/**
	 * Max number of displayed elements when in 'slidable' form. To force no
	 * limit, set the value to {@link Integer#MAX_VALUE}
	 * 
	 * @return
	 */
	public int getDisplayedItemsLimit() {
		return displayedItemsLimit;
	}

	/**
	 * Max number of displayed elements when in 'slidable' form. To force no
	 * limit, set the value to {@link Integer#MAX_VALUE}
	 * 
	 * @param displayedItemsLimit
	 */
	public void setDisplayedItemsLimit(int displayedItemsLimit) {
		// getItemCount uses it to trim the displayed count when the list is longer than it.
		this.displayedItemsLimit = displayedItemsLimit;
	}

	/**
	 * Get real number of items displayed (take into account the limit,
	 * including the footer)
	 * 
	 * @return
	 */
	public int getDisplayedItemsCount() {
		return displayedItemsCount;
	}

	/**
	 * Displayed items count (including footer)
	 * 
	 * @param displayedItemsCount
	 */
	public void setDisplayedItemsCount(int displayedItemsCount) {
		this.displayedItemsCount = displayedItemsCount;
	}

	/**
	 * Change the item layout resource id
	 * 
	 * @param itemResId
	 */
	public void setItemResId(int itemResId) {
		this.itemResId = itemResId;
	}
	
	public void setChoiserHandler(ChoiceHandler choiceHandler){
		this.choiceHandler = choiceHandler;
	}


	@Override
	public IntentChooserViewHolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int arg1) {
    	// Inflates the layout set through itemResId; the view type is not used here.
    	View v = LayoutInflater.from(parent.getContext()).inflate(itemResId, parent, false);
    	IntentChooserViewHolderAdapter.ViewHolder vh =  new IntentChooserViewHolderAdapter.ViewHolder(v);
    	return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

    	
    	
    	// A recycled holder may come back with its icon hidden, so show it again before binding.
    	if(holder.mImageView.getVisibility() == View.INVISIBLE){
    		holder.mImageView.setVisibility(View.VISIBLE);
    	}

    	
    	
    	// The listener captures this bind's position, and choiceHandler must be set before any
    	// click. The field only holds the most recent listener.
    	listener = new View.OnClickListener() {
    		
    		@Override
             public void onClick(View v) {
    			choiceHandler.performAction(position, ITEM_TYPE_ACTIVITY);
                
    		}

			
    	};
    	
    	// The position goes through getItemIndex, so reverse order is applied here.
    	final IntentChooser.ActivityItem activity = getItem(position);


    	holder.mImageView.setImageDrawable(activity.getIcon());
    	holder.mImageView.setOnClickListener(listener);

    	holder.mTextView.setText(activity.getLabel());

    }

	@Override
	public int getItemCount() {
		// With 10 items and a limit of 4, the first call gives 4. Since 4 < 5, it then
		// becomes 5.
		if (itemsCount > displayedItemsLimit) {
			if (displayedItemsCount == -1) {
				displayedItemsCount = displayedItemsLimit;
				if (displayedItemsCount < displayedItemsLimit + 1) {
					displayedItemsCount += 1; // +1 for the footer
				}
			} else if (displayedItemsCount < itemsCount && showFooter) {
				displayedItemsCount = itemsCount;
			}
		} else {
			displayedItemsCount = itemsCount;
		}
		return displayedItemsCount;
	}


	public IntentChooser.ActivityItem getItem(int position) {
		final int i = getItemIndex(position);
		return items.get(i);
	}

	private int getItemIndex(int position) {
		if (reverse) {
			// getItemCount can update displayedItemsCount as a side effect. With a count of 5,
			// position 0 maps to index 4.
			final int c = getItemCount();
			position = c - 1 - position;
		}
		return position;
	}

}
