/*
 * Opens PurchaseActivity under Robolectric and checks its plan pager. The pager has two pages, and
 * the first is the basic plan, with a Subscribe button that carries the basic subscription SKU.
 * Clicking the last feature row of that page opens FragmentMoreInfo for the same plan, which lists
 * four detail rows.
 */
package com.renreria.cloud.purchases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renreria.cloud.R;
import com.renreria.cloud.billing.BillingConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The subscription screen with the store stand-in: the free plan first, nothing bought. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseActivityTest {

    @Test
    public void showsBasicPlanFirstAndOpensItsDetails() {
        // setup() runs create, start and resume. Idling the main looper then runs the work those
        // steps posted, so the views are filled before they are read.
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        ViewPager pager = activity.findViewById(R.id.vp_store_items);
        assertNotNull(pager.getAdapter());
        assertEquals(2, pager.getAdapter().getCount());
        // Building page 0 into a detached FrameLayout gives the test the page's views without
        // laying out or scrolling the pager.
        ViewGroup basic = (ViewGroup) pager.getAdapter().instantiateItem(new FrameLayout(activity), 0);
        assertEquals("Inkspace Basic", ((TextView) basic.findViewById(R.id.txt_title_purchase)).getText().toString());
        assertEquals("Subscribe", ((TextView) basic.findViewById(R.id.btn_purchase)).getText().toString());
        // The button carries its product id as a view tag under R.id.product_id_key, and the test
        // compares that tag with the basic SKU constant.
        assertEquals(BillingConstants.SKU_BASIC_SUB, basic.findViewById(R.id.btn_purchase).getTag(R.id.product_id_key));

        // the last feature row is "View more": it opens the plan's details, locked items included
        ListView features = basic.findViewById(R.id.inkspace_plan_features);
        // The last index is the count minus one. getView builds that row on its own, and
        // performClick fires its click handler.
        int last = features.getAdapter().getCount() - 1;
        features.getAdapter().getView(last, null, features).performClick();
        // Idling again lets the fragment transaction commit, so the fragment can be found by its
        // tag.
        ShadowLooper.idleMainLooper();
        View moreInfo = activity.getSupportFragmentManager().findFragmentByTag(FragmentMoreInfo.Companion.getTAG()).getView();
        assertEquals("Inkspace Basic", ((TextView) moreInfo.findViewById(R.id.more_info_title)).getText().toString());
        ListView details = moreInfo.findViewById(R.id.more_info_features);
        assertEquals(4, details.getAdapter().getCount());
    }
}
