/*
 * Fills a JSONObject of event or page properties in place with page name, path, page number,
 * referrer, referrer name and number, event type, default fields and custom values from view tags
 * or list adapters. Each static method reads the current page state from SugoPageManager,
 * ActivityUtil, FragmentManagerUtils, PageProvider and LastRecord, writes keys into the passed
 * object, and catches and prints exceptions instead of throwing them. Native and H5 referrer
 * tracking share LastRecord and the static fields below. setReferrer and setH5Referrer each clear
 * the other's cached referer. setReferrerName reads the titles they leave behind, so it depends on
 * the matching referrer method having run first for the same event.
 */
package io.pelrinex.android.callmethod.manager;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import io.pelrinex.android.autotrack.AutoEventEntity;
import io.pelrinex.android.callmethod.interfaceclass.SugoAdapterViewItemTrackProperties;
import io.pelrinex.android.callmethod.interfaceclass.SugoPageTracker;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.SugoPageManager;
import io.pelrinex.android.page.FragmentManagerUtils;
import io.pelrinex.android.page.PageProvider;
import io.pelrinex.android.page.SuperFragment;
import io.pelrinex.android.util.ActivityUtil;
import io.pelrinex.android.util.ClassExistHelper;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.JSONUtils;
import io.pelrinex.android.util.LastRecord;
import io.pelrinex.android.util.SystemInformation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录事件和页面的各属性的管理类
 * <p>
 * 统一名称
 * link_name 链接名称
 * link_tag 链接内容
 * link_id 链接id
 * page_name 页面名称
 * path_name 页面path
 * event_type 事件类型
 */
public class PropertiesManger {
    /**
     * Last referrer path found by setReferrer; it is reused for later events while the cached
     * referer still points at the current page.
     */
    private static String lastPageRef;
    /**
     * Page seen on the previous setReferrer call, read on the next call to get the referrer page's
     * title; stored as Object because it holds whatever PageProvider returns.
     */
    private static Object lastFragment;
    /**
     * Held weakly so this static field does not keep a finished activity alive; get() can return
     * null once it is collected.
     */
    private static WeakReference<Activity> lastActivityRef;
    /**
     * Referrer title kept for setReferrerName when the page manager has no name for the referrer
     * path.
     */
    private static String lastPageTitle;
    /**
     * Last H5 referer path used, compared against LastRecord to tell whether the H5 page changed.
     */
    private static String lastH5PageRef;
    /**
     * The event's "title" value stored when the H5 referrer changed; setReferrerName reads it for
     * H5 events.
     */
    private static String lastH5PageTitle;

