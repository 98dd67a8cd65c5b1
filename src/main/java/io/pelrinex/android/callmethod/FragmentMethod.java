/*
 * Turns fragment lifecycle points into tracked events for three fragment APIs: the platform
 * Fragment, the support-library Fragment and the androidx Fragment. Each public method only picks
 * a fixed event name (one per Resumed, Paused, Background and Wakeup) and hands the fragment and
 * optional properties to the private helper for its API. The three helpers share the same logic:
 * do nothing when SugoInitialize.SUGO_ENABLE is false, otherwise add page_name, fragment_host and
 * path_name to the properties and pass them to SugoMethod's tracker. Apart from the shared
 * instance the class holds no state, so calls may come in any order.
 */
package io.pelrinex.android.callmethod;

import android.app.Fragment;

import io.pelrinex.android.initialize.SugoInitialize;

import org.json.JSONObject;

public class FragmentMethod {

    private static FragmentMethod fragmentMethod;

    /**
     * Lazily creates the one shared instance; the second null check inside the lock stops a thread
     * that waited on the lock from building another.
     */
    public static FragmentMethod getInstance() {
        if (fragmentMethod == null) {
            synchronized (FragmentMethod.class) {
                if (fragmentMethod == null) {
                    fragmentMethod = new FragmentMethod();
                }
            }
        }
        return fragmentMethod;
    }

    public void traceSystemFragmentResumed(Fragment fragment) {
        // The one-argument overloads pass null, so the helper builds a fresh JSONObject for each
        // event.
        traceSystemFragment("浏览", fragment, null);
    }

    public void traceSystemFragmentPaused(Fragment fragment) {
        traceSystemFragment("停留", fragment, null);
    }

    public void traceSystemFragmentBackground(Fragment fragment) {
        traceSystemFragment("后台", fragment, null);
    }

    public void traceSystemFragmentWakeup(Fragment fragment) {
        traceSystemFragment("唤醒", fragment, null);
    }

    /**
     * The caller's JSONObject is changed in place, and the three keys the helper writes overwrite
     * any the caller set: a given {"page_name":"X"} leaves with the fragment's simple class name
     * instead.
     */
    public void traceSystemFragmentResumed(Fragment fragment, JSONObject overrideProperties) {
        traceSystemFragment("浏览", fragment, overrideProperties);
    }

    public void traceSystemFragmentPaused(Fragment fragment, JSONObject overrideProperties) {
        traceSystemFragment("停留", fragment, overrideProperties);
    }

    public void traceSystemFragmentBackground(Fragment fragment, JSONObject overrideProperties) {
        traceSystemFragment("后台", fragment, overrideProperties);
    }

    public void traceSystemFragmentWakeup(Fragment fragment, JSONObject overrideProperties) {
        traceSystemFragment("唤醒", fragment, overrideProperties);
    }

    /**
     * 系统 fragment 埋点
     */
    private void traceSystemFragment(String eventName, Fragment fragment, JSONObject overrideProperties) {
        // This check sits outside the try, so when tracking is off nothing is added to the
        // caller's object and no event is sent.
        if (!SugoInitialize.SUGO_ENABLE) {
            return;
        }

        try {
            if (overrideProperties == null) {
                overrideProperties = new JSONObject();
            }
            // A null fragment produces no event. A fragment already removed from its activity (its
            // stay event is sent after a delay) keeps the fragment_host that the caller gave.
            if (fragment != null) {
                // For a nested class such as com.app.HomeActivity.TabFragment, page_name is
                // "TabFragment" and path_name is the full "com.app.HomeActivity.TabFragment". For
                // an anonymous class the simple name is "" and the canonical name is null, and
                // JSONObject.put with a null value removes path_name.
                overrideProperties.put("page_name", fragment.getClass().getSimpleName());
                if (fragment.getActivity() != null) {
                    overrideProperties.put("fragment_host", fragment.getActivity().getClass().getSimpleName());
                }
                overrideProperties.put("path_name", fragment.getClass().getCanonicalName());

                // Only the event name and the built properties are supplied; the first and third
                // arguments are always null here.
                SugoMethod.getTrackInstance().track(null, eventName, null, overrideProperties);
            }
        } catch (Exception e) {
            // Errors such as a JSONException from put are printed and swallowed, so the caller's
            // lifecycle callback carries on.
            e.printStackTrace();
        }
    }

    /**
     * 兼容库fragment 埋点
     */
    public void traceSupportFragmentResumed(android.support.v4.app.Fragment fragment) {
        // Support-library overloads map to the same event names as the platform ones, so both
        // fragment kinds produce events that can be compared directly.
        traceSupportFragment("浏览", fragment, null);
    }

