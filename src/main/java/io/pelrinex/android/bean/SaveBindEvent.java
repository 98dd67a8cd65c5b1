/*
 * Stores three event-binding strings in shared preferences, plus a latestEventBindingVersion field
 * inside the stored KEY_DECIDE_CONFIG JSON, and can roll the three strings back. The constructor
 * snapshots the current values. A rollback therefore restores what was stored when this object was
 * built, not what was there just before the failing save.
 */
package io.pelrinex.android.bean;

import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SharedPreferenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveBindEvent {
    private String oldH5Eventbinding =null;
    private String oldPageInfo = null;
    private String oldBindingEvents = null;
    private long oldVersion=0;
    private boolean isError=false;
    public SaveBindEvent(){
        try {
            // The three strings are read before the config is parsed, so a JSONException from
            // parsing leaves them set and oldVersion at 0. A config without the field gives -1
            // through optInt instead.
            oldH5Eventbinding = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.viewcrawler.h5_bindings");
            oldPageInfo = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.viewcrawler.page_info", null);
            oldBindingEvents = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.viewcrawler.bindings");
            String  lastJsonStr = SharedPreferenceHelper.getString(ContextUtil.getContext(), "KEY_DECIDE_CONFIG");
            JSONObject response = new JSONObject(lastJsonStr);
            oldVersion = response.optInt("latestEventBindingVersion",-1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the constructor's snapshot back to the three binding keys. KEY_DECIDE_CONFIG and its
     * version field are left untouched.
     */
    public void rebackData(){
        SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.viewcrawler.page_info", oldPageInfo);
        SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.viewcrawler.bindings", oldBindingEvents);
        SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.viewcrawler.h5_bindings", oldH5Eventbinding);
    }
    /**
     * 存储事件绑定信息
     *
     * @param bindingEvents     native或许混合的绑定信息
     * @param pageInfo          页面信息
     * @param h5Eventbinding    h5相关绑定信息
     * @param version           版本号
     */
    public SaveBindEvent saveEventBinding(String bindingEvents, String pageInfo, String h5Eventbinding, long version){
        if(isError)
            return this;
        try {
            L.d("diff-data","合并数据-->bindingEvents--->"+bindingEvents);
            L.d("diff-data","合并数据-->PageInfo--->"+pageInfo);
            L.d("diff-data","合并数据-->h5Eventbinding--->"+h5Eventbinding);
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.viewcrawler.page_info", pageInfo);
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.viewcrawler.bindings", bindingEvents);
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.viewcrawler.h5_bindings", h5Eventbinding);
            // The config is read, updated and saved last. An exception before that save leaves the
            // stored config as it was, while rebackData reverts the three strings already written.
            String lastJsonStr = SharedPreferenceHelper.getString(ContextUtil.getContext(), "KEY_DECIDE_CONFIG");
            JSONObject response = new JSONObject(lastJsonStr);
            response.put("latestEventBindingVersion",version);
            SharedPreferenceHelper.save(ContextUtil.getContext(), "KEY_DECIDE_CONFIG",response.toString());
        }catch (Exception e){
           rebackData();
        }

        // Returns this even after a rollback, so calls can be chained without checking the
        // outcome.
        return this;
    }
}
