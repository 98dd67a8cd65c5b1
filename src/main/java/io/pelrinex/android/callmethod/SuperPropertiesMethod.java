package io.pelrinex.android.callmethod;

import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SharedPreferenceHelper;
import io.pelrinex.android.util.TpyeConversionUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * # 超级属性相关方法管理
 * 统一保存,获取超级属性
 * 统一处理添加,删除超级属性,添加一次性超级属性
 */
public class SuperPropertiesMethod {

    /**
     * 缓存超级属性
     */
    public static JSONObject mSuperPropertiesCache = new JSONObject();

    /**
     * 添加超级属性Json对象,如果已经添加过,则覆盖原有的缓存.(终身有效)
     * Add a super record Json object. This object will value set by the key.
     */
    public synchronized void registerSuperProperties(JSONObject superProperties) {

        try {
            // Loads the stored properties into the cache first. Without this, the save below would
            // overwrite the stored set with only the new keys.
            readSuperProperties();
            Iterator<?> superIter = superProperties.keys();
            while (superIter.hasNext()) {
                String key = superIter.next().toString();
                // An existing key is overwritten by the new value.
                mSuperPropertiesCache.put(key, superProperties.get(key));
            }

            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.super.properties", mSuperPropertiesCache);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加超级属性Map,如果已经添加过,则覆盖原有的缓存.(终身有效)
     * Add a super record Map object. This object will value set by the key.
     */
    public synchronized void registerSuperPropertiesMap(Map<String, Object> customMap) {
        try {
            // Conversion and registration errors are reported through sendExceptionData, not
            // thrown.
            JSONObject json = TpyeConversionUtil.transMapToJsonObject(customMap);
            registerSuperProperties(json);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 读取缓存的超级属性
     */
    public synchronized JSONObject readSuperProperties() {
        try {
            // Reloads from storage only while the cache is empty, so after the first load the
            // in-memory copy is what gets read and saved. If the stored text does not parse, the
            // exception is logged and the empty cache is returned.
            if (mSuperPropertiesCache.length() == 0) {
                String cache = SharedPreferenceHelper.getString(ContextUtil.getContext(), "sugo.super.properties");
                mSuperPropertiesCache = new JSONObject(cache);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the cache object itself, not a copy.
        return mSuperPropertiesCache;
    }

    /**
     * 添加只注册一次的超级属性Json对象,相同属性不会覆盖(终身有效)
     * Method:registerSuperPropertiesOnce One-time registration of super attribute Json object, the same
     * attribute will not overwrite
     */
    public synchronized void registerSuperPropertiesOnce(JSONObject superProperties) {
        try {
            readSuperProperties();
            Iterator<?> superIter = superProperties.keys();
            while (superIter.hasNext()) {
                String key = superIter.next().toString();
                // An existing key keeps its value, including one loaded from storage.
                if (!mSuperPropertiesCache.has(key)) {
                    mSuperPropertiesCache.put(key, superProperties.get(key));
                }
            }


            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.super.properties", mSuperPropertiesCache);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加只注册一次的超级属性Map,相同属性不会覆盖(终身有效)
     * Method:registerSuperPropertiesOnceMap One-time registration  super attribute Map object, the
     * same attribute will not overwrite
     */
    public synchronized void registerSuperPropertiesOnceMap(Map<String, Object> customMap) {
        try {
            JSONObject json = TpyeConversionUtil.transMapToJsonObject(customMap);
            registerSuperPropertiesOnce(json);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 删除某个注册过的超级属性
     * Delete a super attribute that has been registered
     *
     * @param keyName 要删除的属性名字.
     */
    public synchronized void unregisterSuperProperty(String keyName) {
        try {
            // load the stored properties first so saving does not drop the other ones
            readSuperProperties();
            mSuperPropertiesCache.remove(keyName);
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.super.properties", mSuperPropertiesCache);
        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 删除所有已经设置的超级属性
     * Delete all the set super attributes
     */
    public synchronized void clearSuperProperties() {

        try {
            // Replaces the object rather than emptying it, so a JSONObject returned earlier by
            // readSuperProperties still holds the old keys.
            mSuperPropertiesCache = new JSONObject();
            SharedPreferenceHelper.save(ContextUtil.getContext(), "sugo.super.properties", mSuperPropertiesCache);

        } catch (Exception e) {
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * Copies every super property into target, overwriting keys target already has. A key that
     * fails to write is logged and skipped. Any other exception, such as one from a null target, is
     * dropped silently.
     */
    public synchronized void addSuperPropertiesToObject(JSONObject target) {
        final JSONObject superProperties;
        try {
            superProperties = readSuperProperties();

            @SuppressWarnings("unchecked")
            final Iterator<String> superIter = superProperties.keys();
            while (superIter.hasNext()) {
                final String key = superIter.next();
                try {
                    target.put(key, superProperties.get(key));
                } catch (JSONException e) {
                    L.w("Object read from one JSON Object cannot be written to another");
                }
            }
        } catch (Exception e) {

        }

    }
}
