/*
 * Shared fixture for the Robolectric tests. start() copies the stock catalog to a scratch file,
 * clears the saved session and, if needed, launches a python3 process that is given PORT and that
 * file, then blocks until a TCP connect to the port succeeds. Tests edit the scratch copy through
 * catalog() and write(), the same file handed to the process. login(), until(), next() and
 * launch() then drive the app: they save a session, pump the main looper until a condition holds,
 * and build the activity another one started. start() must come first in each test's setup,
 * because it also resets the catalog and the session.
 */
package net.lannotia.tv;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * El panel de stubs/ en el puerto que el perfil local da a BuildConfig.ACTUALIZACION, con
 * una copia del catálogo que cada prueba puede cambiar, y los pasos comunes de las pruebas.
 */
final class Panel {
    /**
     * Tests build expected stream addresses from URL, so they depend on this value.
     */
    static final int PORT = 18089;
    static final String URL = "http://127.0.0.1:" + PORT;
    /**
     * Kept under target/ and overwritten by every start(), so edits written by one test never
     * carry over to the next.
     */
    static final File CATALOG = new File("target/catalogo-prueba.json");
    /**
     * Static so one server process serves many tests. start() reuses it while it is alive, and
     * after stop() the next start() launches a fresh one.
     */
    private static Process process;

    private Panel() {
    }

    /** Catálogo original y panel en marcha; la sesión y las preferencias, vacías. */
    static void start() throws Exception {
        // The copy and the logout run before the alive check, so they happen on every call, even
        // when the running server is reused.
        Files.copy(Paths.get("stubs/catalogo.json"), CATALOG.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Session.logout(RuntimeEnvironment.getApplication());
        if (process != null && process.isAlive()) return;
        process = new ProcessBuilder("python3", "stubs/panel.py", "" + PORT, CATALOG.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Destroys the child when the JVM exits, covering runs where no test calls stop().
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls with a new connection every 100 ms. The first successful connect returns, and once
        // 20 s have passed the last connection failure is rethrown.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > end) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    static void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    static JSONObject catalog() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(CATALOG.toPath()),
                StandardCharsets.UTF_8));
    }

    /**
     * Replaces the whole file with compact JSON. Pair it with catalog() for a read-modify-write.
     */
    static void write(JSONObject catalog) throws Exception {
        Files.write(CATALOG.toPath(), catalog.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sesión guardada del usuario activo, como la deja el inicio de sesión. */
    static void login() {
        Xtream api = new Xtream(URL, "demo", "demo123");
        // Tests that play live channels run with this flag set.
        api.m3u8 = true;
        Session.save(RuntimeEnvironment.getApplication(), api);
    }

    /** Corre el hilo principal, con su reloj, hasta que se cumpla la condición. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the looper clock by 10 ms and runs due tasks, then sleeps 2 ms of
        // real time so background work can post results. It fails with an AssertionError after 30
        // s of wall time.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("tiempo agotado");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Abre, como Android, la pantalla que la anterior pidió abrir. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        // getNextStartedActivity takes the recorded intent off the queue, so each started activity
        // can be opened this way only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The unchecked cast lets the caller choose T; a mismatch shows up as a ClassCastException
        // at the caller's assignment.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** La pantalla de inicio del lanzador, según el manifiesto. */
    static Activity launch() throws Exception {
        // The launcher class is read from the manifest's launch intent and loaded by name, so
        // tests don't hard-code which activity starts first.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.lannotia.tv");
        return Robolectric.buildActivity((Class<Activity>) Class.forName(
                intent.getComponent().getClassName()), intent).setup().get();
    }
}
