/*
 * Hosts one AndroidX fragment in a container built in code and forwards each of that fragment's
 * lifecycle and visibility callbacks to the PageProvider hooks, wrapping the fragment with
 * SuperFragment.makeX. The activity adds the fragment under the tag "page" into a FrameLayout
 * whose id it borrows from FragmentsActivity.CONTAINER_ID. Each hook is called after the
 * superclass method, except in onCreateView, where the hook runs before the fragment's view is
 * made.
 */
package io.pelrinex.example;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.pelrinex.android.page.PageProvider;
import io.pelrinex.android.page.SuperFragment;

/**
 * An AndroidX FragmentActivity showing an AndroidX fragment that calls the PageProvider hooks.
 */
public class AndroidxFragmentsActivity extends androidx.fragment.app.FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container's id must be set before setContentView and the transaction, because the
        // fragment manager finds the view to hold the fragment by that id.
        FrameLayout container = new FrameLayout(this);
        container.setId(FragmentsActivity.CONTAINER_ID);
        setContentView(container);
        getSupportFragmentManager().beginTransaction()
                .add(FragmentsActivity.CONTAINER_ID, new AndroidxFragment(), "page").commit();
    }

    public static class AndroidxFragment extends androidx.fragment.app.Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // onCreateView does not call super, so the hook comes first and the returned empty
            // FrameLayout is the fragment's whole view.
            PageProvider.get().onCreateView(SuperFragment.makeX(this));
            return new FrameLayout(getActivity());
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            PageProvider.get().onActivityCreated(SuperFragment.makeX(this));
        }

        @Override
        public void onResume() {
            super.onResume();
            PageProvider.get().onResume(SuperFragment.makeX(this));
        }

        @Override
        public void onPause() {
            super.onPause();
            PageProvider.get().onPause(SuperFragment.makeX(this));
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            PageProvider.get().onHiddenChanged(SuperFragment.makeX(this), hidden);
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            PageProvider.get().setUserVisibleHint(SuperFragment.makeX(this), isVisibleToUser);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            PageProvider.get().onDestroyView(SuperFragment.makeX(this));
        }
    }
}
