/*
 * Builds a slash-separated path string for a view and, in the other direction, finds a view again
 * from such a path. getViewPath collects the view's ancestors up to the window root, then walks
 * back down and appends one "Name[index]" element per level. At that point, list, pager,
 * expandable-list, fragment and React Native levels get their own naming and indexing. It returns
 * the path, the innermost list position and the view's content in a map. findWidgetByPath turns a
 * path into section/position entries with converPathToMapList, then descends with findChildView
 * from the current fragment's view or the decor view, checking child class simple names at each
 * index. isViewSelfVisible is a separate check on a single view's own visibility.
 */
package io.pelrinex.android.java_websocket.autotrack;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.pelrinex.android.R;
import io.pelrinex.android.callmethod.custom.CustomBusManager;
import io.pelrinex.android.callmethod.custom.CustomBusiness;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.util.ClassExistHelper;
import io.pelrinex.android.util.FragmentUtil;
import io.pelrinex.android.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewHelper {
    private static final String TAG = "ViewHelper";
    /**
     * Marker element used by findWidgetByPath in activity mode: a path containing it is cut so
     * that it starts at the first occurrence of this name.
     */
    private static final String SHORTEST_PATH = "ContentFrameLayout";

    /**
     * Returns null if any ancestor is an ignored view; otherwise a map with path, position and
     * content. opx keeps the concrete index at list levels, while px writes "-" there so one path
     * matches every item of that list; only px is returned. position stays -1 unless a list,
     * expandable list or React Native level sets it.
     */
    public static Map<String, String> getViewPath(View view) {
        long startTime = System.nanoTime();
        // Index 0 is the target view, and each later entry is the next ancestor, so the last entry
        // is the topmost View of the tree.
        ArrayList<View> viewTreeList = new ArrayList<View>(8);
        ViewParent parent = view.getParent();
        viewTreeList.add(view);
        // The walk stops at the first parent that is not a ViewGroup, so every entry above index 0
        // is a ViewGroup.
        while (parent instanceof ViewGroup) {
            // 被忽略的View所在的路径不记录
            if (Util.isIgnoredView((View) parent)) {
                return null;
            }
            viewTreeList.add((ViewGroup) parent);
            parent = parent.getParent();
        }

        int endIndex = viewTreeList.size() - 1;
        View rootView = viewTreeList.get(endIndex);

        WindowHelper.init();
        int position = -1;
        String bannerText = null;

        String prefix = WindowHelper.getWindowPrefix(rootView);
        String opx = prefix;
        String px = prefix;
        // A root that is neither a decor view nor nested under another View would otherwise go
        // unnamed, because the loop below starts at the root's child; its simple class name is
        // appended to the window prefix.
        if (!WindowHelper.isDecorView(rootView) && !(rootView.getParent() instanceof View)) {
            prefix += "/" + Util.getSimpleClassName(rootView.getClass());
            opx = prefix;
            px = prefix;
        }

        if (rootView instanceof ViewGroup) {

            ViewGroup parentView = (ViewGroup) rootView;
            // Goes from the root's direct child down to the target view at index 0; parentView is
            // always the container of childView.
            for (int i = endIndex - 1; i >= 0; i--) {
                int viewPosition = 0;

                View childView = viewTreeList.get(i);

                // A path tag on a view replaces that whole level's element, name and index, in
                // both opx and px.
                Object sugoAutotrackViewPath = childView.getTag(R.id.sugo_autotrack_view_path);
                Log.e(TAG, "getViewPath: " + sugoAutotrackViewPath);
                // A React Native host names the levels it claims: their path elements and position.
                CustomBusiness.IReactNative reactNative = CustomBusManager.iReactNative;
                // genPathPosition is only called when getRNPath claims this level. The returned
                // map supplies ready-made opx and px elements and an optional position. That
                // position is parsed only when non-empty, and Integer.parseInt throws on
                // non-numeric text.
                Map<String, String> reactNativePath = reactNative != null && reactNative.getRNPath(viewTreeList, i)
                        ? reactNative.genPathPosition(Util.getSimpleClassName(childView.getClass()), childView) : null;
                if (reactNativePath != null) {
                    opx += "/" + reactNativePath.get(SugoConfig.Sign.VIEWPATHOPX);
                    px += "/" + reactNativePath.get(SugoConfig.Sign.VIEWPATHPX);
                    if (!TextUtils.isEmpty(reactNativePath.get(SugoConfig.Sign.VIEWPATHPOSTION))) {
                        position = Integer.parseInt(reactNativePath.get(SugoConfig.Sign.VIEWPATHPOSTION));
                    }
                } else if (sugoAutotrackViewPath!= null) {
                    opx += "/" + sugoAutotrackViewPath;
                    px += "/" + sugoAutotrackViewPath;
                }else {
                    String viewName = Util.getSimpleClassName(childView.getClass());
                    // The default index is the child's slot in its parent; the branches below
                    // replace it for pagers, adapter views and recycler views.
                    viewPosition = parentView.indexOfChild(childView);
                    if (ClassExistHelper.instanceOfAndroidXViewPager(parentView)) {
                        // For a pager, the current item index is used for whichever child is being
                        // named. For example, with current item 1, every attached page gets index
                        // 1.
                        viewPosition = ((ViewPager) parentView).getCurrentItem();
                    }else if(ClassExistHelper.instanceOfSupportViewPager(parentView)) {
                        viewPosition = ((android.support.v4.view.ViewPager)parentView).getCurrentItem();
                    }else if (parentView instanceof AdapterView<?>) {
                        AdapterView<?> listView = (AdapterView<?>) parentView;
                        // 对于位置的获取有特殊的处理，listview中根据firstPosition调整position位置
                        viewPosition += listView.getFirstVisiblePosition();
                    }else if(ClassExistHelper.instanceOfRecyclerView(parentView)){
                        // The adapter position is used only when it is 0 or more; -1 (no match)
                        // keeps the child index.
                        int adapterPosition = getChildAdapterPositionInRecyclerView(childView, parentView);
                        if (adapterPosition >= 0) {
                            viewPosition = adapterPosition;
                        }
                    }

                    // listview中根据header和footer的数量调整position位置
                    if (parentView instanceof ExpandableListView) {
                        ExpandableListView listParent = (ExpandableListView) parentView;
                        // The flat position is turned into a packed group/child value; type NULL
                        // means the flat position falls on a header or a footer.
                        long elp = listParent.getExpandableListPosition(viewPosition);
                        if (ExpandableListView.getPackedPositionType(elp) == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
                            // A header keeps its flat index. A footer is renumbered from the first
                            // footer: with count 20 and 2 footers, flat position 19 becomes 19 -
                            // 18 = 1, giving ELF[1].
                            if (viewPosition < listParent.getHeaderViewsCount()) {
                                opx += "/ELH[" + viewPosition + "]/" + viewName + "[0]";
                                px += "/ELH[" + viewPosition + "]/" + viewName + "[0]";
                            } else {
                                viewPosition -= listParent.getCount() - listParent.getFooterViewsCount();
                                opx += "/ELF[" + viewPosition + "]/" + viewName + "[0]";
                                px += "/ELF[" + viewPosition + "]/" + viewName + "[0]";
                            }
                        } else {
                            int group = ExpandableListView.getPackedPositionGroup(elp);
                            int child = ExpandableListView.getPackedPositionChild(elp);
                            if (child != -1) {
                                position = child;
                                // px is rebuilt from opx before opx is extended. As a result, any
                                // earlier "-" in px becomes a concrete index, and only this
                                // innermost list level stays generic.
                                px = opx + "/ELVG[" + group + "]/ELVC[-]/" + viewName + "[0]";
                                opx += "/ELVG[" + group + "]/ELVC[" + child + "]/" + viewName + "[0]";
                            } else {
                                position = group;
                                px = opx + "/ELVG[-]/" + viewName + "[0]";
                                opx += "/ELVG[" + group + "]/" + viewName + "[0]";
                            }
                        }
                    } else if (Util.isListView(parentView)) {
                        // 这里进行 listview 获取 banner 的 content 操作
                        Object bannerObj = parentView.getTag(R.id.sugo_last_banner_adapter_pos);
                        // Only a non-empty list tag counts as a banner. The index is passed
                        // through calcBannerItemPosition, and the list element at the result,
                        // truncated, becomes bannerText for the content.
                        if (bannerObj instanceof List && ((List) bannerObj).size() > 0){
                            viewPosition = Util.calcBannerItemPosition((List) bannerObj, viewPosition);
                            bannerText = Util.truncateViewContent(String.valueOf(((List) bannerObj).get(viewPosition)));
                        }
                        // The list index is recorded as position even without a banner, and the
                        // same px-from-opx rebuild as above applies.
                        position = viewPosition;

                        px = opx + "/" + viewName + "[-]";
                        opx += "/" + viewName + "[" + viewPosition + "]";
                    }  else if (Util.isViewPager(parentView)) {
                        // The name of the current fragment replaces the class name only when that
                        // fragment's view sits directly in this pager; the index stays the current
                        // item.
                        String fragmentName = replaceFragmentName(parentView);
                        if (!TextUtils.isEmpty(fragmentName)) {
                            viewName = fragmentName;
                        }
                        opx += "/" + viewName + "[" + viewPosition + "]";
                        px += "/" + viewName + "[" + viewPosition + "]";
                    } else if (ClassExistHelper.instanceofAndroidXSwipeRefreshLayout(parentView)
                            || ClassExistHelper.instanceOfSupportSwipeRefreshLayout(parentView)) {
                        // SwipeRefreshLayout的childView忽略下标
                        viewPosition = 0;
                        opx += "/" + viewName + "[" + viewPosition + "]";
                        px += "/" + viewName + "[" + viewPosition + "]";
                    } else {
                        // The result is null unless the current fragment's root view is a direct
                        // child of parentView; in that case the class name and index are kept.
                        String fragmentName = replaceFragmentName(parentView);
                        // 非fragment的情况返回空
                        if (!TextUtils.isEmpty(fragmentName)) {
                            viewName = fragmentName;
                            // 有名字不加下标
                            viewPosition = 0;
                        }

                        opx += "/" + viewName + "[" + viewPosition + "]";
                        px += "/" + viewName + "[" + viewPosition + "]";
                    }
                }

                // Every entry above index 0 is a ViewGroup, so the break can only be reached at
                // the target view, where the loop ends anyway.
                if (childView instanceof ViewGroup) {
                    parentView = (ViewGroup) childView;
                } else {
                    break;
                }
            }
        }
        // bannerText is null unless a list level with a banner tag was passed on the way down.
        String content =  Util.getViewContent(view, bannerText);

        Map<String, String> map = new HashMap<>();
        map.put("sugo_autotrack_path", px);
        // Stored as text; "-1" means no list-like level supplied a position.
        map.put("sugo_autotrack_position", position + "");
        map.put("sugo_autotrack_content", content);
        Log.d(TAG, "getViewPath: -->" + (System.nanoTime() -  startTime));
        return map;
    }

    /**
     * Returns the simple class name of the activity's current fragment, checking support before
     * AndroidX, only when that fragment's root view has parentView as its direct parent. It
     * returns null in every other case, including when the view's context is not an Activity.
     */
    private static String replaceFragmentName(ViewGroup parentView) {
        // 得到当前activity
        String viewName = null;
        if (parentView.getContext() instanceof Activity) {
            final Activity activity = (Activity) parentView.getContext();
            if(ClassExistHelper.instanceOfSupportFragmentActivity(activity)) {
                Fragment curFragment = FragmentUtil.getSupportFragment(activity);
                if (curFragment != null && curFragment.getView() != null && curFragment.getView().getParent() == parentView) {
                    viewName = curFragment.getClass().getSimpleName();
                }
            }else if(ClassExistHelper.instanceOfAndroidXFragmentActivity(activity)) {
                androidx.fragment.app.Fragment curFragment = FragmentUtil.getAndroidXFragment(activity);
                if (curFragment != null && curFragment.getView() != null && curFragment.getView().getParent() == parentView) {
                    viewName = curFragment.getClass().getSimpleName();
                }
            }
        }
        return viewName;
    }

    /**
     * Tries AndroidX, then the support library, then a custom RecyclerView through reflection
     * helpers, and returns -1 when none matches. In the support branch, any Throwable from
     * getChildAdapterPosition falls back to getChildPosition.
     */
    public static int getChildAdapterPositionInRecyclerView(View childView, ViewGroup parentView){
        if(ClassExistHelper.instanceOfAndroidXRecyclerView(parentView)){
            return ((RecyclerView)parentView).getChildAdapterPosition(childView);
        }else if(ClassExistHelper.instanceOfSupportRecyclerView(parentView)){
            try {
                return ((android.support.v7.widget.RecyclerView)parentView).getChildAdapterPosition(childView);
            } catch (Throwable e) {
                return ((android.support.v7.widget.RecyclerView)parentView).getChildPosition(childView);
            }
        }else if(ClassExistHelper.sHasCustomRecyclerView){
            return ClassExistHelper.invokeCRVGetChildAdapterPositionMethod(parentView, childView);
        }
        return -1;
    }

    /**
     * Looks only at the view itself. The window must not be GONE, and a decor view counts as
     * visible at once. Any other view needs positive size, alpha above 0 and some area reported by
     * getLocalVisibleRect. It must then be VISIBLE, or hidden with an animation that keeps its end
     * state.
     */
    public static boolean isViewSelfVisible(View view) {
        if (view != null && view.getWindowVisibility() != View.GONE) {
            if (WindowHelper.isDecorView(view)) {
                return true;
            }

            if (view.getWidth() > 0 && view.getHeight() > 0 && view.getAlpha() > 0
                    && view.getLocalVisibleRect(new Rect())) {
                if (view.getVisibility() != View.VISIBLE && view.getAnimation() != null
                        && view.getAnimation().getFillAfter()) {
                    // 不可见但动画保持结束状态时视为可见
                    return true;
                }

                if (view.getVisibility() == View.VISIBLE) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * path has the format getViewPath produces, and position fills any "-" element. When the
     * activity has a current fragment with a view, matching starts from that fragment's view;
     * otherwise it starts from the decor view. Returns null on an empty path, a fragment prefix
     * mismatch or any failed step.
     */
    public static View findWidgetByPath(Activity activity, String path, String position) {
        if(TextUtils.isEmpty(path)){
            return null;
        }
        // A non-null map always carries a non-null fragment view, so view.getParent() below has a
        // receiver.
        Map<String, Object> fragmentMap = getFragmentName(activity);
        ArrayList<Map<String, String>> list = null;
        View view = null;
        if (fragmentMap != null) {
            String name = (String) fragmentMap.get("fragmentName");
            view = (View) fragmentMap.get("fragmentView");
            // When the fragment's view lives in a pager, the fragment for the pager's current item
            // replaces it. If no support fragment is found there, a framework fragment is looked
            // up instead.
            if(ClassExistHelper.instanceOfSupportViewPager(view.getParent())){
                android.support.v4.view.ViewPager viewPager = (android.support.v4.view.ViewPager)view.getParent();
                Fragment fragment = FragmentUtil.getSupportFragmentByViewPager(activity, viewPager.getCurrentItem());
                if (fragment != null) {
                    name = fragment.getClass().getSimpleName();
                    view = fragment.getView();
                } else {
                    android.app.Fragment appFragment = FragmentUtil.getAppFragmentByViewPager(activity);
                    name = appFragment.getClass().getSimpleName();
                    view = appFragment.getView();
                }
            }else if(ClassExistHelper.instanceOfAndroidXViewPager(view.getParent())){
                ViewPager viewPager = (ViewPager)view.getParent();
                androidx.fragment.app.Fragment fragmentX = FragmentUtil.getFragmentByViewPagerX(activity, viewPager.getCurrentItem());
                if(fragmentX != null){
                    name = fragmentX.getClass().getSimpleName();
                    view = fragmentX.getView();
                }else{
                    android.app.Fragment appFragment = FragmentUtil.getAppFragmentByViewPagerX(viewPager.getCurrentItem(), activity);
                    name = appFragment.getClass().getSimpleName();
                    view = appFragment.getView();
                }
            }
            // The path is split at the fragment name. For example, with name "MainFragment", a
            // path ".../MainFragment[0]/LinearLayout[0]/TextView[2]" gives numText "[0]", the
            // remaining path "/LinearLayout[0]/TextView[2]" and fragmentPath
            // ".../MainFragment[0]". If the name is absent or nothing follows it after "/", list
            // stays null and the result is null.
            if (path.contains(name)) {
                String[] eles = path.split(name);
                //下级路径为fragment名字
                //如果该路径不存在，即直接以fragment作为父级而不加下标，同样返回null
                int index = eles[1].indexOf("/");
                if (index != -1) {
                    String numText = eles[1].substring(0, index);
                    path = eles[1].substring(index);
                    String fragmentPath = eles[0] + name + numText;
                    //判断当前FragmentView下的xPath是否匹配,不匹配直接return null
                    if (view != null) {
                        // The fragment view's own path, from getViewPath, must equal the part of
                        // the stored path up to the fragment element; otherwise the stored path
                        // belongs to another screen.
                        Map<String, String> map = getViewPath(view);
                        if (map != null && !TextUtils.equals(map.get("sugo_autotrack_path"), fragmentPath)) {
                            return null;
                        }
                        list = converPathToMapList(path, false, position);
                    }
                }
            }
        } else {
            // After trimming, converPathToMapList drops the first element, so matching starts with
            // the decor view's child named by the second element.
            if(path.contains(SHORTEST_PATH)){
                int index = path.indexOf(SHORTEST_PATH);
                path = path.substring(index);
            }
            list = converPathToMapList(path, true, position);
            view = activity.getWindow().getDecorView();
        }
        if (view instanceof ViewGroup) {
            return findChildView(view, list);
        }
        return null;

    }

    public static Map<String, Object> getFragmentName(Activity activity) {
        View fragmentView = null;
        String fragmentName = null;
        if (ClassExistHelper.instanceOfSupportFragmentActivity(activity)) {
            Fragment curFragment = FragmentUtil.getSupportFragment(activity);
            if (curFragment != null) {
                fragmentView = curFragment.getView();
                fragmentName = curFragment.getClass().getSimpleName();
            }
        } else if (ClassExistHelper.instanceOfAndroidXFragmentActivity(activity)){
            androidx.fragment.app.Fragment fragmentX = FragmentUtil.getAndroidXFragment(activity);
            if (fragmentX != null) {
                fragmentView = fragmentX.getView();
                fragmentName = fragmentX.getClass().getSimpleName();
            }
        }
        if (fragmentView != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("fragmentName", fragmentName);
            map.put("fragmentView", fragmentView);
            return map;
        }
        return null;
    }


    /**
     * Drops the first character, which is the leading "/" of fragment-mode paths, splits on "/",
     * and in activity mode also drops the first element. "Name[n]" becomes section Name with
     * position n, and "[-]" takes the position argument. An element without exactly one "[" keeps
     * its whole text as section with position "0". For example,
     * "/LinearLayout[0]/ListView[-]/TextView[1]" with position "4" gives (LinearLayout,0),
     * (ListView,4), (TextView,1).
     */
    public static ArrayList<Map<String, String>> converPathToMapList(String path, Boolean isActivity, String position) {
        path = path.substring(1);
        String[] paths = path.split("/");
        List<String> list = Arrays.asList(paths);
        if (isActivity) {
            list = list.subList(1, list.size());
        }
        ArrayList<Map<String, String>> mapList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            String ele = list.get(i);
            String[] eles = ele.split("\\[");
            if (eles.length == 2) {
                String text = eles[0];
                eles = eles[1].split("]");
                String num = eles[0];
                if (num.equals("-")) {
                    num = position;
                }
                Map<String, String> map = new HashMap<>();
                map.put("section", text);
                map.put("position", num);
                mapList.add(map);
            } else {
                //childView没有下标的情况直接取0
                Map<String, String> map = new HashMap<>();
                map.put("section", eles[0]);
                map.put("position", "0");
                mapList.add(map);
            }
        }
        return mapList;
    }

    /**
     * Consumes the caller's list from the front, so the list is emptied as matching goes on. A
     * null list gives null, and an empty list means the current view is the match. At each step,
     * the child at the entry's index must exist and have exactly the section's simple class name.
     * Below a support-library RecyclerView, ListView or GridView, the next entry is taken at once
     * to pick the item by position instead of child slot.
     */
    public static View findChildView(View view, ArrayList<Map<String, String>> list) {
        if (list == null) {
            return null;
        }
        if (list.size() == 0) {
            return view;
        }
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        Map<String, String> map = list.remove(0);
        int index = Integer.parseInt(map.get("position"));
        String section = map.get("section");
        int childCount = group.getChildCount();
        if (childCount > index) {
            View childView = group.getChildAt(index);
            String className = childView.getClass().getSimpleName();
            if (className.equals(section)) {
                if (childView instanceof android.support.v7.widget.RecyclerView) {
                    childView = findRecycleViewItem((android.support.v7.widget.RecyclerView) childView, list.remove(0));
                } else if (childView instanceof ListView) {
                    childView = findListViewItem((ListView) childView, list.remove(0));
                } else if (childView instanceof GridView) {
                    childView = findGridViewItem((GridView) childView, list.remove(0));
                }
                if (childView != null) {
                    return findChildView(childView, list);
                }
            }
        }
        return null;
    }

    /**
     * Resolves the item at the entry's adapter position and accepts it only when its simple class
     * name equals the section.
     */
    public static View findGridViewItem(GridView gridView, Map<String, String> map) {
        int index = Integer.parseInt(map.get("position"));
        String name = map.get("section");
        View item = getGridViewItemByPosition(index, gridView);
        if (item != null) {
            String className = item.getClass().getSimpleName();
            if (name.equals(className)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same rule as for grid views: the item at the adapter position must have exactly the
     * section's simple class name.
     */
    public static View findListViewItem(ListView listView, Map<String, String> map) {
        int index = Integer.parseInt(map.get("position"));
        String name = map.get("section");
        View item = getListViewItemByPosition(index, listView);
        if (item != null) {
            String className = item.getClass().getSimpleName();
            if (name.equals(className)) {
                return item;
            }
        }
        return null;
    }

    // 可见范围外的item由adapter重新创建
    public static View getGridViewItemByPosition(int pos, GridView gridView) {
        // The attached children cover positions first to first + childCount - 1. For example, with
        // first 10 and 5 children the range is 10..14: position 12 returns child 2, and position
        // 20 asks the adapter for a new, unattached view.
        int firstListItemPosition = gridView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + gridView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return gridView.getAdapter().getView(pos, null, gridView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return gridView.getChildAt(childIndex);
        }
    }

    // 可见范围外的item由adapter重新创建
    public static View getListViewItemByPosition(int pos, ListView listView) {
        // Same visible-range rule as for grids. A position outside the attached rows gets a view
        // built by the adapter with no recycled view.
        int firstListItemPosition = listView.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    /**
     * Unlike the list and grid lookups, the position is used as an index among the currently
     * attached children, not as an adapter position. getChildAt gives null when that index is out
     * of range.
     */
    public static View findRecycleViewItem(android.support.v7.widget.RecyclerView recyclerView, Map<String, String> map) {
        int index = Integer.parseInt(map.get("position"));
        String name = map.get("section");
        recyclerView.getChildAt(index);
        View item = recyclerView.getChildAt(index);
        if (item != null) {
            String className = item.getClass().getSimpleName();
            if (name.equals(className)) {
                return item;
            }
        }
        return null;
    }
}
