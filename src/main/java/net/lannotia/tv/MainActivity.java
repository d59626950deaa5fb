/*
 * Drives the main screen after login: it builds one of two layouts depending on screen width,
 * loads each tab's catalog types from the Xtream client once, and groups the items into named
 * lists for the category column and the item list. A tab change records the tab, clears the
 * groups, shows the loading view and starts a Session.run task. Only the result for the still-open
 * tab is passed to fill(), which builds the groups and hands off to filter(). Item clicks go to
 * the series screen or the player, long clicks toggle favorites, and the adult tab and settings go
 * through PIN dialogs.
 */
package net.lannotia.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Pantalla principal: pestañas del catálogo, inicio, búsqueda, favoritos y ajustes. */
public final class MainActivity extends Base {

    /**
     * Tab indexes; each one indexes both TABS and TYPES, so the three arrays must stay in the same
     * order.
     */
    private static final int INICIO = 0, VIVO = 1, CINE = 2, SERIES = 3, ADULTOS = 4,
            FAVORITOS = 5;
    /**
     * View ids of the tab buttons, in the order of the index constants above.
     */
    private static final int[] TABS = {R.id.tab_inicio, R.id.tab_vivo, R.id.tab_cine,
            R.id.tab_series, R.id.tab_adultos, R.id.tab_favoritos};
    /** Tipos del panel que lista cada pestaña. */
    private static final String[][] TYPES = {{"movie", "series"}, {"live"}, {"movie"},
            {"series"}, {"live", "movie"}, {"live", "movie", "series"}};

    /** Categorías y elementos del panel por tipo; se cargan una vez. */
    private final Map<String, Map<String, String>> categories = new ConcurrentHashMap<>();
    /**
     * Holds the items per type; a type that is already a key here is never fetched again, so
     * reopening a tab shows the cached data.
     */
    private final Map<String, List<Xtream.Item>> items = new ConcurrentHashMap<>();
    /** Grupos de la pestaña abierta y sus nombres. */
    private final List<String> names = new ArrayList<>();
    /**
     * Runs parallel to names: the group at position i is listed under names[i], and the category
     * adapter's positions index into this list.
     */
    private final List<List<Xtream.Item>> groups = new ArrayList<>();

    /**
     * Posts to the main looper, so tick() always updates the clock views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks(tick) can cancel the pending clock update.
     */
    private final Runnable tick = this::tick;

    /**
     * Stays null when Session has no saved account; onStart checks it because onCreate returns
     * early in that case.
     */
    private Xtream api;
    /**
     * Set to -1 until the first show(); arrange() uses that to know whether there is a tab to
     * redraw after a rebuild.
     */
    private int tab = -1;
    /**
     * A Boolean rather than a boolean, so null can mean that no layout has been built yet and the
     * first arrange() always builds.
     */
    private Boolean wide;
    private Adapters.Categories categoryAdapter;
    private Adapters.Items itemAdapter, newest, trending;
    private RecyclerView list;
    private View home, body, loading;
    private TextView empty, date, time;
    private EditText search;

