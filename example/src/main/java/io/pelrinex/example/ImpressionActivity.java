/*
 * Lays out a scrolling column of three rows sized from the screen height and registers two of them
 * with trackViewImpression, one with attributes and an id. The banner fills the top quarter, a
 * spacer pushes the item down, and the item is a quarter of the screen tall, so scrolling changes
 * how much of the item is visible.
 */
package io.pelrinex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.pelrinex.android.callmethod.SugoAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Two views registered for impressions: a banner at the top, on screen, and an item laid out so
 * that only its top edge shows above the bottom of the screen until the list is scrolled.
 */
public class ImpressionActivity extends Activity {

    public TextView mBanner;
    public TextView mItem;
    public ScrollView mScrollView;
    public LinearLayout mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Example: on a 1600-pixel screen each row is 400 pixels and the spacer is 1600 - 400 -
        // 100 = 1100, so the item starts at 1500 and 100 of its 400 pixels lie above the bottom
        // edge.
        int rowHeight = screenHeight / 4;

        mScrollView = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        mScrollView.addView(mList);

        mBanner = new TextView(this);
        mBanner.setText("banner");
        mList.addView(mBanner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        // Leaves a quarter of the item's height above the bottom of the screen (less when the
        // system bars take a part of the screen).
        TextView spacer = new TextView(this);
        mList.addView(spacer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                screenHeight - rowHeight - rowHeight / 4));

        mItem = new TextView(this);
        mItem.setText("item");
        mList.addView(mItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

        setContentView(mScrollView);

        Map<String, Object> attributes = new HashMap<>();
        attributes.put("banner_id", 7);
        attributes.put("banner_title", "spring sale");
        SugoAPI.getInstance().trackViewImpression(mBanner, "banner_shown", attributes, "banner-7");
        SugoAPI.getInstance().trackViewImpression(mItem, "item_shown");
    }
}
