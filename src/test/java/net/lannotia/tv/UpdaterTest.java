/*
 * Robolectric tests of the update flow, driven by the "actualizacion" object in the scratch
 * catalog, which the tests edit. setUp clears Updater's static checked flag by reflection, so each
 * launch in a test gets the automatic check. says() waits for a dialog whose message starts with
 * the given text. The tests cover accepting the offer and receiving an install intent, refusing a
 * download that is not this app's package or no longer matches its digest, and the manual check
 * when nothing is newer and when the server is down.
 */
package net.lannotia.tv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

    @Before
    public void setUp() throws Exception {
        Panel.start();
        Panel.login();
        // La consulta automática es una por proceso; cada prueba empieza como un proceso nuevo.
        Field checked = Updater.class.getDeclaredField("checked");
        checked.setAccessible(true);
        // The target is null because the field is static. It must be cleared before launch(), or
        // offer() would wait for a dialog that never comes.
        checked.setBoolean(null, false);
    }

    /** Espera el diálogo cuyo mensaje empieza así. */
    private static void says(String start) throws Exception {
        // getMessage() can be null before the dialog is set up; String.valueOf turns that into the
        // text "null" rather than throwing.
        Panel.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage()).startsWith(start));
    }

    private static MainActivity offer() throws Exception {
        MainActivity main = Panel.next(Panel.launch());
        says("Versión 1.5.0 disponible");
        return main;
    }

    @Test
    public void offerDownloadAndInstall() throws Exception {
        MainActivity main = offer();
        // A second launch in the same test must not check again. After idling, only the first
        // offer dialog has ever been shown.
        Panel.next(Panel.launch());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting starts a download, so the install intent is awaited instead of being read at
        // once.
        Panel.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().startsWith("content://net.lannotia.tv.archivos/"));
    }

    @Test
    public void foreignOrChangedDownloadIsRefused() throws Exception {
        // Otro archivo, con su SHA-256 correcto: no es un paquete de esta app.
        JSONObject catalog = Panel.catalog();
        catalog.getJSONObject("actualizacion").put("archivo", "stubs/panel.py");
        Panel.write(catalog);
        MainActivity main = offer();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        says("No se pudo descargar la actualización.");
        // La app misma, pero cambiada después de leer el manifiesto: el SHA-256 no coincide.
        Files.copy(Paths.get("target/app.apk"), Paths.get("target/app-prueba.apk"),
                StandardCopyOption.REPLACE_EXISTING);
        catalog.getJSONObject("actualizacion").put("archivo", "target/app-prueba.apk");
        Panel.write(catalog);
        main.findViewById(R.id.pie_actualizar).performClick();
        says("Versión 1.5.0 disponible");
        // Rewriting every entry into new ZipEntry objects keeps the names and contents but
        // produces different archive bytes. This happens after the offer is shown and before it is
        // accepted.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("target/app.apk"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream("target/app-prueba.apk"))) {
            // ZipInputStream reads only up to the end of the current entry, so transferTo copies
            // one entry's data per pass.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.transferTo(out);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        says("No se pudo descargar la actualización.");
    }

    @Test
    public void manualCheckWithoutNewsOrServer() throws Exception {
        JSONObject catalog = Panel.catalog();
        // A versionCode the app does not treat as newer, so the manual check reports the installed
        // version instead of an offer.
        catalog.getJSONObject("actualizacion").put("versionCode", 12);
        Panel.write(catalog);
        MainActivity main = Panel.next(Panel.launch());
        main.findViewById(R.id.pie_actualizar).performClick();
        says("Ya tienes la versión más reciente (1.4.5).");
        // With the server gone, the same button must report a failed check instead of "up to
        // date".
        Panel.stop();
        main.findViewById(R.id.pie_actualizar).performClick();
        says("No se pudo buscar actualizaciones.");
    }
}
