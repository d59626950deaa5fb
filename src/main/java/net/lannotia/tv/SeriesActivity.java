/*
 * Shows one series with its seasons as categories and the chosen season's episodes as a list.
 * onCreate needs a session client and a series id from the intent; it builds both lists, arranges
 * the panes, then loads episodes in the background through Session.run. On success the seasons
 * field is filled in the same order as the season titles, so showSeason(position) can index it
 * directly. Picking an episode copies the current episode list into PlayerActivity's static
 * playlist and index before starting that activity.
 */
package net.lannotia.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Temporadas y episodios de una serie. */
public final class SeriesActivity extends Base {

    /**
     * Index i holds the episodes of the i-th title passed to seasonAdapter.
     */
    private final List<List<Xtream.Item>> seasons = new ArrayList<>();
    private Adapters.Categories seasonAdapter;
    private Adapters.Items episodeAdapter;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Xtream api = Session.api(this);
        String seriesId = getIntent().getStringExtra("id");
        // Without a client or an id the screen closes before any view or adapter exists.
        if (api == null || seriesId == null) { finish(); return; }
        setContentView(R.layout.activity_series);
        Screen.fit(findViewById(R.id.raiz), true);
        ((TextView) findViewById(R.id.titulo))
                .setText(getIntent().getStringExtra("nombre"));

        final View loading = findViewById(R.id.cargando);
        final TextView empty = findViewById(R.id.vacio);
        seasonAdapter = new Adapters.Categories(this::showSeason);
        seasonAdapter.fallback = "📁";
        RecyclerView categories = findViewById(R.id.categorias);
        categories.setLayoutManager(new LinearLayoutManager(this));
        categories.setAdapter(seasonAdapter);
        episodeAdapter = new Adapters.Items((i, item) -> {
            // A copy is stored, so choosing another season later does not change a playlist
            // already handed to the player.
            PlayerActivity.playlist = new ArrayList<>(episodeAdapter.list);
            PlayerActivity.index = i;
            startActivity(new Intent(this, PlayerActivity.class));
        }, null);
        RecyclerView episodes = findViewById(R.id.lista);
        episodes.setLayoutManager(new LinearLayoutManager(this));
        episodes.setAdapter(episodeAdapter);
        arrange();

        // Both callbacks run on the main thread, so they can touch views directly. Seasons appear
        // in the map's iteration order.
        Session.run(() -> api.episodes(seriesId), grouped -> {
            loading.setVisibility(View.GONE);
            List<String> titles = new ArrayList<>();
            boolean adult = getIntent().getBooleanExtra("adulto", false);
            for (Map.Entry<String, List<Xtream.Item>> season : grouped.entrySet()) {
                // The intent's adult flag, defaulting to false, is stamped on every episode before
                // it reaches the list.
                for (Xtream.Item episode : season.getValue()) episode.adult = adult;
                titles.add("Temporada " + season.getKey());
                seasons.add(season.getValue());
            }
            if (seasons.isEmpty()) {
                empty.setText("Esta serie todavía no tiene episodios.");
                empty.setVisibility(View.VISIBLE);
            } else {
                // Selects the first season and shows its episodes right away; an empty result
                // shows the empty message instead.
                seasonAdapter.set(titles, 0);
                showSeason(0);
            }
        }, error -> {
            loading.setVisibility(View.GONE);
            empty.setText("No se pudo cargar la serie.\nRevisa tu conexión y vuelve a abrirla.");
            empty.setVisibility(View.VISIBLE);
        });
    }

    @Override
    void arrange() {
        // Returns early until onCreate has created the adapter, which also covers the early
        // finish() path.
        if (seasonAdapter == null) return;
        Screen.panes(findViewById(R.id.cuerpo),
                findViewById(R.id.categorias), findViewById(R.id.contenido), seasonAdapter);
    }

    private void showSeason(int position) {
        episodeAdapter.set(seasons.get(position), Adapters.LIST);
    }
}
