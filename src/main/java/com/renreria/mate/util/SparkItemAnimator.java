/*
 * Extends MateItemAnimator to post events on the app event bus when move or change animations run
 * for items of view type 0. Each event carries the item's adapter position.
 */
package com.renreria.mate.util;

import androidx.recyclerview.widget.RecyclerView;

import com.renreria.mate.controller.EventBusProvider;
import com.renreria.mate.event.ChangeAnimationEvent;
import com.renreria.mate.event.MoveAnimationFinishedEvent;

public class SparkItemAnimator extends MateItemAnimator {
    @Override
    public void onMoveFinished(RecyclerView.ViewHolder item) {
        super.onMoveFinished(item);
        // Items of any other view type post nothing.
        if (item.getItemViewType() == 0) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the item is no longer
            // bound to a position.
            EventBusProvider.getAppEventBus().post(new MoveAnimationFinishedEvent(item.getAdapterPosition()));
        }
    }
    @Override
    public void onChangeStarting(RecyclerView.ViewHolder item, boolean oldItem) {
        super.onChangeStarting(item, oldItem);
        if (item.getItemViewType() == 0) {
            // The same event type is posted at change start and change finish, so subscribers
            // cannot tell the two phases apart by type.
            EventBusProvider.getAppEventBus().post(new ChangeAnimationEvent(item.getAdapterPosition()));
        }
    }

    @Override
    public void onChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) {
        super.onChangeFinished(item, oldItem);
        if (item.getItemViewType() == 0) {
            EventBusProvider.getAppEventBus().post(new ChangeAnimationEvent(item.getAdapterPosition()));
       }
    }
}
