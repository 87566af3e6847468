/*
 * Checks moving between screens: the tile grid of TileMenuActivity, the side drawer that both the
 * tile menu and the player share, and the back key from the player and from the tile menu. The
 * last test ends in a confirmed exit whose System.exit is caught by a temporary SecurityManager.
 * Drawer rows are one higher than the zero-based PlayerService.currentChannelNum because of the
 * all-channels row.
 */
package ua.calteto.vcprmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class NavigationTest extends RadioTestCase {

    @Test
    public void tileMenuShowsATilePerChannelThreeToARowAndATapPlaysIt() throws Exception {
        loadChannels();
        TileMenuActivity menu = Robolectric.buildActivity(TileMenuActivity.class).setup().get();
        LinearLayout table = menu.findViewById(R.id.content_frame);
        // Three channels at three tiles per row give exactly one row.
        assertEquals(1, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(0);
        assertEquals(3, row.getChildCount());
        // Child 1 of the row is the second channel, Jazz Corner.
        View jazz = row.getChildAt(1);
        assertEquals("Jazz Corner", ((TextView) jazz.findViewById(R.id.tile_text)).getText());
        assertNotNull(((ImageView) jazz.findViewById(R.id.tile_icon)).getDrawable());

        jazz.performClick();
        // A tap finishes the menu and queues the player start; building that player then plays the
        // tile's stream.
        assertTrue(menu.isFinishing());
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor(() -> broadcast(PlayerService.PLAY_ACTION) != null);
        assertEquals(url("/stream/jazz"), played().url);
    }

    @Test
    public void drawerListsTheChannelsOpensOrSwitchesThePlayerAndGoesBackToAllChannels() throws Exception {
        loadChannels();
        TileMenuActivity menu = Robolectric.buildActivity(TileMenuActivity.class).setup().get();
        ListView drawer = menu.findViewById(R.id.left_drawer);
        // Row 0 is the all-channels label; channel names follow in list order.
        assertEquals(Arrays.asList("All channels", "Rock Wave", "Jazz Corner", "City News"), items(drawer));
        // The home item only starts the drawer's open animation, so isDrawerOpen turns true only
        // after the slide has run.
        shadowOf(menu).clickMenuItem(android.R.id.home);
        DrawerLayout layout = menu.findViewById(R.id.drawer_layout);
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            menu.getWindow().getDecorView().draw(screen); // drawing runs the drawer's slide
            return layout.isDrawerOpen(GravityCompat.START);
        });
        // Row 3 is City News, so the selected channel index is 3 - 1 = 2.
        shadowOf(drawer).performItemClick(3);
        assertEquals(2, PlayerService.currentChannelNum);

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Inside the player the same drawer switches channel in place: row 2 gives index 1, Jazz
        // Corner, whose stream plays and whose logo is the very bitmap object held in the channel
        // list.
        shadowOf((ListView) player.findViewById(R.id.left_drawer)).performItemClick(2);
        assertEquals(1, PlayerService.currentChannelNum);
        assertEquals(url("/stream/jazz"), played().url);
        ImageView logo = player.findViewById(R.id.imageView1);
        assertSame(app.getChannels().get(1).getLogo(), ((BitmapDrawable) logo.getDrawable()).getBitmap());

        // Row 0 finishes the player and goes back to the tile menu.
        shadowOf((ListView) player.findViewById(R.id.left_drawer)).performItemClick(0);
        assertTrue(player.isFinishing());
        assertEquals(TileMenuActivity.class, nextActivity());
    }

    @Test
    public void backLeavesThePlayerForTheTileMenuWhereItAsksToExit() throws Exception {
        PlayerService service = loadChannelsAndService();
        PlayerActivity player = openPlayer(0);
        // Back from the player sends a STOP broadcast, finishes the player and starts the tile
        // menu.
        player.onBackPressed();
        assertNotNull(broadcast(PlayerService.STOP_ACTION));
        assertTrue(player.isFinishing());
        assertEquals(TileMenuActivity.class, nextActivity());

        TileMenuActivity menu = Robolectric.buildActivity(TileMenuActivity.class).setup().get();
        menu.onBackPressed();
        // The negative button declines the exit, so the menu stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isFinishing());

        menu.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final List<Integer> exits = new ArrayList<>();
        // checkPermission is left empty so that every other check passes, including setting the
        // manager back to null in the finally block; checkExit records the status and throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit");
            }
        });
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException exitStopped) {
            // System.exit, stopped here so that the test JVM goes on
        } finally {
            System.setSecurityManager(null);
        }
        // Exactly one exit was attempted, with status 0.
        assertEquals(Arrays.asList(0), exits);
        assertTrue(menu.isFinishing());
        // Runs what is still queued after the exit was stopped; once that has run, the service
        // must have stopped itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        // Reads the labels through the adapter, so rows not currently on screen are included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }
}
