/*
 * Holds one lazily created handler each for tracking, login, super properties, ignored views and
 * socket connection, along with the crawler and message objects passed to setup. TrackMethod and
 * LoginMethod read mSugoCrawler and mMessages only when they are first created, so setup must run
 * before their first getter call; a later setup call does not reach handlers already built. The
 * fragment handler comes straight from FragmentMethod.getInstance.
 */
package io.pelrinex.android.callmethod;

import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.initialize.SugoCrawler;

/**
 * sugo 方法代理
 */
public class SugoMethod {

    private static SuperPropertiesMethod mSuperPropertiesMethodInstance = null;
    private static LoginMethod mLoginMethodInstance = null;
    private static TrackMethod mTrackMethodInstance = null;
    private static IgnoreViewMethod mIgnoreViewMethodInstance = null;
    private static ConnectSocketMethod mConnectSocketInstance = null;
    private static SugoCrawler mSugoCrawler = null;
    private static AnalyticsMessages mMessages = null;

    /**
     * Only stores the references; handlers built before this call keep the values they were
     * created with.
     */
    public static void setup(SugoCrawler sugoCrawler, AnalyticsMessages messages) {
        mSugoCrawler = sugoCrawler;
        mMessages = messages;
    }


    public static ConnectSocketMethod getConnectSocketInstance() {
        if (null == mConnectSocketInstance) {
            // Each getter locks on its own handler class, so creating one handler does not block
            // the others.
            synchronized (ConnectSocketMethod.class) {
                if (null == mConnectSocketInstance) {
                    mConnectSocketInstance = new ConnectSocketMethod();
                }
            }
        }
        return mConnectSocketInstance;
    }

    public static IgnoreViewMethod getIgnoreViewInstance() {
        if (null == mIgnoreViewMethodInstance) {
            synchronized (IgnoreViewMethod.class) {
                if (null == mIgnoreViewMethodInstance) {
                    mIgnoreViewMethodInstance = new IgnoreViewMethod();
                }
            }
        }
        return mIgnoreViewMethodInstance;
    }

    public static SuperPropertiesMethod getSuperPropertiesInstance() {

        if (null == mSuperPropertiesMethodInstance) {
            synchronized (SuperPropertiesMethod.class) {
                if (null == mSuperPropertiesMethodInstance) {
                    mSuperPropertiesMethodInstance = new SuperPropertiesMethod();
                }
            }
        }

        return mSuperPropertiesMethodInstance;
    }

    public static TrackMethod getTrackInstance() {

        if (null == mTrackMethodInstance) {
            synchronized (TrackMethod.class) {
                if (null == mTrackMethodInstance) {
                    // Captures the current crawler and messages; if setup has not run, both are
                    // null for the life of this handler.
                    mTrackMethodInstance = new TrackMethod(mSugoCrawler, mMessages);
                }
            }
        }

        return mTrackMethodInstance;
    }

    public static LoginMethod getLoginInstance() {

        if (null == mLoginMethodInstance) {
            synchronized (LoginMethod.class) {
                if (null == mLoginMethodInstance) {
                    mLoginMethodInstance = new LoginMethod(mMessages);
                }
            }
        }

        return mLoginMethodInstance;
    }

    public static FragmentMethod getFragmentInstance() {

        // Not cached here; FragmentMethod manages its own single instance.
        return FragmentMethod.getInstance();
    }
}
