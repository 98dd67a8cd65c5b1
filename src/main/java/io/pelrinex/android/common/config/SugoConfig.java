/*
 * Creates the three shared configuration objects as static fields. It also groups the SDK's string
 * and int constants into nested interfaces: preference keys, message codes, decide-response field
 * names, view-tagging markers and event field names. The static initializers run in declaration
 * order when the class is first used, so projectConfig exists before netWorkConfig's constructor
 * reads its project id. All interface fields are implicitly public, static and final, and as
 * compile-time constants they are copied into the classes that use them.
 */
package io.pelrinex.android.common.config;

/**
 * SDK configuration class
 */

public class SugoConfig {
    /**
     * Must stay first: NetworkConfig's constructor calls SugoConfig.projectConfig.getProjectId().
     * Moving this below netWorkConfig would make that read see a null field during class
     * initialization.
     */
    public static ProjectConfig projectConfig = new ProjectConfig();
    public static NetworkConfig netWorkConfig = new NetworkConfig();
    /**
     * Built from meta-data only; nothing in SugoConfiguration.init changes it.
     */
    public static DBConfig dbConfig = new DBConfig();

    /**
     * SP config
     */
    public interface SP {
        /**
         * These strings are the stored keys themselves, so renaming one makes previously saved
         * values unreachable under the new key. Most follow the dotted sugo.* pattern, while a few
         * below use underscores, and both forms must be kept exactly as written.
         */
        String SHARED_PREF_APP_BUILD = "sugo.app.build";
        String SHARED_PREF_EXCEPTION_LOG = "sugo.exception.log";
        String SHARED_PREF_PAGE_INFO_KEY = "sugo.viewcrawler.page_info";
        String SHARED_PREF_DIMENSIONS_KEY = "sugo.viewcrawler.dimensions";
        String SHARED_PREF_H5_BINDINGS_KEY = "sugo.viewcrawler.h5_bindings";
        String SHARED_PREF_BINDINGS_KEY = "sugo.viewcrawler.bindings";
        String SHARED_PREF_FIRST_LOGIN_TIME = "sugo.first.login.time";
        String SHARED_PREF_USER_ID_KEY = "sugo.user.id.key";
        String SHARED_PREF_APP_INSTALL_KEY = "sugo.app.install";
        String SHARED_PREF_DISTINCTID_KEY = "sugo.distinct.id";
        String SHARED_PREF_EVENT_TIME_KEY = "sugo.event.time";
        String SHARED_PREF_SUPER_PROPERTIES = "sugo.super.properties";
        String SHARED_PREF_BACKGROUNDTIME = "sugo.background.time";
        String SHARED_PREF_LAUNCH_TIME = "sugo.launch.time";
        String SHARED_PREF_POSITION_CONFIG = "sugo.position.config";
        String SHARED_PREF_LAST_REPORT_LOCATION = "sugo_last_report_location";
        String SHARED_PREF_GATEWAY_COUNT = "sugo.gateway.count";
        String SHARED_PREF_APP_START_TIME="sugo.app.start.time";
        String SHARED_PREF_APP_INSTALL_TIME="sugo.app.install.time";
        String SHARED_PREF_APP_STARTED_KEY="app_started";
        String SHARED_PREF_APP_END_STATE_KEY="app_end_state";
        String SHARED_PREF_APP_PAUSE_TIME_KEY="app_pause_time";


        /**
         * The decide-config keys reuse their own constant name as the value, unlike the sugo.*
         * keys above.
         */
        String KEY_DECIDE_CONFIG = "KEY_DECIDE_CONFIG";
        String KEY_LAST_DECIDE_CONFIG = "KEY_LAST_DECIDE_CONFIG";
    }

    /**
     * message type
     */
    public interface ThreadMsg {
        /**
         * Codes are distinct ints with gaps (3, 7 and 9 to 11 are unused). A new message needs a
         * value not already taken here so every code keeps identifying one message.
         */
        int MESSAGE_CONNECT_TO_EDITOR = 1;
        int MESSAGE_SEND_STATE_FOR_EDITING = 2;
        int MESSAGE_SEND_DEVICE_INFO = 4;
        int MESSAGE_EVENT_BINDINGS_RECEIVED = 5;
        int MESSAGE_HANDLE_EDITOR_BINDINGS_RECEIVED = 6;
        int MESSAGE_HANDLE_EDITOR_CLOSED = 8;
        int MESSAGE_SEND_LAYOUT_ERROR = 12;
        int MESSAGE_H5_EVENT_BINDINGS_RECEIVED = 13;
        int MESSAGE_SEND_TEST_EVENT = 14;
        int MESSAGE_HANDLE_PAGE_INFO_EVENT = 15;
        int MESSAGE_HANDLE_DIMENSIONS_EVENT = 16;
        int MESSAGE_GET_HEAT_MAP_DATA = 17;
    }

