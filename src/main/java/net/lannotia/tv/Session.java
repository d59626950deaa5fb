/*
 * Keeps app-wide state in static fields and one private SharedPreferences file reached through the
 * application context. run() is the background path screens use: jobs execute on a three-thread
 * pool and their success or failure callback is posted back to the main looper. api() lazily
 * builds the Xtream client from stored credentials and caches it until save() replaces it or
 * logout() clears it. The remaining methods each read or write a few preference keys: orientation,
 * format, per-item audio delay, the PIN hash, favorites, the last item, and playback positions.
 */
package net.lannotia.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sesión compartida entre pantallas. */
final class Session {

    /**
     * A job may throw any exception; run() sends it to Fail instead of letting it escape on the
     * pool thread.
     */
    interface Job<T> { T run() throws Exception; }
    interface Ok<T> { void accept(T value); }
    interface Fail { void accept(Exception error); }

    /** Pool de tres hilos para las tareas en segundo plano. */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Xtream api;

    /**
     * Corre una tarea fuera del hilo principal y entrega el resultado, o la
     * excepción, de nuevo en el hilo principal.
     */
    static <T> void run(Job<T> job, Ok<T> ok, Fail fail) {
        // At most three jobs run at once and the rest wait in the queue. Callbacks are posted to
        // the main thread, but checking whether an activity is still alive is left to them.
        POOL.execute(() -> {
            try {
                T value = job.run();
                MAIN.post(() -> ok.accept(value));
            } catch (Exception error) {
                MAIN.post(() -> fail.accept(error));
            }
        });
    }

    /** Marca una actividad como pantalla inmersiva. */
    static void fullscreen(Activity activity, boolean on) {
        if (on) {
            // Only turning the mode on is handled; passing false changes nothing.
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any Context reaches the same file.
        return context.getApplicationContext()
                .getSharedPreferences("sesion", Context.MODE_PRIVATE);
    }

    /** Servidor guardado, o el predeterminado. */
    static String server(Context context) {
        return prefs(context).getString("servidor", BuildConfig.SERVIDOR);
    }

    static Xtream api(Context context) {
        // The client is built only when none is cached. With no stored user it returns null, and
        // callers such as SeriesActivity then close. The password defaults to empty and the m3u8
        // preference to true.
        if (api == null) {
            SharedPreferences p = prefs(context);
            String usuario = p.getString("usuario", null);
            if (usuario == null) return null;
            api = new Xtream(server(context), usuario, p.getString("clave", ""));
            api.m3u8 = p.getBoolean("m3u8", true);
        }
        return api;
    }

    static void save(Context context, Xtream credentials) {
        // The cache is replaced first, so api() returns the new client at once while apply()
        // writes in the background.
        api = credentials;
        prefs(context).edit()
                .putString("servidor", credentials.base)
                .putString("usuario", credentials.user)
                .putString("clave", credentials.pass)
                .putBoolean("m3u8", credentials.m3u8)
                .apply();
    }

    static void logout(Context context) {
        api = null;
        // El servidor y la preferencia de formato se conservan.
        prefs(context).edit().remove("usuario").remove("clave").apply();
    }

    static int orientation(Context context) {
        // Returns -1 when no orientation has been saved.
        return prefs(context).getInt("orientacion", -1);
    }

    static void saveOrientation(Context context, int orientation) {
        prefs(context).edit().putInt("orientacion", orientation).apply();
    }

    static int format(Context context) {
        return prefs(context).getInt("formato", 0);
    }

    static void saveFormat(Context context, int format) {
        prefs(context).edit().putInt("formato", format).apply();
    }

    static int audioDelay(Context context, String playKey) {
        return prefs(context).getInt("audio_" + playKey, 0);
    }

    static void saveAudioDelay(Context context, String playKey, int ms) {
        // A zero delay removes the key instead of storing 0; audioDelay already returns 0 for a
        // missing key.
        if (ms == 0) {
            prefs(context).edit().remove("audio_" + playKey).apply();
        } else {
            prefs(context).edit().putInt("audio_" + playKey, ms).apply();
        }
    }

    static boolean hasPin(Context context) {
        // Only checks that a hash exists, without reading it.
        return prefs(context).getString("pin", null) != null;
    }

    /** Guarda solo una huella del PIN; el PIN real no se almacena. */
    static void savePin(Context context, String pin) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // A null PIN removes the lock altogether.
        if (pin == null) editor.remove("pin");
        else editor.putString("pin", hash(pin));
        editor.apply();
    }

    static boolean checkPin(Context context, String pin) {
        String saved = prefs(context).getString("pin", null);
        // With no stored PIN, saved is null and equals returns false, so every PIN is rejected.
        return hash(pin).equals(saved);
    }

    /**
     * SHA-256 of a fixed prefix plus the PIN, written as 64 lowercase hex characters. Each byte,
     * negative ones included, gives two digits; -1 becomes "ff".
     */
    private static String hash(String pin) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("acme-tv:" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte part : digest) text.append(String.format(Locale.ROOT, "%02x", part));
            return text.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Copia de los favoritos guardados. */
    static Set<String> favorites(Context context) {
        // The copy matters because the set from getStringSet must not be modified; toggleFavorite
        // edits this copy and writes it back.
        return new HashSet<>(prefs(context).getStringSet("favoritos", Collections.emptySet()));
    }

    /**
     * Clave de favorito. Los canales guardan solo su ID; películas y series
     * anteponen su tipo.
     */
    static String favoriteKey(Xtream.Item item) {
        // A type "series" with id "7" gives "series:7", while a live channel with id "7" gives
        // just "7".
        return "live".equals(item.type) ? item.id : item.type + ":" + item.id;
    }

    static Xtream.Item last(Context context) {
        SharedPreferences p = prefs(context);
        // A missing id means nothing was saved. The other fields fall back to defaults, with the
        // type defaulting to live.
        if (p.getString("ult_id", null) == null) return null;
        Xtream.Item item = new Xtream.Item();
        item.id = p.getString("ult_id", "");
        item.type = p.getString("ult_tipo", "live");
        item.name = p.getString("ult_nombre", "");
        item.ext = p.getString("ult_ext", "");
        item.icon = p.getString("ult_icono", "");
        return item;
    }

    static void saveLast(Context context, Xtream.Item item) {
        prefs(context).edit()
                .putString("ult_id", item.id).putString("ult_tipo", item.type)
                .putString("ult_nombre", item.name).putString("ult_ext", item.ext)
                .putString("ult_icono", item.icon)
                .apply();
    }

    /** Alterna y devuelve true cuando quedó marcado. */
    static boolean toggleFavorite(Context context, String key) {
        Set<String> favorites = favorites(context);
        // add returns false when the key was already present; it is then removed, so one call
        // either adds or removes.
        boolean added = favorites.add(key);
        if (!added) favorites.remove(key);
        prefs(context).edit().putStringSet("favoritos", favorites).apply();
        return added;
    }

    /** Posición guardada del contenido reanudable. */
    static long position(Context context, String key) {
        return prefs(context).getLong("pos_" + key, 0);
    }

    static void savePosition(Context context, String key, long ms) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // Zero or negative removes the key, so position() returns 0 for it.
        if (ms > 0) editor.putLong("pos_" + key, ms);
        else editor.remove("pos_" + key);
        editor.apply();
    }

}
