/*
 * Talks to a panel's player_api.php over HTTP GET, with the user and password in every query, and
 * turns its JSON into Item and Programme objects. login() must succeed before the catalog is used,
 * because it sets the m3u8 flag that streamUrl's callers rely on. categories() and items() go
 * through list(), which treats an object reply as a refused account, while episodes(), epg() and
 * login() parse get()'s reply directly. number() reads the numeric fields, which arrive as text or
 * as numbers. streamUrl() builds the play link from the same base, user and password without
 * calling the panel.
 */
package net.lannotia.tv;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Cliente del panel Xtream (player_api.php): cuenta, catálogo, guía y enlaces. */
final class Xtream {

    /** El panel rechazó la cuenta; el mensaje se muestra tal cual. */
    static final class AuthException extends Exception {
        /**
         * The message is meant to be shown to the user, as the login screen does.
         */
        AuthException(String message) {
            super(message);
        }
    }

    /** Canal, película, serie o episodio. */
    static final class Item {
        /**
         * Fields that are not read from the panel default to empty strings, not null.
         */
        String id, type, name, icon = "", ext = "", category = "";
        boolean adult;
        /** Fecha de alta (películas) o de la última actualización (series), en segundos. */
        long added;
    }

    /** Entrada de la guía, con inicio y fin en segundos. */
    static final class Programme {
        long start, end;
        String title;
    }

    /**
     * The user and password are kept as given and URL-encoded every time they go into a link.
     */
    final String base, user, pass;
    /** El panel entrega HLS además de TS. */
    boolean m3u8;

    Xtream(String base, String user, String pass) {
        this.base = base.trim().replaceAll("/+$", "");
        this.user = user;
        this.pass = pass;
    }

    /** Comprueba la cuenta: rechazada, inactiva o vencida lanza AuthException. */
    void login() throws Exception {
        // An empty query gives the account call; a reply without user_info is treated as bad
        // credentials.
        JSONObject info = new JSONObject(get("")).optJSONObject("user_info");
        // Checked in order: credentials, then expiry, then status, so an expired account gets the
        // expiry message even when its status is not "Active".
        if (info == null || info.optInt("auth") != 1) {
            throw new AuthException("Usuario o contraseña incorrectos.");
        }
        // exp_date is in seconds; a missing or unreadable value reads as 0, which means the
        // account never expires.
        long expires = number(info.opt("exp_date"));
        // For example, an exp_date of 1000 is 1,000,000 ms, long past, so the account is rejected
        // and the message shows that date as dd/MM/yyyy.
        if (expires > 0 && expires * 1000 < System.currentTimeMillis()) {
            throw new AuthException("Tu cuenta venció el " + new SimpleDateFormat(
                    "dd/MM/yyyy", Locale.US).format(new Date(expires * 1000))
                    + ". Renueva tu suscripción para seguir viendo.");
        }
        if (!"Active".equalsIgnoreCase(info.optString("status"))) {
            throw new AuthException("Tu cuenta no está activa. Comunícate con tu proveedor.");
        }
        JSONArray formats = info.optJSONArray("allowed_output_formats");
        // Reset before checking, so calling login() again on the same client can turn the flag
        // off.
        m3u8 = false;
        for (int i = 0; formats != null && i < formats.length(); i++) {
            // Set if any allowed output format is exactly "m3u8".
            if ("m3u8".equals(formats.optString(i))) m3u8 = true;
        }
    }