    /**
     * configuration for various events, updated via the decide interface
     */
    public interface EventConfig {
        /**
         * As key strings they are compared exactly, so any change in spelling or case changes
         * which entry is matched.
         */
        String ISDIFFERENCEDATA="is_difference_data";
        String INCREMENTTAG="increment_tag";
        String EVENTID="event_id";

        String EVENTBINDINGS="event_bindings";
        String H5EVENTBINDINGS="h5_event_bindings";
        String PAGEINFO="page_info";
        String DIMENSIONS="dimensions";
        String POSITIONCONFIG="position_config";
        String DIMENSION_VERSION="dimension_version";
        String EVENT_BINDINGS_VERSION="event_bindings_version";

        String PAGE="page";
        String NAME="name";

        /**
         * event data processing type
         */
        interface DataModel {
            /**
             * DataModel and DataDeal both use the ints 0 and 1 with different meanings, so a value
             * must be checked against the interface its field belongs to.
             */
            int fullAmount = 0;
            int incremental = 1;
        }

        /**
         * event processing type
         */
        interface DataDeal {
            int deleteData = 0;
            int addData = 1;
        }
    }


    public interface Sign {

        /**
         * Compatibility field names for event id and event name, kept separate from the Dimension
         * names event_id and event_name.
         */
        String FIELD_SUGOEVENTID = "sugo_compatible_eventId";
        String FIELD_SUGOEVENTNAME = "sugo_compatible_eventName";

        /**
         * The three view-path keys share the viewPath_ prefix and differ only in suffix, so a slip
         * in a suffix produces a different key without any error.
         */
        String VIEWPATHOPX="viewPath_opx";
        String VIEWPATHPX="viewPath_px";
        String VIEWPATHPOSTION="viewPath_position";
        /**
         * Event name used for SDK exception logs
         * */
        String SUGO_EXCEPTION_EVENT_NAME = "SDK日志";

        /**
         * Extra id，All views marked with this id need to trigger an event
         */
        int SUGO_EXTRA_TAG = 91109102;

        /**
         * When the ID attribute of the view does not exist and the extra which we defined exists.
         * Special identification value for heat map
         */
        int SUGO_EXTRA_VIEW_ID = 1596161675;
    }

    /**
     * the event fields to collect
     */
    public interface Dimension {
        /**
         * Version string for the SDK, held as a literal. Being a compile-time constant, it is
         * inlined into the classes that read it, so a change reaches them only when they are
         * recompiled.
         */
        String VERSION = "3.4.0";

        /**
         * Each value is the exact field key, and every string in this group is currently unique.
         * Edits must keep it that way, since two constants with one value would write to the same
         * field.
         */
        String FIELD_APP_BUILD_NUMBER = "app_build_number";
        String FIELD_APP_VERSION_STRING = "app_version";
        String FIELD_APP_NAME = "app_name";
        String FIELD_BLUETOOTH_ENABLED = "has_bluetooth";
        String FIELD_BLUETOOTH_VERSION = "bluetooth_version";
        String FIELD_BRAND = "device_brand";
        String FIELD_CARRIER = "carrier";
        String FIELD_FROM_BINDING= "from_binding";
        String FIELD_HAS_NFC = "has_nfc";
        String FIELD_HAS_TELEPHONE = "has_telephone";
        String FIELD_LIB_VERSION = "sdk_version";
        String FIELD_MANUFACTURER = "manufacturer";
        String FIELD_MODEL = "device_model";
        String FIELD_OS = "system_name";
        String FIELD_OS_VERSION = "system_version";
        String FIELD_SCREEN_DPI = "screen_dpi";
        String FIELD_SCREEN_PIXEL = "screen_pixel";
        String FIELD_TEXT = "event_label";
        String FIELD_CLIENT_NETWORK = "network";
        String FIELD_WIFI = "has_wifi";

