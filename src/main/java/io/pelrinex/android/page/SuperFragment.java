/*
 * Gives PageProvider one type for three fragment APIs. The make and makeX factories route through
 * obtain, which looks the fragment up in a weak map and creates a wrapper only the first time it
 * sees that fragment. Each accessor dereferences the weak reference, then casts by the stored type
 * tag to call the matching fragment method. The three flags are plain per-wrapper state that this
 * class only stores.
 */
package io.pelrinex.android.page;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Wraps a platform, support-library or AndroidX fragment behind one interface and keeps
 * PageProvider's visibility flags for it. There is one wrapper per real fragment: make/makeX
 * return the same object for the same fragment, so == comparisons and flags hold across calls.
 * The wrapper holds its fragment weakly, so the cache does not keep fragments alive.
 */
public class SuperFragment<T> {

    private static final int TYPE_SYSTEM = 0;
    private static final int TYPE_SUPPORT = 1;
    private static final int TYPE_ANDROIDX = 2;

    /**
     * Keyed by the real fragments. The weak map drops an entry once its fragment is collected, and
     * the wrapper goes with it unless it is still referenced elsewhere.
     */
    private static final Map<Object, SuperFragment<?>> sFragments = new WeakHashMap<>();

    private final WeakReference<T> mFragment;
    /**
     * Fixed by the factory that created the wrapper, and used to pick the cast in every accessor.
     */
    private final int mType;
    private boolean mViewCreated;
    private boolean mUserVisible;
    /**
     * Starts true, unlike the other two flags, which start false.
     */
    private boolean mFirstVisible = true;

    private SuperFragment(T fragment, int type) {
        mFragment = new WeakReference<>(fragment);
        mType = type;
    }

    public static SuperFragment<android.app.Fragment> make(android.app.Fragment fragment) {
        return obtain(fragment, TYPE_SYSTEM);
    }

    public static SuperFragment<android.support.v4.app.Fragment> make(android.support.v4.app.Fragment fragment) {
        return obtain(fragment, TYPE_SUPPORT);
    }

    public static SuperFragment<androidx.fragment.app.Fragment> makeX(androidx.fragment.app.Fragment fragment) {
        return obtain(fragment, TYPE_ANDROIDX);
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> SuperFragment<T> obtain(T fragment, int type) {
        // Null input gives null, which is how getParentFragment reports a fragment that has no
        // parent.
        if (fragment == null) {
            return null;
        }
        // The unchecked cast holds because each fragment is stored only with a wrapper built for
        // its own class.
        SuperFragment<T> superFragment = (SuperFragment<T>) sFragments.get(fragment);
        if (superFragment == null) {
            superFragment = new SuperFragment<>(fragment, type);
            sFragments.put(fragment, superFragment);
        }
        return superFragment;
    }

    public T getRealFragment() {
        return mFragment.get();
    }

    public Activity getActivity() {
        Object fragment = getRealFragment();
        // A collected fragment makes every accessor return a neutral value: null here, true from
        // isHidden and false from getUserVisibleHint.
        if (fragment == null) {
            return null;
        }
        switch (mType) {
            case TYPE_SUPPORT:
                return ((android.support.v4.app.Fragment) fragment).getActivity();
            case TYPE_ANDROIDX:
                return ((androidx.fragment.app.Fragment) fragment).getActivity();
            // The default branch serves TYPE_SYSTEM, the only other value mType takes.
            default:
                return ((android.app.Fragment) fragment).getActivity();
        }
    }

    public View getView() {
        Object fragment = getRealFragment();
        if (fragment == null) {
            return null;
        }
        switch (mType) {
            case TYPE_SUPPORT:
                return ((android.support.v4.app.Fragment) fragment).getView();
            case TYPE_ANDROIDX:
                return ((androidx.fragment.app.Fragment) fragment).getView();
            default:
                return ((android.app.Fragment) fragment).getView();
        }
    }

    public SuperFragment<?> getParentFragment() {
        Object fragment = getRealFragment();
        if (fragment == null) {
            return null;
        }
        switch (mType) {
            case TYPE_SUPPORT:
                // The parent is wrapped through the same cache, so a parent reached this way is
                // the same object as one made directly.
                return make(((android.support.v4.app.Fragment) fragment).getParentFragment());
            case TYPE_ANDROIDX:
                return makeX(((androidx.fragment.app.Fragment) fragment).getParentFragment());
            default:
                return make(((android.app.Fragment) fragment).getParentFragment());
        }
    }

    public boolean isHidden() {
        Object fragment = getRealFragment();
        if (fragment == null) {
            // Treated as hidden, so a collected fragment never counts as visible.
            return true;
        }
        switch (mType) {
            case TYPE_SUPPORT:
                return ((android.support.v4.app.Fragment) fragment).isHidden();
            case TYPE_ANDROIDX:
                return ((androidx.fragment.app.Fragment) fragment).isHidden();
            default:
                return ((android.app.Fragment) fragment).isHidden();
        }
    }

    public boolean getUserVisibleHint() {
        Object fragment = getRealFragment();
        if (fragment == null) {
            return false;
        }
        switch (mType) {
            case TYPE_SUPPORT:
                return ((android.support.v4.app.Fragment) fragment).getUserVisibleHint();
            case TYPE_ANDROIDX:
                return ((androidx.fragment.app.Fragment) fragment).getUserVisibleHint();
            default:
                return ((android.app.Fragment) fragment).getUserVisibleHint();
        }
    }

    public boolean isViewCreated() {
        return mViewCreated;
    }

    public void setViewCreated(boolean viewCreated) {
        mViewCreated = viewCreated;
    }

    public boolean isUserVisible() {
        return mUserVisible;
    }

    public void setUserVisible(boolean userVisible) {
        mUserVisible = userVisible;
    }

    public boolean isFirstVisible() {
        return mFirstVisible;
    }

    public void setFirstVisible(boolean firstVisible) {
        mFirstVisible = firstVisible;
    }
}
