/*
 * Shows one platform fragment in a FrameLayout built in code and forwards that fragment's
 * lifecycle and visibility callbacks to the PageProvider hooks through SuperFragment.make. The
 * other example activities reuse CONTAINER_ID as their container id, and PlatformFragment gives
 * its own view the next id, CONTAINER_ID + 1. ChildFragment inherits every hook but replaces the
 * view it makes.
 */
package io.pelrinex.example;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.pelrinex.android.page.PageProvider;
import io.pelrinex.android.page.SuperFragment;

/**
 * A platform activity showing a platform fragment. The fragments call the PageProvider hooks
 * that an app's build adds to each fragment lifecycle method.
 */
public class FragmentsActivity extends Activity {

    /**
     * A shared container id: AndroidxFragmentsActivity and SupportFragmentsActivity set it on
     * their own containers too.
     */
    public static final int CONTAINER_ID = 0x7f0f0001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        // The fragment is added under the tag "page"; the view with CONTAINER_ID is already the
        // content view, so the manager can place the fragment's view in it.
        getFragmentManager().beginTransaction().add(CONTAINER_ID, new PlatformFragment(), "page").commit();
    }

    public static class PlatformFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The hook runs before the view exists, and onCreateView does not call super.
            PageProvider.get().onCreateView(SuperFragment.make(this));
            FrameLayout view = new FrameLayout(getActivity());
            // The view's id is CONTAINER_ID + 1, one above its container's, so lookups by id tell
            // the two views apart.
            view.setId(CONTAINER_ID + 1);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            PageProvider.get().onActivityCreated(SuperFragment.make(this));
        }

        @Override
        public void onResume() {
            super.onResume();
            PageProvider.get().onResume(SuperFragment.make(this));
        }

        @Override
        public void onPause() {
            super.onPause();
            PageProvider.get().onPause(SuperFragment.make(this));
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            PageProvider.get().onHiddenChanged(SuperFragment.make(this), hidden);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            PageProvider.get().setUserVisibleHint(SuperFragment.make(this), isVisibleToUser);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            PageProvider.get().onDestroyView(SuperFragment.make(this));
        }
    }

    /**
     * Shown inside a PlatformFragment, through its child fragment manager.
     */
    public static class ChildFragment extends PlatformFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Overrides only the view creation, to return a TextView; the hook is called here
            // again because PlatformFragment's onCreateView is not called, and the remaining hooks
            // are inherited.
            PageProvider.get().onCreateView(SuperFragment.make(this));
            return new TextView(getActivity());
        }
    }
}