        /**
         * event_id here has the same string as EventConfig.EVENTID, while Sign holds separate
         * sugo_compatible_ forms for id and name.
         */
        String FIELD_EVENT_ID = "event_id";
        String FIELD_EVENT_NAME = "event_name";
        String FIELD_MP_LIB = "sugo_lib";
        String FIELD_TIME = "event_time";
        String FIELD_TOKEN = "token";
        String FIELD_EVENT_TYPE = "event_type";
        String FIELD_DEVICE_ID = "device_id";
        String FIELD_DEVICE_ID_TYPE = "deviceId_type";
        String FIELD_PAGE_CATEGORY = "page_category";
        String FIELD_CHANNEL = "channel";
        String FIELD_REFERRER = "referrer";
        String FIELD_REFERRER_NAME = "referrer_name";
        String FIELD_SIMILAR = "similar";
        String FIELD_SIMILAR_PATH = "similar_path";
        String FIELD_CODE = "code";
        String FIELD_CROSS_PAGE = "cross_page";
        String FIELD_TARGET_ACTIVITY = "target_activity";
        String FIELD_ATTRIBUTES = "attributes";
        String FIELD_AUTOTRACK_ATTRIBUTES="sugo_autotrack_attributes";
        String FIELD_CLASSATTR = "classAttr";
        String FIELD_PATH="path";
        String FIELD_ONCLICK_POINT="onclick_point";
        String FIELD_TITLE = "title";
        String FIELD_BUSINESS_ATTRIBUTE = "business_attribute";

        String FIELD_CPU = "sugo_cpu";

        /**
         * The two URL fields begin with a dollar sign, unlike the rest of this group, and that
         * character is part of the key.
         */
        String FIELD_H5_URL = "$url";
        String FIELD_H5_DOMAIN = "$url_domain";
        String FIELD_IS_H5 = "is_h5";

        /**
         * The locale, time and tracking fields here carry the sugo_ prefix, while gateway_count
         * and the login and visit times below do not; keys are used exactly as written.
         */
        String FIELD_TIMEZONE = "sugo_timezone";
        String FIELD_LANGUAGE = "sugo_language";
        String FIELD_COUNTRY = "sugo_country";
        String FIELD_APP_START_TIME = "sugo_appStartTime";
        String FIELD_APP_INSTALL_TIME = "sugo_appInstallTime";
        String FIELD_TRACK_TYPE = "sugo_trackType";

        String FIELD_GATEWAY_COUNT = "gateway_count";
        String FIELD_LONGITUDE = "sugo_longitude";
        String FIELD_LATITUDE = "sugo_latitude";
        String FIELD_FIRST_LOGIN_TIME = "first_login_time";
        String FIELD_FIRST_VISIT_TIME = "first_visit_time";
        String FIELD_DURATION="duration";

        //The identifier of the session used to bind to the event
        String SESSION_ID = "session_id";

        //heatmap
        String FIELD_PAGE = "path_name";
        //Mark unique user id
        String FIELD_DISTINCT_ID = "distinct_id";
        //Mark page name
        String FIELD_PAGE_NAME = "page_name";
        //Used to mark the fragment parent
        String FIELD_FRAGMENT_HOST = "fragment_host";
        /**
         * The sugo_autotrack_* keys form their own group, apart from the unprefixed path and title
         * fields above, so code reading an automatic event's path must use this key rather than
         * "path".
         */
        String FIELD_AUTOTRACKPATH="sugo_autotrack_path";
        //Control location information collected by automatic buried point event
        String FIELD_AUTOWIDGETPOSITON="sugo_autotrack_position";
        String FIELD_AUTOWIDGET_GROUP_POSITON="sugo_autotrack_group_position";
        //Content collected by automatic burying point events
        String FIELD_AUTOWIDGETCONTENT="sugo_autotrack_content";
        //Page collected by automatic burying point events
        String FIELD_AUTOPAGEPATH="sugo_autotrack_page_path";
        //Web url collected by automatic burying point events
        String FIELD_AUTOWEBURL="sugo_autotrack_weburl";
        String FIELD_ROOT="sugo_isroot";

        String FIELD_TRANSDAFE="sugo_transdate";
        String FIELD_TRANSTIME="sugo_transtime";

        // 页面跳转的路径
        String FIELD_SRC_PAGE_NO = "src_page_no";
        String FIELD_CUR_PAGE_NO = "cur_page_no";
    }
}
