/*
 * Robolectric tests of PlayerActivity opened from the main list and served by the stub panel. Each
 * test logs in and reaches MainActivity through the launcher. play() then clicks a tab and a row,
 * and builds the player activity in two stages so that a listener is attached before postCreate
 * and resume. That listener records every media URI that reaches STATE_READY, and play() also
 * records the starting position. The tests check the stream chosen for a live channel, guide text,
 * channel zapping, persistence of format and audio delay, and the resume position saved through
 * Session. tearDown destroys the activity each test created.
 */
package net.lannotia.tv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private MainActivity main;
    private ActivityController<PlayerActivity> screen;
    /**
     * Keeps the URIs in the order they became ready, so a later fallback would appear as a further
     * entry.
     */
    private final List<String> ready = new ArrayList<>();
    /**
     * Position read after create and start but before resume; a saved resume point must already be
     * applied by then.
     */
    private long from;

    @Before
    public void setUp() throws Exception {
        Panel.start();
        Panel.login();
        main = Panel.next(Panel.launch());
    }

    /** Abre el elemento de la lista y anota dónde empieza y cada enlace que llega a STATE_READY. */
    private PlayerActivity play(int tab, int position) throws Exception {
        main.findViewById(tab).performClick();
        MainTest.row(main, R.id.lista, position).performClick();
        // Only create() and start() run here. The listener is registered in between, and
        // postCreate, resume and visible follow below.
        screen = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(main).getNextStartedActivity()).create().start();
        Player player = player(screen.get());
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // Logs the current item's URI, so the entry shows which address actually
                    // played.
                    ready.add(player.getCurrentMediaItem().localConfiguration.uri.toString());
                }
            }
        });
        from = player.getCurrentPosition();
        screen.postCreate(null).resume().visible();
        return screen.get();
    }

    private static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.video)).getPlayer();
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        // screen is set only by play(), which every test calls, so it is non-null here.
        screen.pause().stop().destroy();
    }

    @Test
    public void liveFallsBackToTsWithGuideAndZaps() throws Exception {
        PlayerActivity live = play(R.id.tab_vivo, 0);
        Panel.until(() -> !ready.isEmpty());
        // With the m3u8 flag that login() sets, the first address to become ready must still be
        // the .ts one for channel 101.
        assertEquals(Panel.URL + "/live/demo/demo123/101.ts", ready.get(0));
        assertEquals("1   Noticias 24", text(live, R.id.canal));
        Panel.until(() -> text(live, R.id.programa).contains("Noticiero de la mañana"));
        // Requires at least two lines of guide text, not only the matched programme title.
        assertTrue(text(live, R.id.programa).contains("\n"));
        assertEquals("101", Session.last(live).id);
        // DPAD_DOWN moves to the second channel, and the siguiente button then lands on the first
        // again. Both changes are asserted at once, without pumping the looper.
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("2   Canal Económico", text(live, R.id.canal));
        live.findViewById(R.id.siguiente).performClick();
        assertEquals("1   Noticias 24", text(live, R.id.canal));
    }

    @Test
    public void formatAndAudioSyncAreKept() throws Exception {
        PlayerActivity live = play(R.id.tab_vivo, 0);
        String[] formats = {"Completo", "Llenar", "Estirar", "Automático"};
        // Each click moves to the next format. The label shows format i while the stored index is
        // (i + 1) % 4: the first click stores 1 and shows Completo, and the fourth stores 0 and
        // shows Automático.
        for (int i = 0; i < 4; i++) {
            live.findViewById(R.id.formato).performClick();
            assertEquals("⛶  " + formats[i], text(live, R.id.formato));
            assertEquals((i + 1) % 4, Session.format(live));
        }
        // MENU on key up opens a dialog. Item 1 opens a second dialog, which is shown only after
        // idling, and its item 13 sets the 300 ms delay. The delay is stored per content under
        // "live101".
        live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(13);
        assertEquals("Audio: sonido 0.3 s después", ShadowToast.getTextOfLatestToast());
        assertEquals(300, Session.audioDelay(live, "live101"));
    }

    @Test
    public void movieResumesAndSavesItsPosition() throws Exception {
        // Seeds a 20 s resume point under the key that this movie's position is saved to.
        Session.savePosition(main, "movie201", 20_000);
        PlayerActivity movie = play(R.id.tab_cine, 0);
        assertEquals("Persecución Final", text(movie, R.id.canal));
        Panel.until(() -> !ready.isEmpty());
        assertEquals(Panel.URL + "/movie/demo/demo123/201.mp4", ready.get(0));
        assertEquals(20_000, from);
        // Pausing before the seek keeps the position at 25000 until pause() and stop() save it.
        player(movie).setPlayWhenReady(false);
        player(movie).seekTo(25_000);
        screen.pause().stop();
        assertEquals(25_000, Session.position(main, "movie201"));
    }
}
