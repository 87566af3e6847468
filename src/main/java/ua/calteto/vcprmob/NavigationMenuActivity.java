/*
 * Gives subclasses a side drawer that setContentView fills again on every call, so onCreate must
 * run first, because it stores the application object the channel names come from. Subclasses get
 * the tapped row only as a DrawerItem holding its text, never as a position.
 */
package ua.calteto.vcprmob;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Base of the screens with the navigation drawer. The drawer of the layout's drawer_layout lists
 * "all channels" and each loaded channel; a tapped item goes to selectDrawerItem, and the action
 * bar's home button opens the drawer.
 */
public abstract class NavigationMenuActivity extends Activity {

    protected DrawerLayout mDrawer;
    /**
     * Set in onCreate and read by setContentView, so a subclass that calls setContentView before
     * super.onCreate would find it unset.
     */
    protected Variable mChannelManager;

    /**
     * Carries only the row's label, so subclasses can tell rows apart by name and not by index.
     */
    public static class DrawerItem {
        private String mItemName;

        public DrawerItem(String itemName) {
            mItemName = itemName;
        }

        public String getItemName() {
            return mItemName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChannelManager = (Variable) getApplicationContext();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Kept for onOptionsItemSelected, which opens it when the home button is pressed.
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Row 0 is the all-channels label, so drawer row n stands for channel n - 1; with three
        // loaded channels the list has four rows.
        final ArrayList<String> names = new ArrayList<String>();
        names.add(getString(R.string.all_channels));
        for (ChannelData channel : mChannelManager.getChannels()) {
            names.add(channel.getName());
        }
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        // The listener captures this call's names list, so channels loaded later show up only
        // after setContentView runs again.
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectDrawerItem(new DrawerItem(names.get(position)));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here; every other item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            mDrawer.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void selectDrawerItem(DrawerItem item);
}
