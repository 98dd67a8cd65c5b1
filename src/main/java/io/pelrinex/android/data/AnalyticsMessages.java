/*
 * Holds the process-wide event queue and runs the SDK's server calls. Events are appended from any
 * thread, and one daemon worker thread posts them, both on a fixed-delay timer (only while
 * SugoInitialize.SUGO_ENABLE is true) and on request through postToServer. Because only the worker
 * removes events, and only from the head after a confirmed post, no event is dropped by a failed
 * post. SDK exceptions are kept as JSON in shared preferences by the static sendExceptionData and
 * later turned into tracked events by the instance method. The decide calls merge or replace the
 * saved bindings and page infos, save them with their version, and pass them to the SugoCrawler.
 */
package io.pelrinex.android.data;

import android.text.TextUtils;

import io.pelrinex.android.bean.SaveBindEvent;
import io.pelrinex.android.callmethod.SugoMethod;
import io.pelrinex.android.common.config.ProjectConfig;
import io.pelrinex.android.common.config.SugoConfig;
import io.pelrinex.android.data.entity.DecideConfigEntity;
import io.pelrinex.android.http.SGCallBack;
import io.pelrinex.android.http.SGHttpUtil;
import io.pelrinex.android.initialize.SugoCrawler;
import io.pelrinex.android.initialize.SugoInitialize;
import io.pelrinex.android.util.ContextUtil;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.SharedPreferenceHelper;
import io.pelrinex.android.util.SystemMsgUtil;
import io.pelrinex.android.util.TimeUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event queue and the server calls of the SDK. TrackMethod queues each event; the queue is
 * posted every FlushInterval ms once SugoInitialize.SUGO_ENABLE is set, and on postToServer, at
 * most BulkUploadLimit events a request. Events stay queued until a post of them succeeds.
 */
public class AnalyticsMessages {

    private static final String TAG = "AnalyticsMessages";

    /**
     * Created once by getInstance; later calls return the same instance.
     */
    private static AnalyticsMessages instance;

    /**
     * Static, so events tracked before this instance exists are kept for it.
     */
    private static final List<JSONObject> sEventQueue = new ArrayList<>();
    /**
     * Guards the read, append and write of the kept exception log, so concurrent callers do not
     * overwrite each other's entries.
     */
    private static final Object sExceptionLock = new Object();

    private final SugoCrawler mSugoCrawler;
    /**
     * A single thread, so sendQueue runs never overlap and the head-of-queue removal stays
     * correct.
     */
    private final ScheduledExecutorService mWorker;

