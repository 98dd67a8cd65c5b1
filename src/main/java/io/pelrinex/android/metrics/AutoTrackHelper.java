/*
 * Installs accessibility delegates on RecyclerView rows and their buttons so that accessibility
 * events from them become tracked events through SugoAPI. When its RecyclerView sends an
 * accessibility event, the row delegate asks the ViewCrawler's binding state which widgets are
 * already bound for the activity and parent view. It then sets a fresh button delegate on each
 * visible row and on each unbound Button inside it. It also adds one child-attach listener that
 * repeats this pass, reusing the bound-widget list from the latest event.
 */
package io.pelrinex.android.metrics;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerViewAccessibilityDelegate;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.pelrinex.android.viewcrawler.BindingState;
import io.pelrinex.android.viewcrawler.ViewCrawler;

import java.util.HashMap;
import java.util.List;

public class AutoTrackHelper {
    public static String TAG = "tag";

    public static class AutoTrackAccessibilityDelegate extends View.AccessibilityDelegate {
        AutoTrackAccessibilityDelegate() {

        }

        /**
         * Any event type from any host records the same fixed event name with an empty property
         * map; neither host nor eventType is passed along.
         */
        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            HashMap hashMap = new HashMap();
            SugoAPI.getInstance(host.getContext()).trackMap("自动上报事件", hashMap);
        }

    }

    public static class AutoTrackRecyclerViewAccessibilityDelegate extends RecyclerViewAccessibilityDelegate {
        /**
         * Set only by the four-argument constructor; sendAccessibilityEvent reads them, so the
         * one-argument constructor leaves them null.
         */
        SugoAPI mSugoAPI;
        String activityName;
        List<View> selectList;
        View parentView;
        /**
         * Stays true after the first event so repeated events do not stack more attach listeners.
         */
        boolean attachListenerAdded;

        public AutoTrackRecyclerViewAccessibilityDelegate(RecyclerView recyclerView) {
            super(recyclerView);
        }

        public AutoTrackRecyclerViewAccessibilityDelegate(RecyclerView recyclerView,SugoAPI sugoAPI,String activityName,View parentView) {
            super(recyclerView);
            this.mSugoAPI =  sugoAPI;
            this.activityName = activityName;
            this.parentView=parentView;
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            Log.d(TAG, "performAccessibilityAction:");
            return super.performAccessibilityAction(host, action, args);
        }


        // Attaches the auto-track delegate to buttons that are not already bound
        private void traverseView(View item) {
            // Buttons at any depth below item are visited; a nested ViewGroup is recursed into
            // rather than checked as a Button.
            if (item instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) item;
                int count = viewGroup.getChildCount();
                for (int k = 0; k < count; k++) {
                    View child = viewGroup.getChildAt(k);
                    if (child instanceof Button) {
                        // selectList comes from the latest sendAccessibilityEvent; a Button
                        // already in it keeps whatever delegate it has.
                        if (selectList.contains(child)) {
                            Log.d(TAG, "traverseView: 已经埋点");
                        } else {
                            AutoTrackAccessibilityDelegate buttonDelegate = new AutoTrackAccessibilityDelegate();
                            child.setAccessibilityDelegate(buttonDelegate);
                        }

                    } else if (child instanceof ViewGroup) {
                        traverseView(child);
                    }
                }
            }
        }

        @Override
        public void sendAccessibilityEvent(final View host, int eventType) {
            // The super call runs first so the normal event still goes out before the rows are
            // rewired.
            super.sendAccessibilityEvent(host, eventType);
            ViewCrawler viewCrawler = (ViewCrawler) mSugoAPI.getmUpdatesFromSugo();
            BindingState state = viewCrawler.getmBindingState();
            // Recomputed on every event, so both this pass and later attach callbacks see the
            // current bound set.
            selectList = state.checkWedget(activityName,parentView);

            final RecyclerView recyclerView = (RecyclerView) host;
            int length = recyclerView.getChildCount();
            int i = 0;
            for (; i < length; i++) {
                View item = recyclerView.getChildAt(i);
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(item);
                // Every row view gets a new delegate, replacing any earlier one, whether or not
                // the row itself is bound.
                AutoTrackAccessibilityDelegate delegate = new AutoTrackAccessibilityDelegate();
                viewHolder.itemView.setAccessibilityDelegate(delegate);
                traverseView(item);
            }

            // When any child attaches, every visible child gets a delegate again, not just the
            // attached one. This way rows laid out later are covered too. One listener is enough.
            if (attachListenerAdded) {
                return;
            }
            attachListenerAdded = true;
            recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    Log.d(TAG, "onChildViewAttachedToWindow: ");
                    // Rescans all visible children, not only the attached view, using the child
                    // count at the time of the callback.
                    int length = recyclerView.getChildCount();
                    int i = 0;
                    for (; i < length; i++) {
                        View item = recyclerView.getChildAt(i);
                        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(item);
                        viewHolder.getAdapterPosition();
                        AutoTrackAccessibilityDelegate delegate = new AutoTrackAccessibilityDelegate();
                        viewHolder.itemView.setAccessibilityDelegate(delegate);
                        traverseView(item);
                    }
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                    Log.d(TAG, "onChildViewDetachedFromWindow: ");

                }
            });
        }

    }
}
