/*
 * Robolectric tests of SeriesActivity served by the stub panel: the season list beside the episode
 * list, playing an episode, keeping adult episodes out of the last-watched slot, and the messages
 * for an empty series and a failed load. open() builds the activity with the same extras
 * MainActivity sends. play() clicks an episode and waits until the player title matches. shown()
 * waits for the loading indicator to disappear and returns the empty-state text, or "" when that
 * view is hidden.
 */
package net.lannotia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

    @Before
    public void setUp() throws Exception {
        Panel.start();
        Panel.login();
    }

    /** Abre la serie como la abre MainActivity. */
    private static SeriesActivity open(String id, boolean adult) {
        // Extras use the keys id, nombre and adulto; the name is fixed because no test checks it.
        return Robolectric.buildActivity(SeriesActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), SeriesActivity.class).putExtra("id", id)
                .putExtra("nombre", "Serie").putExtra("adulto", adult)).setup().get();
    }

    /** Elige el episodio y espera a que el reproductor muestre el nombre dado. */
    private static PlayerActivity play(SeriesActivity series, int episode, String name)
            throws Exception {
        MainTest.row(series, R.id.lista, episode).performClick();
        PlayerActivity player = Panel.next(series);
        TextView title = player.findViewById(R.id.canal);
        // Waits through Panel.until, so a title that never matches fails after 30 s instead of
        // hanging.
        Panel.until(() -> title.getText().toString().equals(name));
        return player;
    }

    private static String shown(Activity series) throws Exception {
        TextView empty = series.findViewById(R.id.vacio);
        Panel.until(() -> series.findViewById(R.id.cargando).getVisibility() == View.GONE);
        // "" means loading finished with the empty view hidden, and callers treat that as content
        // loaded.
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : "";
    }

    @Test
    public void seasonsBesideEpisodesAndPlay() throws Exception {
        MainActivity main = Panel.next(Panel.launch());
        main.findViewById(R.id.tab_series).performClick();
        MainTest.row(main, R.id.lista, 0).performClick();
        SeriesActivity series = Panel.next(main);
        assertEquals("", shown(series));
        assertEquals("La Casa del Río",
                ((TextView) series.findViewById(R.id.titulo)).getText().toString());
        RecyclerView seasons = series.findViewById(R.id.categorias);
        assertEquals(Arrays.asList("Temporada 1", "Temporada 2"),
                ((Adapters.Categories) seasons.getAdapter()).names);
        RecyclerView episodes = series.findViewById(R.id.lista);
        assertEquals(Arrays.asList("El comienzo", "La tormenta"),
                MainTest.names(((Adapters.Items) episodes.getAdapter()).list));
        // The episode adapter is read again after the click and now holds only the second season's
        // single episode.
        MainTest.row(series, R.id.categorias, 1).performClick();
        assertEquals(Arrays.asList("El regreso"),
                MainTest.names(((Adapters.Items) episodes.getAdapter()).list));
        // Season 1 is selected again before playing, so the player gets that season's two
        // episodes.
        MainTest.row(series, R.id.categorias, 0).performClick();
        // Al terminar el episodio sigue el próximo de la temporada.
        PlayerActivity player = play(series, 0, "La tormenta");
        assertEquals(2, PlayerActivity.playlist.size());
        assertEquals("301102", Session.last(player).id);
    }

    @Test
    public void adultEpisodesAreNotKeptAsLast() throws Exception {
        // The load is awaited only so that the episode list exists before play() clicks it; its
        // text is ignored.
        SeriesActivity series = open("302", true);
        shown(series);
        assertNull(Session.last(play(series, 0, "El viaje")));
    }

    @Test
    public void emptySeriesAndFailedLoad() throws Exception {
        assertEquals("Esta serie todavía no tiene episodios.", shown(open("303", false)));
        // Stopping the server makes the next load fail. The next test's start() sees the process
        // dead and launches a new one.
        Panel.stop();
        assertEquals("No se pudo cargar la serie.\nRevisa tu conexión y vuelve a abrirla.",
                shown(open("301", false)));
    }
}