    private AnalyticsMessages(SugoCrawler sugoCrawler) {
        mSugoCrawler = sugoCrawler;
        // A daemon thread, so this worker alone never keeps the process alive.
        mWorker = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "SugoAnalyticsMessages");
                thread.setDaemon(true);
                return thread;
            }
        });
        // Fixed delay: the first run comes one interval after construction, and each next run one
        // interval after the previous run ends. For example, with 15000 ms and a 4 s post, the
        // runs start 19 s apart.
        long interval = SugoConfig.projectConfig.getFlushInterval();
        mWorker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Checked on every tick; while it is false, events only accumulate.
                if (SugoInitialize.SUGO_ENABLE) {
                    sendQueue();
                }
            }
        }, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Only the first call's crawler is used; the arguments of later calls are ignored.
     */
    public static synchronized AnalyticsMessages getInstance(SugoCrawler sugoCrawler) {
        if (null == instance) {
            instance = new AnalyticsMessages(sugoCrawler);
        }
        return instance;
    }

    /**
     * Queues one built event.
     */
    public static void enqueueEvent(JSONObject event) {
        // Callable from any thread; this lock is the only one guarding the queue.
        synchronized (sEventQueue) {
            sEventQueue.add(event);
        }
    }

    /**
     * Posts the queue now, on the worker thread.
     */
    public void postToServer() {
        try {
            // If the worker no longer accepts tasks, the rejection is caught and reported.
            mWorker.execute(new Runnable() {
                @Override
                public void run() {
                    sendQueue();
                }
            });
        } catch (Exception e) {
            sendExceptionData(e);
        }
    }

    /**
     * Posts the queue in batches; a batch leaves the queue only once the server took it. The first
     * failure ends the round, so the rest waits for the next one.
     */
    private void sendQueue() {
        try {
            int limit = SugoConfig.projectConfig.getBulkUploadLimit();
            while (true) {
                final JSONArray batch = new JSONArray();
                synchronized (sEventQueue) {
                    // Copies at most limit events from the head. For example, with 250 queued and
                    // a limit of 100, the rounds post 100, 100 and 50, and the fourth round sees
                    // an empty batch and returns.
                    for (int i = 0; i < sEventQueue.size() && i < limit; i++) {
                        batch.put(sEventQueue.get(i));
                    }
                }
                if (batch.length() == 0) {
                    return;
                }
                // The check below reads this right after postTrackData returns, so a batch counts
                // as sent only if onSuccess ran during that call.
                final boolean[] sent = {false};
                SGHttpUtil.postTrackData(batch.toString(), new SGCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        sent[0] = true;
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "post failed: " + e);
                    }
                });
                // A failed or unconfirmed batch stays at the head, and the next round starts again
                // from it.
                if (!sent[0]) {
                    L.d(TAG, sEventQueue.size() + " events kept for the next post");
                    return;
                }
                synchronized (sEventQueue) {
                    // Only the worker removes, and TrackMethod only appends, so the batch is still
                    // the head of the queue.
                    sEventQueue.subList(0, batch.length()).clear();
                }
                L.d(TAG, batch.length() + " events posted");
            }
        } catch (Exception e) {
            sendExceptionData(e);
        }
    }

    /**
     * Keeps an SDK log event for the exception (under SHARED_PREF_EXCEPTION_LOG) until
     * sendExceptionData() sends it. Never throws.
     */
    public static void sendExceptionData(Exception e) {
        try {
            L.e(TAG, "SDK exception: " + e);
            // With no context or preference name yet, the exception is only logged and nothing is
            // kept.
            if (null == ContextUtil.getContext() || null == SharedPreferenceHelper.SP_NAME) {
                return;
            }
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            JSONObject log = new JSONObject();
            log.put(SugoConfig.Dimension.FIELD_EVENT_TYPE, SugoConfig.Sign.SUGO_EXCEPTION_EVENT_NAME);
            log.put(SugoConfig.Dimension.FIELD_TIME, System.currentTimeMillis());
            log.put("exception_type", e.getClass().getName());
            // String.valueOf turns a null message into the text "null" instead of a missing field.
            log.put("exception_message", String.valueOf(e.getMessage()));
            log.put("exception_stack", trace.toString());
            synchronized (sExceptionLock) {
                // Reading, appending and saving happen under one lock, so two exceptions kept at
                // once are both stored.
                JSONArray logs = readKeptExceptions().put(log);
                SharedPreferenceHelper.save(ContextUtil.getContext(), SugoConfig.SP.SHARED_PREF_EXCEPTION_LOG, logs.toString());
            }
        } catch (Throwable t) {
            L.e(TAG, "exception not kept: " + t);
        }
    }

    /**
     * Tracks the kept SDK log events, which then go out like any other event.
     */
    public void sendExceptionData() {
        try {
            JSONArray kept;
            // Reading and removing under the same lock means an exception kept meanwhile is either
            // in this read or kept for the next call.
            synchronized (sExceptionLock) {
                kept = readKeptExceptions();
                SharedPreferenceHelper.remove(ContextUtil.getContext(), SugoConfig.SP.SHARED_PREF_EXCEPTION_LOG);
            }
            for (int i = 0; i < kept.length(); i++) {
                JSONObject log = kept.getJSONObject(i);
                JSONObject override = new JSONObject();
                // Each event is tracked with the time stored in its log entry, passed as override.
                override.put(SugoConfig.Dimension.FIELD_TIME, log.opt(SugoConfig.Dimension.FIELD_TIME));
                SugoMethod.getTrackInstance().track(null, SugoConfig.Sign.SUGO_EXCEPTION_EVENT_NAME, log, override);
            }
        } catch (Exception e) {
            L.e(TAG, "kept exceptions not sent: " + e);
        }
    }

    private static JSONArray readKeptExceptions() throws JSONException {
        // "[]" is the default when nothing is kept; a stored value that is not a JSON array throws
        // to the caller.
        return new JSONArray(SharedPreferenceHelper.getString(ContextUtil.getContext(), SugoConfig.SP.SHARED_PREF_EXCEPTION_LOG, "[]"));
    }

    /**
     * Fetches the event bindings (full, or the difference to the saved version) and the
     * dimensions, saves them with their versions and hands them to the crawler.
     */
    public void startApiCheck() {
        try {
            // The two requests are independent, and their callbacks may run in either order.
            SGHttpUtil.getDecideEventV3(new SGCallBack() {
                @Override
                public void onSuccess(String response) {
                    try {
                        handleDecideEvents(new JSONObject(response));
                    } catch (Exception e) {
                        sendExceptionData(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    L.e(TAG, "decide-event failed: " + e);
                }
            });
            SGHttpUtil.getDecideDimension(new SGCallBack() {
                @Override
                public void onSuccess(String response) {
                    try {
                        handleDimensions(new JSONObject(response));
                    } catch (Exception e) {
                        sendExceptionData(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    L.e(TAG, "decide-dimension failed: " + e);
                }
            });
        } catch (Exception e) {
            sendExceptionData(e);
        }
    }

    private void handleDecideEvents(JSONObject response) throws Exception {
        // A missing difference flag counts as a full response.
        boolean delta = response.optInt(SugoConfig.EventConfig.ISDIFFERENCEDATA,
                SugoConfig.EventConfig.DataModel.fullAmount) == SugoConfig.EventConfig.DataModel.incremental;
        JSONArray bindings = response.optJSONArray(SugoConfig.EventConfig.EVENTBINDINGS);
        JSONArray h5Bindings = response.optJSONArray(SugoConfig.EventConfig.H5EVENTBINDINGS);
        JSONArray pageInfos = response.optJSONArray(SugoConfig.EventConfig.PAGEINFO);
        if (delta) {
            // Delta lists are merged with the saved lists, keyed by event id for bindings and H5
            // bindings and by page for page infos.
            bindings = merge(SugoConfig.SP.SHARED_PREF_BINDINGS_KEY, bindings, SugoConfig.EventConfig.EVENTID);
            h5Bindings = merge(SugoConfig.SP.SHARED_PREF_H5_BINDINGS_KEY, h5Bindings, SugoConfig.EventConfig.EVENTID);
            pageInfos = merge(SugoConfig.SP.SHARED_PREF_PAGE_INFO_KEY, pageInfos, SugoConfig.EventConfig.PAGE);
        } else {
            // In a full response a missing list becomes empty, so saving it replaces older data
            // with none.
            bindings = null == bindings ? new JSONArray() : bindings;
            h5Bindings = null == h5Bindings ? new JSONArray() : h5Bindings;
            pageInfos = null == pageInfos ? new JSONArray() : pageInfos;
        }
        // A missing version is saved as 0.
        long version = response.optLong(SugoConfig.EventConfig.EVENT_BINDINGS_VERSION, 0);
        synchronized (DecideConfigEntity.class) {
            new SaveBindEvent().saveEventBinding(bindings.toString(), pageInfos.toString(), h5Bindings.toString(), version);
        }

        if (response.has(SugoConfig.EventConfig.POSITIONCONFIG)) {
            // Changed only when the field is present; a value that is not an int gives -1.
            ProjectConfig.positionConfig = response.optInt(SugoConfig.EventConfig.POSITIONCONFIG, -1);
            SharedPreferenceHelper.save(ContextUtil.getContext(), SugoConfig.SP.SHARED_PREF_POSITION_CONFIG, ProjectConfig.positionConfig);
        }

        // The crawler receives the page infos first, then the bindings, then the H5 bindings.
        mSugoCrawler.setPageInfos(pageInfos);
        mSugoCrawler.setEventBindings(bindings);
        mSugoCrawler.setH5EventBindings(h5Bindings);
        L.d(TAG, "event bindings v" + version + (delta ? " (delta)" : " (full)") + ": " + bindings.length());
    }

    /**
     * Applies a delta list to the saved list: increment_tag 1 adds or replaces the element of the
     * same key, 0 deletes it.
     */
    private static JSONArray merge(String spKey, JSONArray delta, String key) throws Exception {
        // A LinkedHashMap keeps the saved order: a replaced key keeps its place, and a new key
        // goes at the end. For example, saved [a, b] with delta [b add, c add, a delete] gives
        // [b', c].
        Map<String, JSONObject> merged = new LinkedHashMap<>();
        // No saved value, or an empty one, starts from an empty map.
        String saved = SharedPreferenceHelper.getString(ContextUtil.getContext(), spKey, null);
        if (!TextUtils.isEmpty(saved)) {
            JSONArray savedArray = new JSONArray(saved);
            for (int i = 0; i < savedArray.length(); i++) {
                JSONObject item = savedArray.getJSONObject(i);
                // A key repeated in the saved list keeps the last element, at the first one's
                // place.
                merged.put(item.optString(key), item);
            }
        }
        for (int i = 0; null != delta && i < delta.length(); i++) {
            JSONObject item = delta.getJSONObject(i);
            // An element without a tag is treated as an add.
            int tag = item.optInt(SugoConfig.EventConfig.INCREMENTTAG, SugoConfig.EventConfig.DataDeal.addData);
            // The tag is removed so the saved and merged elements never carry it.
            item.remove(SugoConfig.EventConfig.INCREMENTTAG);
            if (tag == SugoConfig.EventConfig.DataDeal.deleteData) {
                merged.remove(item.optString(key));
            } else {
                merged.put(item.optString(key), item);
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject item : merged.values()) {
            result.put(item);
        }
        return result;
    }

    private void handleDimensions(JSONObject response) {
        // optJSONArray gives null when the field is missing, and that null is passed on as it is.
        mSugoCrawler.setDimensions(response.optJSONArray(SugoConfig.EventConfig.DIMENSIONS));
        if (response.has(SugoConfig.EventConfig.DIMENSION_VERSION)) {
            // The version is saved only when the response carries one.
            DecideConfigEntity.saveVersion(DecideConfigEntity.LAST_DIMENSION_VERSION,
                    response.optLong(SugoConfig.EventConfig.DIMENSION_VERSION, 0));
        }
    }

    /**
     * Asks the server for the first start time of this device; it is kept as the install time
     * and as first_visit_time.
     */
    public void firstInstall() {
        try {
            SGHttpUtil.getFirstStartTime(new SGCallBack() {
                @Override
                public void onSuccess(String response) {
                    try {
                        long firstStartTime = new JSONObject(response).optLong("firstStartTime", 0);
                        // A missing or non-positive time saves and registers nothing.
                        if (firstStartTime > 0) {
                            // The install time is saved as local time in yyyyMMddHHmmss form,
                            // while first_visit_time is registered as the raw millisecond value.
                            SharedPreferenceHelper.save(ContextUtil.getContext(), SugoConfig.SP.SHARED_PREF_APP_INSTALL_TIME,
                                    TimeUtils.getLocalTime(firstStartTime, "yyyyMMddHHmmss"));
                            Map<String, Object> firstVisitTime = new HashMap<>();
                            firstVisitTime.put(SugoConfig.Dimension.FIELD_FIRST_VISIT_TIME, firstStartTime);
                            SugoMethod.getSuperPropertiesInstance().registerSuperPropertiesMap(firstVisitTime);
                        }
                    } catch (Exception e) {
                        sendExceptionData(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    L.e(TAG, "first start time failed: " + e);
                }
            });
        } catch (Exception e) {
            sendExceptionData(e);
        }
    }

    /**
     * First login of a user: asks the server for the user's first login time, records it and
     * registers userIdKey: userId and first_login_time as super properties.
     */
    public void login(final String userIdKey, final String userId) {
        try {
            SGHttpUtil.getFirstLoginTime(userId, new SGCallBack() {
                @Override
                public void onSuccess(String response) {
                    try {
                        long firstLoginTime = new JSONObject(response).optLong("firstLoginTime", 0);
                        // A missing or non-positive time leaves everything unchanged, including
                        // the kept login time.
                        if (firstLoginTime <= 0) {
                            return;
                        }
                        SystemMsgUtil.getInstance().writeUserLoginTime(userId, firstLoginTime);
                        Map<String, Object> loginProperties = new HashMap<>();
                        // With no key name, only the first login time is registered, not the user
                        // id.
                        if (!TextUtils.isEmpty(userIdKey)) {
                            loginProperties.put(userIdKey, userId);
                        }
                        loginProperties.put(SugoConfig.Dimension.FIELD_FIRST_LOGIN_TIME, firstLoginTime);
                        SugoMethod.getSuperPropertiesInstance().registerSuperPropertiesMap(loginProperties);
                    } catch (Exception e) {
                        sendExceptionData(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    L.e(TAG, "first login time failed: " + e);
                }
            });
        } catch (Exception e) {
            sendExceptionData(e);
        }
    }
}
