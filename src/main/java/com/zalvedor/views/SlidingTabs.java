/*
 * setViewPager rebuilds the strip with one TextView per adapter page. Each tab's click handler
 * moves the pager to its position. Call it again after adding pages, because the strip does not
 * follow the adapter by itself.
 */
package com.zalvedor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * The tab strip above the pager: one title per page, a tap selects that page.
 */
public class SlidingTabs extends LinearLayout {

    public SlidingTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(final ViewPager viewPager) {
        // Clearing first means a repeated call does not stack duplicate tabs.
        removeAllViews();
        // The pager must already have an adapter; otherwise this throws NullPointerException.
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            // A final copy of i is needed so each listener keeps its own position.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(viewPager.getAdapter().getPageTitle(i));
            // setPadding takes pixels, so the spacing does not scale with screen density.
            tab.setPadding(24, 16, 24, 16);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab);
        }
    }
}
