/*
 * Controls which views are left out of collection. Ignored view classes live in a list held by
 * ViewUtil, which both list methods create on first use. Single views are marked with a tag under
 * a fixed resource id instead of being listed.
 */
package io.pelrinex.android.callmethod;

import android.view.View;

import io.pelrinex.android.R;
import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 屏蔽 View 相关的方法
 */
public class IgnoreViewMethod {

    public void ignoreViewType(Class viewType) {
        try {

            // A null class is dropped without error.
            if (viewType == null) {
                return;
            }

            if (ViewUtil.getIgnoredViewTypeList() == null) {
                List<Class> list = new ArrayList<>();
                ViewUtil.setIgnoredViewTypeList(list);
            }
            // contains compares Class objects, so duplicates are skipped, but a subclass of a
            // listed type counts as its own entry.
            if (!ViewUtil.getIgnoredViewTypeList().contains(viewType)) {
                ViewUtil.getIgnoredViewTypeList().add(viewType);
            }
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 获取已经屏蔽的控件列表
     */
    public List<Class> getIgnoredViewTypeList() {
        try {
            if (ViewUtil.getIgnoredViewTypeList() == null) {
                List<Class> list = new ArrayList<>();
                ViewUtil.setIgnoredViewTypeList(list);
            }

            // Returns the live shared list itself, so anything a caller adds or removes changes
            // what is ignored.
            return ViewUtil.getIgnoredViewTypeList();
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
            // This fallback list is not attached to ViewUtil, so changes made to it have no
            // effect.
            return new ArrayList<>();
        }
    }

    /**
     * 给单个 view 设置不被采集
     *
     * @param view 需被忽略的view
     */
    public void ignoreView(View view) {
        // A null view is a no-op; the tag value "1" is what marks the view.
        if (view != null) {
            // 加一个 tag 即可
            view.setTag(R.id.sugo_analytics_tag_view_ignored, "1");
        }
    }

}
