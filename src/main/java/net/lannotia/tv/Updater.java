/*
 * Looks for a newer version in a JSON manifest and, if the user accepts, downloads the APK into
 * the cache and hands it to the system installer. check() runs fetch() through Session.run; a
 * higher versionCode leads to offer() and then download(). download() streams the file while
 * hashing it, checks the digest and the package name, and on success calls install() with a
 * FileProvider URI. Each main-thread callback first checks that the activity is still alive, since
 * every dialog needs it. open() serves both requests and throws on any non-200 status.
 */
package net.lannotia.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Busca, descarga e instala versiones nuevas de la app.
 *
 * La descarga se comprueba con el SHA-256 del manifiesto, si lo trae, y con el
 * nombre de paquete antes de entregarla al instalador de Android.
 */
final class Updater {

    /**
     * Manifest fields. sha256 is lowercased and left empty when the manifest omits it.
     */
    private static final class Info {
        int code;
        String name;
        String url;
        String sha256;
    }

    /**
     * Being static, the flag lasts for the whole process. Only automatic checks set it, and manual
     * checks ignore it.
     */
    private static boolean checked;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Updater() { }

    /**
     * Consulta el manifiesto. La consulta automática se hace una sola vez por
     * proceso y sin avisar si falla; la manual informa siempre el resultado.
     */
    static void check(Activity activity, boolean manual) {
        if (!manual) {
            if (checked) return;
            checked = true;
        } else {
            Toast.makeText(activity, "Buscando actualizaciones…",
                    Toast.LENGTH_SHORT).show();
        }
        Session.run(Updater::fetch, info -> {
            // If the activity ended while waiting, nothing is shown. An up-to-date result stays
            // silent unless the check is manual.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (info.code > BuildConfig.VERSION_CODE) offer(activity, info);
            else if (manual) notice(activity, "Ya tienes la versión más reciente "
                    + "(" + BuildConfig.VERSION_NAME + ").");
        }, error -> {
            if (manual && !activity.isFinishing() && !activity.isDestroyed()) {
                notice(activity, "No se pudo buscar actualizaciones.\n"
                        + "Revisa tu conexión a Internet e inténtalo de nuevo.");
            }
        });
    }

    private static Info fetch() throws Exception {
        HttpURLConnection connection = open(BuildConfig.ACTUALIZACION);
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) text.write(buffer, 0, read);
            JSONObject json = new JSONObject(new String(text.toByteArray(),
                    StandardCharsets.UTF_8));
            Info info = new Info();
            // versionCode and url are required: getInt and getString throw JSONException when they
            // are missing, and Session.run passes that to the error callback.
            info.code = json.getInt("versionCode");
            info.name = json.optString("versionName", "");
            info.url = json.getString("url");
            // Lowercased so it can be compared with the lowercase hex digest built in download().
            info.sha256 = json.optString("sha256", "").toLowerCase(Locale.ROOT);
            return info;
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect and 30 s of allowed silence between reads, with caches off so every
        // check reaches the server.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent",
                "AcmeTV/" + BuildConfig.VERSION_NAME);
        // On a non-200 status the connection is closed and an exception thrown, so callers only
        // receive a connection ready to read.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            int code = connection.getResponseCode();
            connection.disconnect();
            throw new IOException("El servidor respondió con el error " + code);
        }
        return connection;
    }

    private static void notice(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle("Actualización")
                .setMessage(message)
                .setPositiveButton("Cerrar", null)
                .show();
    }

    private static void offer(Activity activity, Info info) {
        new AlertDialog.Builder(activity)
                .setTitle("Hay una versión nueva")
                .setMessage("Versión " + info.name + " disponible (tienes la "
                        + BuildConfig.VERSION_NAME + ").\n\n"
                        + "Se descarga y Android te pedirá confirmar la "
                        + "instalación. No pierdes tu sesión ni tus favoritos.")
                .setPositiveButton("Actualizar",
                        (dialog, which) -> download(activity, info))
                .setNegativeButton("Después", null)
                .show();
    }

    private static void download(Activity activity, Info info) {
        // Not cancelable, so it stays up until the success or error callback dismisses it.
        final AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Actualización")
                .setMessage("Descargando…")
                .setCancelable(false)
                .show();
        final File staging = new File(activity.getCacheDir(), "actualizacion");
        // A fixed name in a fixed cache folder, so each download overwrites the previous file.
        final File apk = new File(staging, "Acme-TV.apk");
        Session.run(() -> {
            if (!staging.isDirectory() && !staging.mkdirs()) {
                throw new IOException("Sin espacio para la descarga");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            HttpURLConnection connection = open(info.url);
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(apk)) {
                // The content length is -1 when unknown; percent then stays -1 and is posted only
                // once.
                long total = connection.getContentLength();
                long sent = 0;
                int shown = -1;
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) > 0) {
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    sent += read;
                    // With 20,000,000 bytes total, 3,000,000 received gives 15. A post happens
                    // only when the value changes, so at most 101 progress updates are sent.
                    // percent is a new local each pass, so every posted lambda shows its own
                    // value.
                    int percent = total > 0 ? (int) (sent * 100 / total) : -1;
                    if (percent != shown) {
                        shown = percent;
                        MAIN.post(() -> progress.setMessage(
                                "Descargando… " + percent + " %"));
                    }
                }
            } finally {
                connection.disconnect();
            }
            // Same two-digit lowercase hex form as the manifest value.
            StringBuilder digested = new StringBuilder();
            for (byte value : digest.digest()) {
                digested.append(String.format(Locale.ROOT, "%02x", value));
            }
            // An empty manifest hash skips the digest check, leaving only the package-name check.
            if (!info.sha256.isEmpty() && !info.sha256.contentEquals(digested)) {
                throw new IOException("La descarga llegó incompleta");
            }
            // Antes de entregarlo al instalador, confirma que el paquete sea esta app.
            PackageInfo archive = activity.getPackageManager()
                    .getPackageArchiveInfo(apk.getPath(), 0);
            if (archive == null
                    || !activity.getPackageName().equals(archive.packageName)) {
                throw new IOException("El archivo descargado no es la app");
            }
            return apk;
        }, downloaded -> {
            // The progress dialog is dismissed first, whatever the activity's state.
            progress.dismiss();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                install(activity, downloaded);
            }
        }, error -> {
            progress.dismiss();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                notice(activity, "No se pudo descargar la actualización.\n"
                        + "Revisa tu conexión e inténtalo de nuevo.");
            }
        });
    }

    private static void install(Activity activity, File apk) {
        // The authority is the package name plus ".archivos"; it must match the FileProvider
        // declared for the app, or getUriForFile fails.
        Uri content = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".archivos", apk);
        try {
            // The read grant lets the installer open the content URI; NEW_TASK starts it as a
            // separate task.
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(content,
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException error) {
            // No hay ninguna actividad que abra el APK.
            notice(activity, "Este equipo no permite instalar la actualización "
                    + "desde la app.\nDescárgala desde el enlace de Acme.");
        }
    }
}
