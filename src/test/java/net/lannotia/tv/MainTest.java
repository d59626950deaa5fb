/*
 * Tests the main screen after a real login through Panel, from the home rows and tabs to search,
 * playback, favorites, the adult PIN, settings and a refused account. setUp changes the catalog so
 * that the automatic update check opens no dialog, logs in, opens the main screen and waits until
 * the newest row has items. The helpers read adapter lists straight from the RecyclerViews, wait
 * for the loading view to hide after a tab click, and fill the latest PIN dialog, then run the
 * main looper so its callbacks finish.
 */
package net.lannotia.tv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Panel.start();
        // Sin versión nueva, la consulta automática no abre ningún diálogo aquí.
        JSONObject catalog = Panel.catalog();
        // Writes the changed catalog back before logging in, so the launch below already sees it.
        catalog.getJSONObject("actualizacion").put("versionCode", 12);
        Panel.write(catalog);
        Panel.login();
        main = Panel.next(Panel.launch());
        // Every test starts on the home tab with its data loaded.
        Panel.until(() -> !shown(R.id.fila_estrenos).isEmpty());
    }

    static List<String> names(List<Xtream.Item> items) {
        List<String> names = new ArrayList<>();
        for (Xtream.Item item : items) names.add(item.name);
        return names;
    }

    private List<Xtream.Item> shown(int id) {
        // Reads the adapter's list rather than the views, so items not yet drawn are counted too.
        return ((Adapters.Items) ((RecyclerView) main.findViewById(id)).getAdapter()).list;
    }

    private List<String> categories() {
        return ((Adapters.Categories) ((RecyclerView) main.findViewById(R.id.categorias))
                .getAdapter()).names;
    }

    private void tab(int id) throws Exception {
        main.findViewById(id).performClick();
        // The loading view hides when fill() or failed() runs, so a tab counts as loaded once it
        // is gone.
        Panel.until(() -> main.findViewById(R.id.cargando).getVisibility() == View.GONE);
    }

    static View row(Activity screen, int list, int position) throws Exception {
        RecyclerView view = screen.findViewById(list);
        view.scrollToPosition(position);
        // Scrolls first and waits until the row has a view holder, so off-screen rows can still be
        // clicked.
        Panel.until(() -> view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pin(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button posted to the main looper, such as the next dialog or the tab load.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void homeRowsAndTabs() throws Exception {
        // The newest row is sorted by the added field, newest first.
        assertEquals(Arrays.asList("Risas en Familia", "Persecución Final", "El Último Héroe"),
                names(shown(R.id.fila_estrenos)));
        assertEquals(Arrays.asList("Aventuras Animadas", "La Casa del Río", "Próximamente"),
                names(shown(R.id.fila_tendencias)));
        // substring(3) drops the account icon, two UTF-16 chars, and the space after it.
        assertEquals("demo", ((TextView) main.findViewById(R.id.cuenta)).getText().toString()
                .substring(3));
        tab(R.id.tab_vivo);
        assertEquals(Arrays.asList("Noticias", "Deportes"), categories());
        assertEquals(Arrays.asList("Noticias 24", "Canal Económico"), names(shown(R.id.lista)));
        // Clicking the second category shows only its channels.
        row(main, R.id.categorias, 1).performClick();
        assertEquals(Arrays.asList("Fútbol en Vivo"), names(shown(R.id.lista)));
        main.findViewById(R.id.mas_tendencias).performClick();
        Panel.until(() -> main.findViewById(R.id.cargando).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("Drama", "Infantil"), categories());
        // Series are shown as a poster grid, not as a list.
        assertEquals(Adapters.GRID, ((RecyclerView) main.findViewById(R.id.lista)).getAdapter()
                .getItemViewType(0));
    }

    @Test
    public void widerScreenPutsCategoriesBeside() throws Exception {
        // Builds a fresh activity so its configuration can be changed.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class)
                .setup();
        main = screen.get();
        tab(R.id.tab_vivo);
        LinearLayout body = main.findViewById(R.id.cuerpo);
        assertEquals(LinearLayout.VERTICAL, body.getOrientation());
        RuntimeEnvironment.setQualifiers("w800dp-h480dp");
        // The test expects the horizontal layout after the change, with the same tab's list shown
        // again.
        screen.configurationChange();
        Panel.until(() -> main.findViewById(R.id.cargando).getVisibility() == View.GONE);
        body = main.findViewById(R.id.cuerpo);
        assertEquals(LinearLayout.HORIZONTAL, body.getOrientation());
        assertEquals(Arrays.asList("Noticias 24", "Canal Económico"), names(shown(R.id.lista)));
    }

    @Test
    public void searchAcrossCategories() throws Exception {
        tab(R.id.tab_vivo);
        EditText search = main.findViewById(R.id.buscar);
        // An upper-case query without accents must still match the accented channel name.
        search.setText("FUTBOL");
        assertEquals(Arrays.asList("Fútbol en Vivo"), names(shown(R.id.lista)));
        // Clearing the box shows the selected category again.
        search.setText("");
        assertEquals(Arrays.asList("Noticias 24", "Canal Económico"), names(shown(R.id.lista)));
    }

    @Test
    public void picksOpenPlayerAndSeries() throws Exception {
        tab(R.id.tab_vivo);
        row(main, R.id.lista, 1).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Canal Económico", PlayerActivity.playlist.get(PlayerActivity.index).name);
        // The playlist holds only the two live channels of the clicked list.
        assertEquals(2, PlayerActivity.playlist.size());
        tab(R.id.tab_inicio);
        // Playback from a home row uses that row as the playlist.
        row(main, R.id.fila_estrenos, 2).performClick();
        shadowOf(main).getNextStartedActivity();
        assertEquals("El Último Héroe", PlayerActivity.playlist.get(PlayerActivity.index).name);
        row(main, R.id.fila_tendencias, 1).performClick();
        // A series opens its own screen, with its ID and name as extras.
        Intent series = shadowOf(main).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), series.getComponent().getClassName());
        assertEquals("301", series.getStringExtra("id"));
        assertEquals("La Casa del Río", series.getStringExtra("nombre"));
    }

    @Test
    public void favouritesToggleAndList() throws Exception {
        tab(R.id.tab_vivo);
        View channel = row(main, R.id.lista, 0);
        channel.performLongClick();
        assertEquals("Agregado a favoritos", ShadowToast.getTextOfLatestToast());
        // The favorite mark on the row shows up after the toggle.
        assertEquals(View.VISIBLE, row(main, R.id.lista, 0).findViewById(R.id.marca)
                .getVisibility());
        // Opens favorites from the footer button, which also has the tab id's click behavior via
        // select().
        tab(R.id.pie_favoritos);
        assertEquals(Arrays.asList("Canales"), categories());
        assertEquals(Arrays.asList("Noticias 24"), names(shown(R.id.lista)));
        row(main, R.id.lista, 0).performLongClick();
        assertEquals("Quitado de favoritos", ShadowToast.getTextOfLatestToast());
        // Removing the last favorite rebuilds the tab, which then shows the empty message.
        Panel.until(() -> main.findViewById(R.id.vacio).getVisibility() == View.VISIBLE);
    }

    @Test
    public void adultTabBehindPin() throws Exception {
        main.findViewById(R.id.tab_adultos).performClick();
        // No PIN exists yet, so the same PIN is entered twice to create it.
        pin("1234");
        pin("1234");
        Panel.until(() -> main.findViewById(R.id.cargando).getVisibility() == View.GONE);
        // Two categories with the same name, one each from the live and movie types of the adult
        // tab.
        assertEquals(Arrays.asList("Adultos", "Adultos"), categories());
        assertEquals(Arrays.asList("Noche Privada"), names(shown(R.id.lista)));
        assertTrue(shown(R.id.lista).get(0).adult);
        tab(R.id.tab_vivo);
        main.findViewById(R.id.tab_adultos).performClick();
        // A wrong PIN leaves the live tab open.
        pin("9999");
        assertEquals("PIN incorrecto.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Noticias", "Deportes"), categories());
        main.findViewById(R.id.tab_adultos).performClick();
        // An empty PIN is rejected before it is checked.
        pin("");
        assertEquals("Escribe el PIN.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsChangePinAndLogOut() throws Exception {
        Session.savePin(main, "1111");
        main.findViewById(R.id.pie_configuracion).performClick();
        // With a PIN saved, item 1 removes it after asking for the current PIN.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        pin("1111");
        assertTrue(!Session.hasPin(main));
        main.findViewById(R.id.pie_configuracion).performClick();
        // With no PIN left, item 1 is the last option, which logs out.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(Panel.next(main) instanceof LoginActivity);
        assertEquals(null, Session.api(main));
    }

    @Test
    public void continuePlaysTheLastItem() throws Exception {
        main.findViewById(R.id.pie_reproducir).performClick();
        assertEquals("Todavía no has visto nada.", ShadowToast.getTextOfLatestToast());
        tab(R.id.tab_vivo);
        // Saves the second live channel as the last one watched, then continues from it.
        Session.saveLast(main, shown(R.id.lista).get(1));
        main.findViewById(R.id.pie_reproducir).performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("102", PlayerActivity.playlist.get(PlayerActivity.index).id);
    }

    @Test
    public void refusedAccountGoesBackToLogin() throws Exception {
        // Saves a session with a wrong password, so the panel refuses the catalog lists.
        Session.save(main, new Xtream(Panel.URL, "demo", "otra"));
        main = Panel.next(Panel.launch());
        // The refused list throws AuthException, so the main screen closes by itself and passes
        // the message to the login screen.
        Panel.until(main::isFinishing);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Tu cuenta ya no tiene acceso. Vuelve a iniciar sesión.",
                login.getStringExtra("mensaje"));
    }
}