    @Override
    protected void onCreate(Bundle state) {
        // Without a saved account, the login screen opens and this activity closes before any view
        // or adapter is created.
        super.onCreate(state);
        api = Session.api(this);
        if (api == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Each items adapter opens items from its own list, so the player gets the list the click
        // came from as its playlist.
        categoryAdapter = new Adapters.Categories(this::showGroup);
        itemAdapter = new Adapters.Items((i, item) -> open(itemAdapter.list, item), this::toggle);
        newest = new Adapters.Items((i, item) -> open(newest.list, item), this::toggle);
        trending = new Adapters.Items((i, item) -> open(trending.list, item), this::toggle);
        // Must come after the adapters are created, because arrange() returns at once while
        // itemAdapter is null; it builds the layout that select() then fills.
        arrange();
        select(INICIO);
        Updater.check(this, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the clock that onStop cancelled; tick() first removes any pending post, so the
        // clock never runs twice.
        if (api != null) tick();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(tick);
    }

    /** Al cruzar el ancho del panel lateral se cambia de diseño; luego se reparten los paneles. */
    @Override
    void arrange() {
        // Does nothing if called before onCreate has created the adapters.
        if (itemAdapter == null) return;
        // Rebuilds only when the wide/narrow result changes or nothing has been built yet; other
        // size changes only redistribute the panes below.
        if (wide == null || wide != Screen.wide(this)) {
            wide = Screen.wide(this);
            build();
            // setContentView created new, empty views, so the open tab is shown again, which
            // reloads it from the cached maps.
            if (tab >= 0) show(tab);
        }
        // A one-column layout is kept when the adapter currently shows channels as a list;
        // otherwise the poster column count is worked out again for the new width.
        Screen.panes((LinearLayout) body, findViewById(R.id.categorias),
                findViewById(R.id.contenido), categoryAdapter);
        ((GridLayoutManager) list.getLayoutManager()).setSpanCount(
                itemAdapter.getItemViewType(0) == Adapters.LIST ? 1 : columns());
    }

    private void build() {
        // Every view field below is looked up again after this call, because views from the
        // previous layout are gone.
        setContentView(wide ? R.layout.main_ancho : R.layout.main_angosto);
        Screen.fit(findViewById(R.id.raiz), true);
        home = findViewById(R.id.inicio);
        body = findViewById(R.id.cuerpo);
        loading = findViewById(R.id.cargando);
        empty = findViewById(R.id.vacio);
        date = findViewById(R.id.fecha);
        time = findViewById(R.id.hora);
        search = findViewById(R.id.buscar);
        ((TextView) findViewById(R.id.cuenta)).setText("👤 " + api.user);

        RecyclerView side = findViewById(R.id.categorias);
        side.setLayoutManager(new LinearLayoutManager(this));
        side.setAdapter(categoryAdapter);
        list = findViewById(R.id.lista);
        list.setLayoutManager(new GridLayoutManager(this, 1));
        // Starts with one span; showItems() and arrange() set the real count once they know
        // whether channels or posters are shown.
        list.setAdapter(itemAdapter);
        row(R.id.fila_estrenos, newest);
        row(R.id.fila_tendencias, trending);

        for (int i = 0; i < TABS.length; i++) {
            final int which = i;
            findViewById(TABS[i]).setOnClickListener(v -> select(which));
        }
        // The "more" links jump to the full tabs: newest movies to the movie tab, trending series
        // to the series tab.
        findViewById(R.id.mas_estrenos).setOnClickListener(v -> select(CINE));
        findViewById(R.id.mas_tendencias).setOnClickListener(v -> select(SERIES));
        footer(R.id.pie_reproducir, "▶", "Continuar", v -> continueLast());
        footer(R.id.pie_favoritos, "⭐", "Favoritos", v -> select(FAVORITOS));
        footer(R.id.pie_actualizar, "⟳", "Actualizar", v -> Updater.check(this, true));
        footer(R.id.pie_configuracion, "⚙", "Ajustes", v -> settings());
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Every edit reruns the search, including the reset to an empty string that show()
                // does on each tab change.
                filter();
            }
        });
        // The new layout has new date and time views, so the clock is drawn right away instead of
        // waiting for the next tick.
        tick();
    }

    private void row(int id, Adapters.Items adapter) {
        RecyclerView row = findViewById(id);
        row.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        row.setAdapter(adapter);
    }

    private void footer(int id, String symbol, String text, View.OnClickListener click) {
        TextView button = findViewById(id);
        button.setText(Screen.icon(symbol, text));
        button.setOnClickListener(click);
    }

    private void tick() {
        // Removes the pending post first, so calls from onStart and build() do not create a second
        // 30-second cycle.
        handler.removeCallbacks(tick);
        Date now = new Date();
        // The date uses Spanish names; the time is a fixed 24-hour format that does not depend on
        // the device locale.
        date.setText(new SimpleDateFormat("EEE d 'de' MMM", new Locale("es")).format(now));
        time.setText(new SimpleDateFormat("HH:mm", Locale.US).format(now));
        handler.postDelayed(tick, 30_000);
    }

    /** Abre una pestaña; la de adultos pide antes el PIN. */
    private void select(int which) {
        // The adult tab opens only from the callback of a correct or newly created PIN; a wrong or
        // cancelled PIN leaves the current tab as it is.
        if (which == ADULTOS) pin(() -> show(ADULTOS));
        else show(which);
    }

    /** Carga en segundo plano los tipos de la pestaña que falten y la muestra. */
    private void show(int which) {
        // Set before the load starts, so a result for a tab the user has already left is ignored
        // in the callbacks below.
        tab = which;
        for (int i = 0; i < TABS.length; i++) findViewById(TABS[i]).setSelected(i == which);
        // The groups are cleared before the search box is reset, so the filter() call caused by
        // setText returns at once on the empty groups.
        names.clear();
        groups.clear();
        search.setText("");
        categoryAdapter.set(names, -1);
        itemAdapter.set(Collections.emptyList(), Adapters.LIST);
        home.setVisibility(which == INICIO ? View.VISIBLE : View.GONE);
        body.setVisibility(which == INICIO ? View.GONE : View.VISIBLE);
        empty.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        // The task fetches only missing types and returns the tab index it loaded, which the
        // success callback compares with the current tab.
        Session.run(() -> {
            for (String type : TYPES[which]) {
                // The categories are stored before the items, and the items key is the one
                // checked, so a type with items always has its categories.
                if (items.containsKey(type)) continue;
                categories.put(type, api.categories(type));
                items.put(type, api.items(type));
            }
            return which;
        }, loaded -> {
            // Also skipped while the activity is finishing, so no views are touched after it
            // closes.
            if (tab == loaded && !isFinishing()) fill();
        }, error -> {
            // Compares with the captured tab index, because a failure has no returned value.
            if (tab == which && !isFinishing()) failed(error);
        });
    }

    /** Arma los grupos de la pestaña: categorías, filas de inicio o favoritos por tipo. */
    private void fill() {
        // Relies on every type of the tab being in items, which the load task guarantees before
        // this runs.
        loading.setVisibility(View.GONE);
        Set<String> favorites = Session.favorites(this);
        String[] labels = {"Canales", "Películas", "Series"};
        // Each type adds zero or more groups in TYPES order, so the order of the names follows the
        // order of the types.
        for (String type : TYPES[tab]) {
            List<Xtream.Item> all = items.get(type);
            if (tab == INICIO) {
                // The home tab loads movie then series, so it always adds exactly two groups,
                // maybe empty: group 0 for movies and group 1 for series.
                group(type.equals("movie") ? "Estrenos" : "Tendencias", latest(all));
            } else if (tab == FAVORITOS) {
                List<Xtream.Item> marked = new ArrayList<>();
                for (Xtream.Item item : all) {
                    // Adult items never appear among the favorites, even if they were marked.
                    if (!item.adult && favorites.contains(Session.favoriteKey(item))) marked.add(item);
                }
                // Maps live to "Canales", movie to "Películas" and anything else to "Series";
                // types with no marks add no group.
                if (!marked.isEmpty()) group(labels[type.equals("live") ? 0
                        : type.equals("movie") ? 1 : 2], marked);
            } else {
                // Follows the panel's category order; each category keeps only items whose adult
                // flag matches the tab, so the adult tab shows only adult items and every other
                // tab only non-adult ones.
                for (Map.Entry<String, String> category : categories.get(type).entrySet()) {
                    List<Xtream.Item> group = new ArrayList<>();
                    for (Xtream.Item item : all) {
                        if (item.category.equals(category.getKey())
                                && item.adult == (tab == ADULTOS)) group.add(item);
                    }
                    // Categories that are left empty after that filter are dropped, so names has
                    // no empty entries.
                    if (!group.isEmpty()) group(category.getValue(), group);
                }
            }
        }
        // Sets the favorite marks on all three adapters before their lists are filled.
        stars(favorites);
        if (tab == INICIO) {
            // Safe on the home tab, because it always added two groups above.
            newest.set(groups.get(0), Adapters.ROW);
            trending.set(groups.get(1), Adapters.ROW);
        }
        // Only the message is shown; the category adapter keeps the -1 selection set by show().
        if (groups.isEmpty()) {
            empty.setText(tab == FAVORITOS
                    ? "Todavía no tienes favoritos.\nMantén presionado un canal, una película "
                    + "o una serie para agregarlo."
                    : "No hay contenido para mostrar.");
            empty.setVisibility(View.VISIBLE);
            return;
        }
        // Selects the first group; filter() then shows it, or the search results if the box has
        // text.
        categoryAdapter.set(names, 0);
        filter();
    }

    private void group(String name, List<Xtream.Item> group) {
        names.add(name);
        groups.add(group);
    }

    /** Lo más nuevo primero, sin lo de adultos: estrenos por alta, series por actualización. */
    private static List<Xtream.Item> latest(List<Xtream.Item> all) {
        // Works on a copy, so the cached list in items keeps its order.
        List<Xtream.Item> sorted = new ArrayList<>();
        for (Xtream.Item item : all) if (!item.adult) sorted.add(item);
        // Sorts by the added field in descending order; items whose value could not be read have 0
        // and end up last.
        Collections.sort(sorted, (a, b) -> Long.compare(b.added, a.added));
        // Keeps at most 20: with 35 items it returns the first 20, with 7 it returns all 7.
        return sorted.subList(0, Math.min(20, sorted.size()));
    }

    private void failed(Exception error) {
        // A refused account clears the session and goes back to login with the panel's message;
        // other errors stay on this screen.
        if (error instanceof Xtream.AuthException) {
            Session.logout(this);
            startActivity(new Intent(this, LoginActivity.class)
                    .putExtra("mensaje", error.getMessage()));
            finish();
            return;
        }
        loading.setVisibility(View.GONE);
        // Switches to the body view even on the home tab, because the empty text lives there.
        home.setVisibility(View.GONE);
        body.setVisibility(View.VISIBLE);
        empty.setText("No se pudo cargar el contenido.\nRevisa tu conexión e inténtalo de nuevo.");
        empty.setVisibility(View.VISIBLE);
    }

    private void showGroup(int position) {
        // The position comes from the category adapter, so it must be within groups.
        showItems(groups.get(position));
    }

    /** Canales en lista; películas y series en cuadrícula de pósters. */
    private void showItems(List<Xtream.Item> shown) {
        // Looks only at the first item to choose the layout, since a group holds one type; an
        // empty list is treated as posters.
        boolean channels = !shown.isEmpty() && "live".equals(shown.get(0).type);
        ((GridLayoutManager) list.getLayoutManager()).setSpanCount(channels ? 1 : columns());
        itemAdapter.set(shown, channels ? Adapters.LIST : Adapters.GRID);
        // A new group starts at the top instead of keeping the scroll position of the previous
        // one.
        list.scrollToPosition(0);
    }

    /** Columnas de pósters según el ancho del contenido; la altura sigue a la columna. */
    private int columns() {
        // In the wide layout only 72% of the width is counted as content, the rest being the
        // category column.
        float width = Screen.widthDp(this) * (Screen.wide(this) ? 0.72f : 1f);
        // Each poster takes posterDp plus 8 dp of spacing, with at least two columns: for 400 dp
        // of width and a 120 dp poster, 400/128 gives 3 columns.
        int columns = Math.max(2, (int) (width / (Screen.posterDp(this) + 8)));
        // Also updates the adapter's poster height to 1.45 times the column width: with 400 dp and
        // 3 columns, about 193 dp, passed through Screen.dp.
        itemAdapter.posterHeight = Screen.dp(this, width / columns * 1.45f);
        return columns;
    }

    /** Busca en todas las categorías de la pestaña, sin tildes ni mayúsculas. */
    private void filter() {
        // Both the query and each name are run through Adapters.plain, so they are compared in the
        // same form.
        String text = Adapters.plain(search.getText().toString());
        // Does nothing while the groups are empty, as when the tab is still loading or has failed.
        if (groups.isEmpty()) return;
        // With an empty query the screen goes back to normal: the home tab shows its rows again
        // and the list shows the selected group.
        if (text.isEmpty()) {
            if (tab == INICIO) {
                home.setVisibility(View.VISIBLE);
                body.setVisibility(View.GONE);
            }
            empty.setVisibility(View.GONE);
            // The max(0, …) handles the -1 selection that show() sets until fill() selects a
            // group.
            showGroup(Math.max(0, categoryAdapter.selected));
            return;
        }
        // Searches every group of the open tab, whatever category is selected, and keeps the
        // groups' order.
        List<Xtream.Item> found = new ArrayList<>();
        for (List<Xtream.Item> group : groups) {
            for (Xtream.Item item : group) {
                if (Adapters.plain(item.name).contains(text)) found.add(item);
            }
        }
        // Results always appear in the body list, even on the home tab.
        home.setVisibility(View.GONE);
        body.setVisibility(View.VISIBLE);
        showItems(found);
        empty.setText("No hay resultados.");
        // The message is set every time but is visible only when nothing matched.
        empty.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Series a su pantalla; canales y películas al reproductor, con los del mismo tipo. */
    private void open(List<Xtream.Item> shown, Xtream.Item item) {
        // Series open their own screen by ID, name and adult flag, without a playlist.
        if ("series".equals(item.type)) {
            startActivity(new Intent(this, SeriesActivity.class)
                    .putExtra("id", item.id)
                    .putExtra("nombre", item.name)
                    .putExtra("adulto", item.adult));
            return;
        }
        // The playlist keeps only items of the clicked item's type, in the order they are shown,
        // so next and previous stay within channels or within movies.
        List<Xtream.Item> playlist = new ArrayList<>();
        for (Xtream.Item other : shown) if (other.type.equals(item.type)) playlist.add(other);
        // The player gets its list through static fields that must be set before the activity
        // starts; index is the clicked item's position in that list.
        PlayerActivity.playlist = playlist;
        PlayerActivity.index = playlist.indexOf(item);
        startActivity(new Intent(this, PlayerActivity.class));
    }

    private void toggle(int position, Xtream.Item item) {
        // Returns whether the key is now marked, which chooses the message.
        boolean added = Session.toggleFavorite(this, Session.favoriteKey(item));
        say(added ? "Agregado a favoritos" : "Quitado de favoritos");
        // The favorites tab is rebuilt so a removed item disappears; its types are already in the
        // cache, so nothing is fetched again.
        if (tab == FAVORITOS) {
            show(FAVORITOS);
            return;
        }
        // Other tabs keep their lists and only refresh the favorite marks.
        stars(Session.favorites(this));
    }

    /** Las estrellas de las listas siguen a los favoritos guardados. */
    private void stars(Set<String> favorites) {
        for (Adapters.Items adapter : new Adapters.Items[]{itemAdapter, newest, trending}) {
            // All three adapters get the same set and redraw, so the marks on the home rows match
            // those in the list.
            adapter.favorites = favorites;
            adapter.notifyDataSetChanged();
        }
    }

    private void continueLast() {
        Xtream.Item last = Session.last(this);
        if (last == null) say("Todavía no has visto nada.");
        else open(Collections.singletonList(last), last);
    }

    /** Pide el PIN de adultos; sin PIN guardado, lo crea. */
    private void pin(Runnable ok) {
        // The first time, the user creates a PIN instead of typing one, and the tab opens after it
        // is saved.
        if (!Session.hasPin(this)) {
            newPin(ok);
            return;
        }
        askPin("PIN de adultos", pin -> {
            // ok runs only when Session accepts the PIN; otherwise only a message is shown.
            if (Session.checkPin(this, pin)) ok.run();
            else say("PIN incorrecto.");
        });
    }

    private void newPin(Runnable ok) {
        // The PIN must be typed twice; the second dialog opens from the first one's callback.
        askPin("Crea un PIN para el contenido de adultos", first ->
                askPin("Repite el PIN", second -> {
                    // A mismatch saves nothing and never calls ok, so the adult tab stays closed.
                    if (!first.equals(second)) {
                        say("Los PIN no coinciden.");
                        return;
                    }
                    // Saves the first entry, which at this point equals the second.
                    Session.savePin(this, first);
                    say("PIN guardado.");
                    ok.run();
                }));
    }

    /** Diálogo con un campo numérico oculto; un PIN vacío se rechaza. */
    private void askPin(String title, Session.Ok<String> ok) {
        EditText field = new EditText(this);
        // Number keypad with masked digits.
        field.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(field)
                .setPositiveButton("Aceptar", (dialog, which) -> {
                    // Spaces are trimmed off, so a PIN made only of spaces counts as empty and the
                    // callback is not called.
                    String pin = field.getText().toString().trim();
                    if (pin.isEmpty()) say("Escribe el PIN.");
                    else ok.accept(pin);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void settings() {
        // The option list depends on whether a PIN exists, so the dialog reads positions
        // differently in each case.
        boolean locked = Session.hasPin(this);
        String[] options = locked
                ? new String[]{"Cambiar el PIN de adultos", "Quitar el PIN de adultos",
                "Cerrar sesión"}
                : new String[]{"Crear el PIN de adultos", "Cerrar sesión"};
        new AlertDialog.Builder(this)
                .setTitle("Ajustes (" + api.user + ")")
                .setItems(options, (dialog, which) -> {
                    // "Cerrar sesión" is always the last option; in the two-item list, position 0
                    // can only be creating the PIN.
                    if (which == options.length - 1) logout();
                    else if (!locked) newPin(() -> { });
                    else if (which == 0) pin(() -> newPin(() -> { }));
                    else pin(() -> {
                        // Removing the PIN also asks for the current one; saving null is what
                        // removes it here.
                        Session.savePin(this, null);
                        say("PIN quitado.");
                    });
                })
                .show();
    }

    private void logout() {
        // The session is cleared before the login screen starts, so the launcher does not open
        // this screen again.
        Session.logout(this);
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void say(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
