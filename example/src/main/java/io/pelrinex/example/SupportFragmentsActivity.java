/*
 * Hosts one support-library fragment in a container built in code and forwards each of that
 * fragment's lifecycle and visibility callbacks to the PageProvider hooks, wrapping the fragment
 * with SuperFragment.make. The activity adds the fragment under the tag "page" into a FrameLayout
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
 * A support-library FragmentActivity showing a support-library fragment that calls the PageProvider hooks.
 */
public class SupportFragmentsActivity extends android.support.v4.app.FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container's id must be set before setContentView and the transaction, because the
        // fragment manager finds the view to hold the fragment by that id.
        FrameLayout container = new FrameLayout(this);
        container.setId(FragmentsActivity.CONTAINER_ID);
        setContentView(container);
        getSupportFragmentManager().beginTransaction()
                .add(FragmentsActivity.CONTAINER_ID, new SupportFragment(), "page").commit();
    }

    public static class SupportFragment extends android.support.v4.app.Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // onCreateView does not call super, so the hook comes first and the returned empty
            // FrameLayout is the fragment's whole view.
            PageProvider.get().onCreateView(SuperFragment.make(this));
            return new FrameLayout(getActivity());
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
}