    /** Categorías de "live", "movie" o "series": ID y nombre, en el orden del panel. */
    Map<String, String> categories(String type) throws Exception {
        // The action name comes from kind(): get_live_categories, get_vod_categories or
        // get_series_categories.
        JSONArray rows = list("get_" + kind(type) + "_categories");
        // A LinkedHashMap keeps the panel's order; a repeated category ID keeps its first position
        // but takes the last name.
        Map<String, String> categories = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            categories.put(row.optString("category_id"), row.optString("category_name"));
        }
        return categories;
    }

    /** Todos los canales, películas o series del panel. */
    List<Item> items(String type) throws Exception {
        boolean series = "series".equals(type);
        // Series have their own action, get_series; live and movie use get_live_streams and
        // get_vod_streams.
        JSONArray rows = list(series ? "get_series" : "get_" + kind(type) + "_streams");
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Item item = new Item();
            item.type = type;
            // Series and their cover image use different field names from streams.
            item.id = row.optString(series ? "series_id" : "stream_id");
            item.name = row.optString("name");
            item.icon = row.optString(series ? "cover" : "stream_icon");
            item.ext = row.optString("container_extension");
            item.category = row.optString("category_id");
            // Only a value that reads as exactly 1 marks the item as adult; anything missing or
            // unreadable counts as not adult.
            item.adult = number(row.opt("is_adult")) == 1;
            // Series take last_modified, all other types take added; both are read with number(),
            // so missing values are 0.
            item.added = number(row.opt(series ? "last_modified" : "added"));
            items.add(item);
        }
        return items;
    }

    /** Episodios de una serie agrupados por temporada, en el orden del panel. */
    Map<String, List<Item>> episodes(String seriesId) throws Exception {
        // The series ID is URL-encoded before it goes into the query.
        JSONObject seasons = new JSONObject(get("&action=get_series_info&series_id="
                + Uri.encode(seriesId))).optJSONObject("episodes");
        Map<String, List<Item>> grouped = new LinkedHashMap<>();
        // A reply without an episodes object gives an empty map instead of failing.
        if (seasons == null) return grouped;
        for (Iterator<String> keys = seasons.keys(); keys.hasNext(); ) {
            String season = keys.next();
            JSONArray rows = seasons.getJSONArray(season);
            List<Item> episodes = new ArrayList<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Item item = new Item();
                item.type = "episode";
                item.id = row.optString("id");
                item.name = row.optString("title");
                item.ext = row.optString("container_extension");
                JSONObject info = row.optJSONObject("info");
                // The episode image comes from the nested info object when there is one; otherwise
                // icon stays empty.
                if (info != null) item.icon = info.optString("movie_image");
                episodes.add(item);
            }
            // Seasons with no episodes are left out of the map.
            if (!episodes.isEmpty()) grouped.put(season, episodes);
        }
        return grouped;
    }

    /** Guía corta de un canal; el protocolo manda los títulos en base64. */
    List<Programme> epg(String streamId) throws Exception {
        // Unlike episodes(), a missing epg_listings array makes getJSONArray throw.
        JSONArray rows = new JSONObject(get("&action=get_short_epg&stream_id="
                + Uri.encode(streamId))).getJSONArray("epg_listings");
        List<Programme> programmes = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Programme programme = new Programme();
            programme.start = number(row.opt("start_timestamp"));
            programme.end = number(row.opt("stop_timestamp"));
            // Titles are decoded as UTF-8 and trimmed.
            programme.title = new String(Base64.decode(row.optString("title"),
                    Base64.DEFAULT), StandardCharsets.UTF_8).trim();
            programmes.add(programme);
        }
        return programmes;
    }

    /** Enlace del contenido; los canales en vivo van por HLS o por TS. */
    String streamUrl(Item item, boolean hls) {
        // Live uses the live path, episode the series path and any other type the movie path.
        String path = "live".equals(item.type) ? "live"
                : "episode".equals(item.type) ? "series" : "movie";
        // Live channels use m3u8 or ts depending on hls; everything else uses its own container
        // extension.
        String ext = "live".equals(item.type) ? (hls ? "m3u8" : "ts") : item.ext;
        return base + "/" + path + "/" + Uri.encode(user) + "/" + Uri.encode(pass)
                + "/" + item.id + "." + ext;
    }

    private static String kind(String type) {
        // The panel calls movies "vod"; other types keep their own name.
        return "movie".equals(type) ? "vod" : type;
    }

    /** Los números del panel llegan como texto o como número; vacío es 0. */
    private static long number(Object value) {
        try {
            // A null value becomes "null", which fails to parse like any other non-number and
            // gives 0; so does a decimal such as "1.5".
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /** Una lista del panel; un objeto en su lugar es la cuenta rechazada. */
    private JSONArray list(String action) throws Exception {
        // Trimmed so leading whitespace does not hide the opening brace.
        String text = get("&action=" + action).trim();
        if (text.startsWith("{")) throw new AuthException("Tu cuenta ya no tiene acceso. "
                + "Vuelve a iniciar sesión.");
        return new JSONArray(text);
    }

    private String get(String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base
                + "/player_api.php?username=" + Uri.encode(user) + "&password="
                + Uri.encode(pass) + query).openConnection();
        // Waits up to 10 s to connect and up to 30 s between reads; a timeout comes out as an
        // IOException.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        try {
            // Any status other than 200 becomes an IOException that carries the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("El servidor respondió con el error "
                        + connection.getResponseCode());
            }
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) > 0) text.write(buffer, 0, read);
                return new String(text.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