    /**
     * 合并当前页面自定义的页面属性
     *
     * @param properties 页面属性对象
     */
    public static void setPageProperties(JSONObject properties) {
        // Exceptions from either tracker's getter are caught here, so a failing tracker leaves
        // properties unchanged or partly merged.
        try {
            Activity activity = ActivityUtil.getCurrentActivity();
            SuperFragment curSuperFragment = PageProvider.get().getCurSuperFragment();
            SugoPageTracker pageTracker = null;
            if (curSuperFragment != null && curSuperFragment.getRealFragment() instanceof SugoPageTracker) {
                pageTracker = (SugoPageTracker) curSuperFragment.getRealFragment();
            }

            // Checked after the fragment, so an activity that is itself a tracker wins over the
            // current fragment.
            if (activity instanceof SugoPageTracker) {
                pageTracker = (SugoPageTracker) activity;
            }
            if (pageTracker != null && pageTracker.getSugoPageProperties() != null) {
                // The tracker's map is copied into a new HashMap before JSONUtils merges it with
                // properties.
                Map<String, Object> pageMap = new HashMap<>(pageTracker.getSugoPageProperties());
                JSONUtils.mergeMapToJSONObject(pageMap, properties);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置事件当前界面标题和path
     *
     * @param properties 事件属性对象
     */
    public static void setVisualPageProperties(JSONObject properties) {
        try {
            // A non-empty path_name marks the event as coming from an H5 page, whose name is
            // looked up by that path; otherwise the current native page's name and path are used.
            String h5Path = properties.optString("path_name", "");
            String pageName, pagePath;
            if (!TextUtils.isEmpty(h5Path)) {
                pageName = SugoPageManager.getInstance().getCurrentH5PageName(h5Path);
                //如果未在页面管理中维护，使用事件自带的page_name
                if (TextUtils.isEmpty(pageName)){
                    pageName = properties.optString("page_name");
                }
                pagePath = h5Path;
            } else {
                pageName = SugoPageManager.getInstance().getCurrentPageName();
                pagePath = SugoPageManager.getInstance().getCurrentPagePath();
            }
            // With org.json, putting a null value removes the key, so a null lookup result deletes
            // any existing page_name or path_name.
            properties.put("page_name", pageName);
            properties.put("path_name", pagePath);
            // Written in both branches, so H5 events also get the category of the current native
            // page.
            String pageCategory = SugoPageManager.getInstance().getCurrentPageCategory(ContextUtil.getContext());
            properties.put("page_category", pageCategory);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置当前页面标题
     *
     * @param properties 页面属性对象
     */
    public static void setPageTitle(JSONObject properties) {
        try {
            // Fallback order is the existing page_name, then the current fragment name, then the
            // current activity title; the key is written only when one of them is non-empty.
            String pageName = properties.optString("page_name", "");
            if (TextUtils.isEmpty(pageName)) {
                pageName = FragmentManagerUtils.getFragmentName();
                if (TextUtils.isEmpty(pageName)) {
                    pageName = ActivityUtil.getActivityTitle(ActivityUtil.getCurrentActivity());
                }
            }
            if (!TextUtils.isEmpty(pageName)) {
                properties.put("page_name", pageName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置当前页面page No
     *
     * @param properties 页面属性对象
     */
    public static void setPageNo(JSONObject properties) {
        try {
            // cur_page_no is written only when the page manager knows a number, so an earlier
            // value in properties is kept otherwise.
            String pageNo = SugoPageManager.getInstance().getCurrentPageNo();
            if (!TextUtils.isEmpty(pageNo)) {
                properties.put("cur_page_no", pageNo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置H5当前页面page No
     *
     * @param properties 页面属性对象
     */
    public static void setH5PageNo(JSONObject properties) {
        try {
            String h5Path = properties.optString("path_name", "");
            // An event without path_name passes an empty string to the lookup.
            String pageNo = SugoPageManager.getInstance().getCurrentH5PageNo(h5Path);
            if (!TextUtils.isEmpty(pageNo)) {
                properties.put("cur_page_no", pageNo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置事件默认属性
     *
     * @param properties 事件属性对象
     */
    public static void setDefaultProperties(JSONObject properties) {
        try {
            // Called for every event; event_time is the current time in milliseconds since the
            // epoch.
            properties.put("session_id", SystemInformation.getInstance().generateSessionId());
            properties.put("distinct_id", SystemInformation.getInstance().getDistinctIdKey());
            properties.put("event_time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置页面事件来源
     *
     * @param properties         页面属性对象
     * @param overrideProperties 事件属性对象(可null)
     */
    public static void setReferrer(JSONObject properties, JSONObject overrideProperties) {
        try {
            // H5 events are left to setH5Referrer and get nothing from this method.
            boolean isH5 = properties.optBoolean("is_h5");
            if (!isH5) {
                //为避免h5页面缓存的referrer的影响，强制清空缓存
                LastRecord.getInstance().clearLastH5PageReferer();
                Activity activity = ActivityUtil.getCurrentActivity();
                if (activity != null) {
                    // The current fragment, or the activity if there is none, identifies the page.
                    // Its toString() is stored in the cached referer as "page:path".
                    Object page = FragmentManagerUtils.getFragment();
                    if (page == null) {
                        page = activity;
                    }
                    String lastPageReferer = LastRecord.getInstance().getLastPageReferer();
                    // A new referrer is taken only when the cached referer belongs to another
                    // page. Example: an event on page A with path "a" caches "A:a". Then B with
                    // path "b" gets referrer "a" and caches "B:b". A second event on B matches
                    // "B", so referrer "a" comes from lastPageRef.
                    if (!TextUtils.isEmpty(lastPageReferer) && !lastPageReferer.contains(page.toString())) {
                        // Only the text between the first and second colon is used. For example,
                        // "MainActivity@1a2b:home" gives "home", and a path containing ':' is cut
                        // at that colon. An empty path stays as an empty part and is skipped.
                        String[] referer = lastPageReferer.split(":", -1);
                        // An exception other than JSONException thrown here is not caught by this
                        // method.
                        if (referer != null && !TextUtils.isEmpty(referer[1])) {
                            properties.put("referrer", referer[1]);
                            lastPageRef = referer[1];
                            // lastFragment and lastActivityRef still hold the page from the previous
                            // call here, so the title taken is the referrer page's title. They are
                            // replaced only after this, at the end of the method.
                            if (lastFragment instanceof SuperFragment) {
                                lastPageTitle = ((SuperFragment) lastFragment).getRealFragment().getClass().getCanonicalName();
                            } else {
                                lastPageTitle = ActivityUtil.getActivityTitle(lastActivityRef.get());
                            }
                        }
                    } else if (!TextUtils.isEmpty(lastPageRef)) {
                        properties.put("referrer", lastPageRef);
                    }
                    String pagePath = null;
                    // The path cached for the next event comes from overrideProperties first,
                    // falling back to properties; either may be empty.
                    if (overrideProperties != null) {
                        pagePath = overrideProperties.optString("path_name");
                    }
                    if (TextUtils.isEmpty(pagePath)) {
                        if (properties != null) {
                            pagePath = properties.optString("path_name");
                        }
                    }
                    // Written only after the referrer is resolved, so this event never refers to
                    // itself and the next event sees this page.
                    LastRecord.getInstance().setLastPageReferer(page.toString() + ":" + pagePath);
                    // Taken from PageProvider, so it may differ from the page object used above
                    // when no fragment was found.
                    lastFragment = PageProvider.get().getCurSuperFragment();
                    lastActivityRef = new WeakReference<>(activity);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置H5页面事件来源referer
     *
     * @param properties 页面属性对象
     */
    public static void setH5Referrer(JSONObject properties) {
        try {
            boolean isH5 = properties.optBoolean("is_h5");
            if (isH5) {
                // Read before being cleared so this method can still tell that the H5 page was
                // opened from a native page.
                String lastPageReferer = LastRecord.getInstance().getLastPageReferer();
                //为避免非h5页面缓存的referrer的影响，强制清空缓存
                LastRecord.getInstance().clearLastPageReferer();
                String lastH5PageReferer = LastRecord.getInstance().getLastH5PageReferer();
                // A changed cached H5 referer becomes the new referrer and its title is stored; an
                // unchanged one reuses lastH5PageRef so repeated events on the same H5 page keep
                // the referrer.
                if (!TextUtils.equals(lastH5PageRef, lastH5PageReferer)) {
                    properties.put("referrer", lastH5PageReferer);
                    lastH5PageRef = lastH5PageReferer;
                    lastH5PageTitle = properties.optString("title");
                } else if (!TextUtils.isEmpty(lastH5PageRef)) {
                    properties.put("referrer", lastH5PageRef);
                }
                // No cached H5 path but a cached native referer means the H5 page was entered from
                // native. The referrer is replaced with the current fragment name or the
                // activity's local class name, or left as set above if no activity is current.
                if (TextUtils.isEmpty(lastH5PageReferer) && !TextUtils.isEmpty(lastPageReferer)) {
                    Activity activity = ActivityUtil.getCurrentActivity();
                    String pagePath = "";
                    if (activity != null) {
                        pagePath = FragmentManagerUtils.getFragmentName();
                        if (TextUtils.isEmpty(pagePath)) {
                            pagePath = activity.getLocalClassName();
                        }
                        properties.put("referrer", pagePath);
                    }
                }
                // This event's path is cached so the next H5 event can use it as its referrer.
                String pagePath = properties.optString("path_name");
                LastRecord.getInstance().setLastH5PageReferer(pagePath);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置referrer对应的页面编号
     *
     * @param properties 事件属性对象
     */
    public static void setReferrerPageNo(JSONObject properties) {
        try {
            String referrer = properties.optString("referrer");
            // Looks up the page number registered for the referrer path, keeping any src_page_no
            // already present. When both are empty an empty string is written, which
            // filterEmptyStr removes.
            String referrerNo = SugoPageManager.getInstance().getPageNo(referrer);
            if (TextUtils.isEmpty(referrerNo)) {
                referrerNo = properties.optString("src_page_no");
            }

            properties.put("src_page_no", referrerNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录referrer对应的页面标题
     *
     * @param properties 事件属性对象
     */
    public static void setReferrerName(JSONObject properties) {
        try {
            String pathName = properties.optString("referrer");
            // Fallback order is the managed name for the referrer path, an existing referrer_name,
            // the title stored by the referrer methods, and finally the referrer path itself. That
            // last step applies only when a native referer is cached.
            String referrerName = SugoPageManager.getInstance().getPageName(pathName);
            if (TextUtils.isEmpty(referrerName)) {
                referrerName = properties.optString("referrer_name");
                //为空时使用跳转来源对应的title
                if (TextUtils.isEmpty(referrerName)) {
                    boolean isH5 = properties.optBoolean("is_h5");
                    if (isH5) {
                        referrerName = lastH5PageTitle;
                    } else {
                        referrerName = lastPageTitle;
                    }
                    String lastPageReferer = LastRecord.getInstance().getLastPageReferer();
                    if (TextUtils.isEmpty(referrerName)) {
                        if (!TextUtils.isEmpty(lastPageReferer)) {
                            referrerName = pathName;
                        }
                    }
                }
            }
            // If every fallback is null the key is removed, since org.json drops keys put with a
            // null value.
            properties.put("referrer_name", referrerName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置触点事件名
     *
     * @param eventName  触点事件名称
     * @param properties 事件属性对象
     */
    public static void setClickType(String eventName, JSONObject properties) {
        try {
            // When event_type is absent, the default value is the same string that "click" maps to
            // below.
            String eventTypeValue = properties.optString("event_type", "\u70b9\u51fb");
            // The listed event names replace the event type with the event name itself; other
            // names keep the type from properties.
            switch (eventName) {
                case "\u542f\u52a8":
                case "\u6d4f\u89c8":
                case "\u540e\u53f0":
                case "\u9000\u51fa":
                case "\u9996\u6b21\u8bbf\u95ee":
                case "APP\u5b89\u88c5":
                case "APP\u505c\u7559":
                case "\u5524\u9192":
                case "\u505c\u7559":
                    eventTypeValue = eventName;
                    break;
                default:
                    break;
            }
            // Translates the web event names touchstart, touchend, click, focus and change into
            // display labels; any other value, including the event names above, passes through
            // unchanged.
            switch (eventTypeValue) {
                case "touchstart":
                    eventTypeValue = "\u89e6\u6478\u5f00\u59cb";
                    break;
                case "touchend":
                    eventTypeValue = "\u89e6\u6478\u7ed3\u675f";
                    break;
                case "click":
                    eventTypeValue = "\u70b9\u51fb";
                    break;
                case "focus":
                    eventTypeValue = "\u805a\u7126";
                    break;
                case "change":
                    eventTypeValue = "\u6539\u53d8";
                    break;
                default:
                    break;
            }
            properties.put("event_type", eventTypeValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取事件类型字段
     *
     * @param properties 事件属性对象
     */
    public static String getEventType(JSONObject properties) {
        // Returns an empty string when event_type is absent.
        return properties.optString("event_type", "");
    }

    /**
     * 设置更新属性，若与本地字段一致则用更新字段替换之
     *
     * @param properties         当前属性对象
     * @param overrideProperties 更新的属性
     */
    public static void setOverrideProperties(JSONObject properties, JSONObject overrideProperties) {
        // Argument order is passed straight to JSONUtils, which decides which side's values win on
        // duplicate keys.
        JSONUtils.mergeJSONObject(overrideProperties, properties);
    }

    /**
     * 过滤属性为空的字段
     *
     * @param properties 事件属性对象
     */
    public static void filterEmptyStr(JSONObject properties) {
        try {
            // Keys are copied into a list first so that removing entries does not disturb
            // iteration over the live key set.
            Iterator<String> iterator = properties.keys();
            List<String> keyList = new ArrayList<>();
            while (iterator.hasNext()) {
                String key = iterator.next();
                keyList.add(key);
            }
            // Walks the copied keys from the end. A value whose toString() is empty is removed,
            // while JSONObject.NULL prints "null" and is kept. An exception part way through
            // leaves earlier removals in place.
            for (int i = properties.length() - 1; i > -1; i--) {
                Object value = properties.get(keyList.get(i));
                if (value == null || TextUtils.isEmpty(value.toString())) {
                    properties.remove(keyList.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置TagProperties
     *
     * @param view      挂有自定义属性tag的控件
     * @param customMap 接收属性的集合
     */
    public static void setTagProperties(View view, Map<String, Object> customMap) {
        //控件上存放自定义属性的tag key
        Map<String, String> tags = (Map<String, String>) view.getTag(SugoConfig.Sign.SUGO_EXTRA_TAG);

        // With a compatibility event name present, the tags are copied only if the visual event
        // matcher accepts that name. Without one they are always copied. In both cases the whole
        // tag map is copied, including the compatibility key.
        if (tags != null && !tags.isEmpty()) {
            String compatibleEventName = tags.get("sugo_compatible_eventName");
            if (!TextUtils.isEmpty(compatibleEventName)) {
                //进行可视化点击事件匹配
                if (AutoEventEntity.matchEventName(compatibleEventName)) {
                    customMap.putAll(tags);
                }
            } else {
                customMap.putAll(tags);
            }

        }
    }

    public static void setPagePath(JSONObject messageProps, Activity activity) {
        try {
            // The fragment name is preferred over the activity's local class name; activity must
            // be non-null when no fragment name is found.
            String pagePath = FragmentManagerUtils.getFragmentName();
            if (TextUtils.isEmpty(pagePath)) {
                pagePath = activity.getLocalClassName();
            }
            messageProps.put("sugo_autotrack_page_path", pagePath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static Map<String, Object> setSugoViewItemProperties(View view, String positionStr, JSONObject properties) {
        // The position arrives as text; an empty string or -1 means no list item, and nothing is
        // merged.
        if (TextUtils.isEmpty(positionStr)) {
            return null;
        }
        int position = Integer.parseInt(positionStr);
        if (position == -1) {
            return null;
        }
        Adapter adapter = null;
        RecyclerView.Adapter xAdapter = null;
        android.support.v7.widget.RecyclerView.Adapter supportAdapter = null;
        // Climbs from the clicked view to the first ancestor that is an AdapterView, an AndroidX
        // RecyclerView or a support RecyclerView. The climb stops there, so at most one of the
        // three adapters is set.
        while (view.getParent() instanceof ViewGroup) {
            view = (View) view.getParent();
            if (view instanceof AdapterView) {
                adapter = ((AdapterView<?>) view).getAdapter();
                break;
            } else if (ClassExistHelper.instanceOfAndroidXRecyclerView(view)) {
                xAdapter = ((RecyclerView) view).getAdapter();
                break;
            } else if (ClassExistHelper.instanceOfSupportRecyclerView(view)) {
                supportAdapter = ((android.support.v7.widget.RecyclerView) view).getAdapter();
                break;
            }
        }
        // Only an adapter implementing SugoAdapterViewItemTrackProperties contributes. Its map for
        // this position is merged into properties, with failures caught per branch.
        if (adapter instanceof SugoAdapterViewItemTrackProperties) {
            try {
                SugoAdapterViewItemTrackProperties itemTracker = (SugoAdapterViewItemTrackProperties) adapter;
                Map<String, Object> itemTrackProperties = itemTracker.getItemTrackProperties(position);
                JSONUtils.mergeMapToJSONObject(itemTrackProperties, properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (xAdapter instanceof SugoAdapterViewItemTrackProperties) {
            try {
                SugoAdapterViewItemTrackProperties itemTracker = (SugoAdapterViewItemTrackProperties) xAdapter;
                Map<String, Object> itemTrackProperties = itemTracker.getItemTrackProperties(position);
                JSONUtils.mergeMapToJSONObject(itemTrackProperties, properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (supportAdapter instanceof SugoAdapterViewItemTrackProperties) {
            try {
                SugoAdapterViewItemTrackProperties itemTracker = (SugoAdapterViewItemTrackProperties) supportAdapter;
                Map<String, Object> itemTrackProperties = itemTracker.getItemTrackProperties(position);
                JSONUtils.mergeMapToJSONObject(itemTrackProperties, properties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every path returns null; callers receive the item properties only through the properties
        // argument.
        return null;
    }
}