    public void traceSupportFragmentPaused(android.support.v4.app.Fragment fragment) {
        traceSupportFragment("停留", fragment, null);
    }

    public void traceSupportFragmentBackground(android.support.v4.app.Fragment fragment) {
        traceSupportFragment("后台", fragment, null);
    }

    public void traceSupportFragmentWakeup(android.support.v4.app.Fragment fragment) {
        traceSupportFragment("唤醒", fragment, null);
    }

    public void traceSupportFragmentResumed(android.support.v4.app.Fragment fragment, JSONObject overrideProperties) {
        traceSupportFragment("浏览", fragment, overrideProperties);
    }

    public void traceSupportFragmentPaused(android.support.v4.app.Fragment fragment, JSONObject overrideProperties) {
        traceSupportFragment("停留", fragment, overrideProperties);
    }

    public void traceSupportFragmentBackground(android.support.v4.app.Fragment fragment, JSONObject overrideProperties) {
        traceSupportFragment("后台", fragment, overrideProperties);
    }

    public void traceSupportFragmentWakeup(android.support.v4.app.Fragment fragment, JSONObject overrideProperties) {
        traceSupportFragment("唤醒", fragment, overrideProperties);
    }

    /**
     * Same rules as the system path.
     */
    private void traceSupportFragment(String eventName, android.support.v4.app.Fragment fragment, JSONObject overrideProperties) {
        if (!SugoInitialize.SUGO_ENABLE) {
            return;
        }
        try {
            if (overrideProperties == null) {
                overrideProperties = new JSONObject();
            }
            if (fragment != null) {
                overrideProperties.put("page_name", fragment.getClass().getSimpleName());
                // As in the platform path, an unattached fragment gets no fragment_host unless the
                // caller's object already carries one.
                if (fragment.getActivity() != null) {
                    overrideProperties.put("fragment_host", fragment.getActivity().getClass().getSimpleName());
                }
                overrideProperties.put("path_name", fragment.getClass().getCanonicalName());

                SugoMethod.getTrackInstance().track(null, eventName, null, overrideProperties);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * androidx fragment 埋点
     */
    public void traceAndroidxFragmentResumed(androidx.fragment.app.Fragment fragment) {
        traceAndroidxFragment("浏览", fragment, null);
    }

    public void traceAndroidxFragmentPaused(androidx.fragment.app.Fragment fragment) {
        traceAndroidxFragment("停留", fragment, null);
    }

    public void traceAndroidxFragmentBackground(androidx.fragment.app.Fragment fragment) {
        traceAndroidxFragment("后台", fragment, null);
    }

    public void traceAndroidxFragmentWakeup(androidx.fragment.app.Fragment fragment) {
        traceAndroidxFragment("唤醒", fragment, null);
    }

    public void traceAndroidxFragmentResumed(androidx.fragment.app.Fragment fragment, JSONObject overrideProperties) {
        traceAndroidxFragment("浏览", fragment, overrideProperties);
    }

    public void traceAndroidxFragmentPaused(androidx.fragment.app.Fragment fragment, JSONObject overrideProperties) {
        traceAndroidxFragment("停留", fragment, overrideProperties);
    }

    public void traceAndroidxFragmentBackground(androidx.fragment.app.Fragment fragment, JSONObject overrideProperties) {
        traceAndroidxFragment("后台", fragment, overrideProperties);
    }

    public void traceAndroidxFragmentWakeup(androidx.fragment.app.Fragment fragment, JSONObject overrideProperties) {
        traceAndroidxFragment("唤醒", fragment, overrideProperties);
    }

    /**
     * Same rules as the system path: no event when disabled, caller's object mutated, errors
     * printed and swallowed.
     */
    private void traceAndroidxFragment(String eventName, androidx.fragment.app.Fragment fragment, JSONObject overrideProperties) {
        if (!SugoInitialize.SUGO_ENABLE) {
            return;
        }
        try {
            if (overrideProperties == null) {
                overrideProperties = new JSONObject();
            }
            if (fragment != null) {
                overrideProperties.put("page_name", fragment.getClass().getSimpleName());
                // getActivity() is null once the fragment is detached, which is why the host name
                // is only read when it is present.
                if (fragment.getActivity() != null) {
                    overrideProperties.put("fragment_host", fragment.getActivity().getClass().getSimpleName());
                }
                overrideProperties.put("path_name", fragment.getClass().getCanonicalName());
                SugoMethod.getTrackInstance().track(null, eventName, null, overrideProperties);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
