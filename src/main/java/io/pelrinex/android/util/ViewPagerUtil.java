/*
 * Finds the child view of a ViewPager that shows the current page, with identical logic for the
 * AndroidX and the support-library ViewPager. The attached children are sorted by left edge so
 * that list position follows page order. The method then picks the current page's index within the
 * window of pages that the offscreen limit keeps around it.
 */
package io.pelrinex.android.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewPagerUtil {

    public static View getViewPagerXCurView(ViewPager vp) {

        int childCnt = vp.getChildCount();
        // Without an adapter there is no page count, so null is returned.
        if (vp.getAdapter() == null) {
            return null;
        }
        int totalCnt = vp.getAdapter().getCount();
        int curItem = vp.getCurrentItem();
        int targetIndex = 0;
        // A full window holds limit pages on each side plus the current one, which puts the
        // current page at index limit. Fewer children means an end cuts the window. With limit 1
        // and 5 pages, current 0 keeps pages 0 and 1, giving index 0, which is curItem. Current 4
        // keeps pages 3 and 4, giving index 1, which is limit.
        if (childCnt < vp.getOffscreenPageLimit() * 2 + 1) {
            // When every page is attached, list position equals page number.
            if (childCnt == totalCnt) {
                targetIndex = curItem;
            } else {

                if (curItem - vp.getOffscreenPageLimit() < 0) {
                    targetIndex = curItem;
                } else {
                    targetIndex = vp.getOffscreenPageLimit();
                }
            }
        } else {
            targetIndex = vp.getOffscreenPageLimit();
        }

        List<View> vs = new ArrayList<>();
        for (int i = 0; i < childCnt; i++) {
            vs.add(vp.getChildAt(i));
        }

        // Sorting by getLeft puts the children in page order, because their order among the
        // ViewPager's children need not match it.
        Collections.sort(vs, new Comparator<View>() {
            @Override
            public int compare(View lhs, View rhs) {
                if (lhs.getLeft() > rhs.getLeft()) {
                    return 1;
                } else if (lhs.getLeft() < rhs.getLeft()) {
                    return -1;
                }
                return 0;
            }
        });

        return vs.get(targetIndex);
    }

    /**
     * Same selection as getViewPagerXCurView, for the support-library ViewPager.
     */
    public static View getViewPagerSupportCurView(android.support.v4.view.ViewPager vp) {

        int childCnt = vp.getChildCount();
        if (vp.getAdapter() == null) {
            return null;
        }
        int totalCnt = vp.getAdapter().getCount();
        int curItem = vp.getCurrentItem();
        int targetIndex = 0;
        if (childCnt < vp.getOffscreenPageLimit() * 2 + 1) {
            if (childCnt == totalCnt) {
                targetIndex = curItem;
            } else {

                if (curItem - vp.getOffscreenPageLimit() < 0) {
                    targetIndex = curItem;
                } else {
                    targetIndex = vp.getOffscreenPageLimit();
                }
            }
        } else {
            targetIndex = vp.getOffscreenPageLimit();
        }

        List<View> vs = new ArrayList<>();
        for (int i = 0; i < childCnt; i++) {
            vs.add(vp.getChildAt(i));
        }

        Collections.sort(vs, new Comparator<View>() {
            @Override
            public int compare(View lhs, View rhs) {
                if (lhs.getLeft() > rhs.getLeft()) {
                    return 1;
                } else if (lhs.getLeft() < rhs.getLeft()) {
                    return -1;
                }
                return 0;

            }
        });

        return vs.get(targetIndex);
    }
}
