/*
 * Tests the login screen through its fields and button: hidden server field, validation and panel
 * errors, a saved session and the TV look.
 */
package net.lannotia.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the same setup.
        Panel.start();
    }

    private static String enter(Activity login, String server, String user, String pass)
            throws Exception {
        // Fills the fields and clicks the button, then waits until the screen closes or shows an
        // error; the returned text is empty after a successful login.
        TextView error = login.findViewById(R.id.error);
        ((TextView) login.findViewById(R.id.servidor)).setText(server);
        ((TextView) login.findViewById(R.id.usuario)).setText(user);
        ((TextView) login.findViewById(R.id.clave)).setText(pass);
        login.findViewById(R.id.entrar).performClick();
        Panel.until(() -> login.isFinishing() || error.length() > 0);
        return error.getText().toString();
    }

    @Test
    public void emptyFieldsAndHiddenServer() throws Exception {
        Activity login = Panel.launch();
        View server = login.findViewById(R.id.servidor);
        // The server field is hidden until a long click on the title shows it.
        assertEquals(View.GONE, server.getVisibility());
        login.findViewById(R.id.titulo).performLongClick();
        assertEquals(View.VISIBLE, server.getVisibility());
        // A password that is only a space counts as empty.
        assertEquals("Escribe tu usuario y tu contraseña", enter(login, Panel.URL, "demo", " "));
        assertEquals(View.VISIBLE, login.findViewById(R.id.girar).getVisibility());
    }

    @Test
    public void goodLoginOpensMainAndIsSaved() throws Exception {
        Activity login = Panel.launch();
        assertEquals("", enter(login, Panel.URL, "demo", "demo123"));
        assertTrue(login.isFinishing());
        assertTrue(Panel.next(login) instanceof MainActivity);
        Xtream saved = Session.api(login);
        assertEquals("demo", saved.user);
        // After a good login the saved client must carry the m3u8 flag set by login().
        assertTrue(saved.m3u8);
        // La próxima vez el lanzador entra directo.
        assertTrue(Panel.next(Panel.launch()) instanceof MainActivity);
    }

    @Test
    public void refusedExpiredAndUnreachable() throws Exception {
        Activity login = Panel.launch();
        assertEquals("Usuario o contraseña incorrectos.", enter(login, Panel.URL, "demo", "mala"));
        assertTrue(enter(login, Panel.URL, "vencido", "vencido123")
                .startsWith("Tu cuenta venció el "));
        assertEquals("No se pudo conectar con el servidor. Revisa tu conexión a Internet.",
                enter(login, "http://127.0.0.1:9", "demo", "demo123"));
        // After all three failures the button is enabled again and no account is saved.
        assertTrue(login.findViewById(R.id.entrar).isEnabled());
        assertNull(Session.api(login));
    }

    @Test
    public void tvLookWithoutTouchScreen() throws Exception {
        // Turns off the touchscreen feature before launch to get the TV look.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        Activity login = Panel.launch();
        assertEquals(View.GONE, login.findViewById(R.id.girar).getVisibility());
        // The screen's density must be the one Screen.tvOverride gives for TV.
        assertEquals(Screen.tvOverride(login).densityDpi,
                login.getResources().getConfiguration().densityDpi);
    }
}
