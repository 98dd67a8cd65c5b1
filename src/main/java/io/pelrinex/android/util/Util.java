/*
 * Static helpers that the auto-track code uses to decide whether a view is tracked, to recognise
 * lists, pagers and banner positions, and to build the text an event carries. getViewContent
 * relies on collectText, which walks a view's subtree. Every text it returns passes through
 * truncateViewContent, so event content never exceeds MAX_CONTENT_LENGTH characters. Ignoring by
 * type reads the shared list that ViewUtil holds.
 */
package io.pelrinex.android.util;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import io.pelrinex.android.R;

import java.util.List;

/**
 * View helpers of auto-tracking: class names, ignored views, list and pager checks, view content.
 */
public class Util {

    /**
     * Longest content text sent with an auto-track event.
     */
    private static final int MAX_CONTENT_LENGTH = 100;

    public static String getSimpleClassName(Class clazz) {
        // A null class gives the empty string instead of throwing. An anonymous class also gives
        // the empty string, since that is what getSimpleName returns for one.
        return clazz == null ? "" : clazz.getSimpleName();
    }

    /**
     * A view is ignored when SugoAPI.ignoreView tagged it, or when its class is one that
     * SugoAPI.ignoreViewType named (the exact class, not subtypes).
     */
    public static boolean isIgnoredView(View view) {
        if (view == null) {
            return false;
        }
        // The tag must equal the String "1". Any other value, including a non-String tag, does not
        // count as ignored.
        if ("1".equals(view.getTag(R.id.sugo_analytics_tag_view_ignored))) {
            return true;
        }
        // The list is null until a type has been set, and then no type is ignored.
        List<Class> ignoredTypes = ViewUtil.getIgnoredViewTypeList();
        return ignoredTypes != null && ignoredTypes.contains(view.getClass());
    }

    /**
     * A container whose children are adapter items: an AdapterView (ListView, GridView, ...) or a
     * RecyclerView.
     */
    public static boolean isListView(View view) {
        return view instanceof AdapterView || ClassExistHelper.instanceOfRecyclerView(view);
    }

    public static boolean isViewPager(View view) {
        return ClassExistHelper.instanceOfSupportViewPager(view) || ClassExistHelper.instanceOfAndroidXViewPager(view);
    }

    /**
     * A looping banner shows its list over and over: the item at an adapter position is the one at
     * that position modulo the list size.
     */
    public static int calcBannerItemPosition(List bannerList, int position) {
        int size = bannerList.size();
        // Java's % keeps the sign of the dividend, so adding size and taking % again maps negative
        // positions into 0..size-1. With size 3, position 7 gives 1, and position -1 gives (-1 +
        // 3) % 3 = 2. The list must not be empty.
        return ((position % size) + size) % size;
    }

    public static String truncateViewContent(String content) {
        if (content == null) {
            return "";
        }
        // A 130-character text keeps its first 100 characters. Null becomes the empty string, so
        // callers always get a string back.
        if (content.length() > MAX_CONTENT_LENGTH) {
            return content.substring(0, MAX_CONTENT_LENGTH);
        }
        return content;
    }

    /**
     * The text a view shows: the banner text when there is one, else a TextView's text (not what
     * the user typed into an EditText), else the texts inside a ViewGroup joined by "-", else the
     * content description.
     */
    public static String getViewContent(View view, String bannerText) {
        if (!TextUtils.isEmpty(bannerText)) {
            return truncateViewContent(bannerText);
        }
        String content = collectText(view);
        // The content description is only a fallback for when no visible text was found, and it is
        // truncated like any other content.
        if (TextUtils.isEmpty(content) && view != null && view.getContentDescription() != null) {
            content = view.getContentDescription().toString();
        }
        return truncateViewContent(content);
    }

    private static String collectText(View view) {
        // An invisible or gone view adds nothing, and neither do its children, because the walk
        // stops here. EditText must be tested before TextView because an EditText is a TextView.
        if (view == null || view.getVisibility() != View.VISIBLE || view instanceof EditText) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text == null ? "" : text.toString();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            StringBuilder builder = new StringBuilder();
            // Children are visited in index order and only non-empty texts are joined. A layout
            // holding TextViews "Buy", "" and "Now" gives "Buy-Now".
            for (int i = 0; i < group.getChildCount(); i++) {
                String childText = collectText(group.getChildAt(i));
                if (!TextUtils.isEmpty(childText)) {
                    if (builder.length() > 0) {
                        builder.append('-');
                    }
                    builder.append(childText);
                }
            }
            return builder.toString();
        }
        // Any other leaf view, such as an ImageView, adds no text.
        return "";
    }
}
