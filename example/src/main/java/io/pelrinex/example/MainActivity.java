/*
 * Builds a screen with two buttons, a ListView and a support RecyclerView over the same ITEMS
 * array. Every click, list item click and options-menu selection goes to ViewClickProvider. Both
 * adapters implement SugoAdapterViewItemTrackProperties and return the row's name through
 * itemProperties, so a click event can carry item_name for that position. The public view fields
 * let a test find and click the widgets after setup.
 */
package io.pelrinex.example;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.pelrinex.android.autotrack.hook.provider.ViewClickProvider;
import io.pelrinex.android.callmethod.interfaceclass.SugoAdapterViewItemTrackProperties;

import java.util.Collections;
import java.util.Map;

/**
 * The example's main screen, built in code: two buttons, a ListView and a support RecyclerView.
 * Its listeners call the SDK's click hooks the way an app's build injects them.
 */
public class MainActivity extends Activity {

    public static final int MENU_FAVORITE = 1;
    private static final String[] ITEMS = {"Apple", "Banana", "Cherry", "Durian", "Elderberry"};

    public Button buyButton;
    public Button shareButton;
    public ListView listView;
    public RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // One listener is shared by both buttons and every recycler row, so each of those clicks
        // reaches viewOnClick with the clicked view itself.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewClickProvider.viewOnClick(v);
            }
        };
        buyButton = new Button(this);
        buyButton.setText("Buy");
        buyButton.setOnClickListener(click);
        root.addView(buyButton);
        shareButton = new Button(this);
        shareButton.setText("Share");
        shareButton.setOnClickListener(click);
        root.addView(shareButton);

        listView = new ListView(this);
        listView.setAdapter(new ItemListAdapter(this));
        // Passes the clicked row view, not the ListView, to viewOnClick.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewClickProvider.viewOnClick(view);
            }
        });
        // Each list gets a fixed height of 300 pixels; a list with no laid-out rows has no child
        // view to click.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));

        recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ItemRecyclerAdapter(click));
        root.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));

        setContentView(root);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_FAVORITE, Menu.NONE, "Favorite");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The hook runs before the default handling; MENU_FAVORITE is the only item this menu
        // adds.
        ViewClickProvider.menuItemOnClick(this, item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Valid positions are 0 to ITEMS.length - 1, and any other position throws
     * ArrayIndexOutOfBoundsException. Example: position 2 gives {item_name=Cherry}. The returned
     * map is immutable.
     */
    private static Map<String, Object> itemProperties(int position) {
        return Collections.<String, Object>singletonMap("item_name", ITEMS[position]);
    }

    /**
     * Uses the platform simple_list_item_1 layout, one TextView per item.
     */
    private static class ItemListAdapter extends ArrayAdapter<String> implements SugoAdapterViewItemTrackProperties {

        ItemListAdapter(Activity activity) {
            super(activity, android.R.layout.simple_list_item_1, ITEMS);
        }

        @Override
        public Map<String, Object> getItemTrackProperties(int position) {
            return itemProperties(position);
        }
    }

    private static class ItemRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements SugoAdapterViewItemTrackProperties {

        private final View.OnClickListener mClick;

        ItemRecyclerAdapter(View.OnClickListener click) {
            mClick = click;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView textView = new TextView(parent.getContext());
            // All five 50-pixel rows fit in the 300-pixel list.
            textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            // The listener is set once per view holder, not in onBindViewHolder, because a
            // recycled holder keeps it.
            textView.setOnClickListener(mClick);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is needed.
            return new RecyclerView.ViewHolder(textView) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(ITEMS[position]);
        }

        @Override
        public int getItemCount() {
            return ITEMS.length;
        }

        @Override
        public Map<String, Object> getItemTrackProperties(int position) {
            return itemProperties(position);
        }
    }
}
