/*
 * Builds a grid of channel tiles from the application's channel list, three tiles per row, with
 * each row weighted to a quarter of the content height. A tap on a tile, or on a drawer item
 * naming a channel, stores that index in PlayerService.currentChannelNum, opens PlayerActivity
 * with autostart and closes this menu. The activity records itself as the current screen, so the
 * service notification hides its play button here. Back asks for confirmation, then broadcasts the
 * service stop and ends the process.
 */
package ua.calteto.vcprmob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class TileMenuActivity extends NavigationMenuActivity {

    private static int mTilesInRow = 3;
    private static int mTilesInColumn = 4;


    /**
     * Width 0 with weight 1, in a row whose weight sum is 3, gives each tile a third of the row
     * even in a short last row; with 7 channels, the last row holds one tile a third wide.
     */
    private RelativeLayout getTile(Bitmap image, String text) {
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.custom_tile, null, false);
        ImageView imageView = (ImageView) layout.findViewById(R.id.tile_icon);
        imageView.setImageBitmap(image);
        TextView textView = (TextView)layout.findViewById(R.id.tile_text);
        textView.setText(text);
        TableRow.LayoutParams llp = new TableRow.LayoutParams();
        llp.width = 0;
        llp.weight = 1;
        layout.setLayoutParams(llp);
        return layout;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tile_menu);

        ArrayList<ChannelData> channels = ((Variable) this.getApplicationContext()).getChannels();

        ((Variable) getApplicationContext()).setCurrentActivity(this.getClass());
        LinearLayout table = (LinearLayout) findViewById(R.id.content_frame);
        // Each row has weight 1 and height 0, so with a weight sum of 4 each row takes a quarter
        // of the height.
        table.setWeightSum(mTilesInColumn);

        TableRow.LayoutParams tableRowParams=
                new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT, 1);
        tableRowParams.height = 0;

        TableRow tableRow = new TableRow(this);
        tableRow.setLayoutParams(tableRowParams);
        tableRow.setWeightSum(mTilesInRow);

        for (int i = 0; i < channels.size(); i++) {
            RelativeLayout channelBtn = getTile(channels.get(i).getLogo(), channels.get(i).getName());

            // A final copy of the index, so the click listener captures this tile's own value.
            final int j = i;
            channelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerService.currentChannelNum = j;
                    openPlayerActivity();
                }
            });

            tableRow.addView(channelBtn);
            // A row is added after every third tile and after the last channel; with 7 channels it
            // is added after indices 2, 5 and 6, and with no channels no row is added. The same
            // params object is reused for every row.
            if (((i + 1) % mTilesInRow == 0) || (i == channels.size()-1)) {
                table.addView(tableRow);
                tableRow = new TableRow(this);
                tableRow.setLayoutParams(tableRowParams);
                tableRow.setWeightSum(mTilesInRow);

            }
        }
    }

    @Override
    public void onBackPressed()
    {
        final Activity activity = this;

        AlertDialog.Builder ad;
        ad = new AlertDialog.Builder(this);
        ad.setTitle(R.string.exit);
        ad.setMessage(R.string.exit2);

        ad.setNegativeButton(R.string.noo, null);

        ad.setPositiveButton(R.string.yess, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                // The service is stopped by broadcast, then the activity finishes and System.exit
                // ends the process.
                PlayerService.stopService(activity);
                activity.finish();
                System.exit(0);
            }
        });
        ad.create().show();

    }

    private void openPlayerActivity(){

        Intent intent = new Intent(this.getApplicationContext(), PlayerActivity.class);
        intent.putExtra("autostart", true);
        this.startActivity(intent);
        // Finishing the menu keeps it off the back stack behind the player.
        this.finish();
    }

    @Override
    protected void selectDrawerItem(DrawerItem item) {
        // The "all channels" item only closes the drawer. Other items are matched by name; if no
        // name matches, currentChannelNum keeps its old value and the player still opens.
        if (!getString(R.string.all_channels).equals(item.getItemName())) {
            for (int i = 0; i < mChannelManager.getChannels().size(); i++) {
                if (mChannelManager.getChannels().get(i).getName().equals(item.getItemName())){
                    PlayerService.currentChannelNum = i;
                    Log.d("NavigationDrawer", String.format("%d channel item has been selected", i));
                    break;
                }
            }
            openPlayerActivity();
        }
        mDrawer.closeDrawers();
    }
}
