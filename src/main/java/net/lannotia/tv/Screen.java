/*
 * Adapts layout to the device: tv() decides whether to treat it as a TV, and that answer drives
 * tvOverride(), posterDp() and the side margin in fit(). tvOverride() builds a Configuration whose
 * density is chosen from the long pixel side, so a TV lays out at roughly 854 dp whatever its
 * resolution. On every device, wide() compares the current width with 600 dp, and panes() uses
 * that result to switch a LinearLayout body and its category RecyclerView between side by side and
 * stacked. fit() pads a root view by a fixed margin plus the system insets from insets(), and
 * redoes this on every inset dispatch.
 */
package net.lannotia.tv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Acomoda la interfaz al equipo donde se abre.
 *
 * En una caja o android TV se calcula una configuración propia antes de crear
 * la vista; en el celular no se cambia nada.
 */
final class Screen {

    /** Puntos que se buscan conservar en el lado largo de una pantalla de TV. */
    private static final int TV_WIDTH_DP = 854;

    /** Ancho mínimo, en puntos, para mostrar las categorías en un panel lateral. */
    private static final int SIDE_PANEL_DP = 600;

    /** Indica si la app está corriendo en una pantalla de caja o android TV. */
    static boolean tv(Context context) {
        // getSystemService can return null; in that case leanback is just false and the other
        // signals still decide.
        UiModeManager modes = (UiModeManager)
                context.getSystemService(Context.UI_MODE_SERVICE);
        PackageManager packages = context.getPackageManager();
        boolean leanback = modes != null
                && modes.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        // Any one signal is enough: the build flag, television UI mode, the leanback feature, or
        // having no touchscreen at all, so a touchless device counts as a TV even outside
        // television mode.
        return BuildConfig.FORZAR_TV || leanback
                || packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !packages.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    private Screen() { }

    /**
     * Devuelve la configuración que debe aplicarse al contexto que construye
     * pantallas en una caja, o null fuera de una TV.
     *
     * Ajusta la densidad para conservar aproximadamente 854 puntos en el lado
     * largo de la pantalla, con un mínimo de 120 dpi.
     */
    static Configuration tvOverride(Context context) {
        if (!tv(context)) return null;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Using the longer pixel side gives the same density in portrait and landscape.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        Configuration configuration = new Configuration();
        // density = 160 * longSide / 854, rounded, never below 120. For a 1920 px side, 307200 /
        // 854 ≈ 359.7 gives 360 dpi; for 1280 px it gives 240; for 480 px the raw 89.9 is raised
        // to 120.
        configuration.densityDpi = Math.max(
                DisplayMetrics.DENSITY_LOW,
                Math.round(DisplayMetrics.DENSITY_DEFAULT * longSide / (float) TV_WIDTH_DP));
        // Integer division from the new density keeps the long side near 854 dp. With 1920x1080 at
        // 360 dpi, the width is 307200 / 360 = 853 and the height is 172800 / 360 = 480.
        configuration.screenWidthDp =
                metrics.widthPixels * DisplayMetrics.DENSITY_DEFAULT
                        / configuration.densityDpi;
        configuration.screenHeightDp =
                metrics.heightPixels * DisplayMetrics.DENSITY_DEFAULT
                        / configuration.densityDpi;
        // The smallest width is derived the same way, so smallest-width resource qualifiers follow
        // the overridden size as well.
        configuration.smallestScreenWidthDp = Math.min(
                configuration.screenWidthDp, configuration.screenHeightDp);
        return configuration;
    }

    /**
     * Uses the context's current density and rounds to the nearest pixel: at density 2.25 (360
     * dpi), 16 dp gives 36 px.
     */
    static int dp(Context context, float value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /** Ancho actual de la pantalla en puntos. Cambia al rotar y al plegar. */
    static int widthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }

    /** Altura actual de la pantalla en puntos. */
    static int heightDp(Context context) {
        return context.getResources().getConfiguration().screenHeightDp;
    }

    /** Icono simple: símbolo grande y texto de apoyo en la línea siguiente. */
    static CharSequence icon(String symbol, String text) {
        SpannableString value = new SpannableString(symbol + "\n" + text);
        // The span covers only the symbol's characters, so the text after the newline keeps its
        // normal size. length() counts UTF-16 units, so a two-unit emoji is covered whole.
        value.setSpan(new RelativeSizeSpan(1.45f), 0, symbol.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return value;
    }

    /**
     * Indica si el ancho actual alcanza para el panel lateral de categorías.
     * Si no alcanza, categorías y contenido se apilan.
     */
    static boolean wide(Context context) {
        // 600 dp or more gets the side panel. A TV overridden to 853 dp qualifies; a narrow
        // portrait phone stacks instead.
        return widthDp(context) >= SIDE_PANEL_DP;
    }

    /** Ancho del póster en puntos según el tipo de equipo y su pantalla. */
    static int posterDp(Context context) {
        // The TV case comes first, so a TV gets 130 dp whatever its smallest width. Otherwise a
        // smallest width of 600 dp or more gets 150 and everything else gets 110.
        if (tv(context)) return 130;
        if (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            return 150;
        }
        return 110;
    }

    /** Aplica un margen alrededor del contenido principal más la reserva del sistema. */
    static void fit(View root, boolean horizontal) {
        Context context = root.getContext();
        // Margins apply only when horizontal is true. TV sides get 16 dp against 10 dp elsewhere,
        // and top and bottom are always 10 dp.
        final int sideMargin = horizontal ? dp(context, tv(context) ? 16f : 10f) : 0;
        final int topMargin = horizontal ? dp(context, 10f) : 0;
        // This padding is set straight away, so the margin shows even before any insets are
        // dispatched.
        root.setPadding(sideMargin, topMargin, sideMargin, topMargin);
        // Each dispatch recomputes padding from the fixed margins plus fresh insets, so repeated
        // calls never stack up. The insets are returned unconsumed, so children still receive
        // them.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int[] sides = insets(insets);
            view.setPadding(sideMargin + sides[0], topMargin + sides[1],
                    sideMargin + sides[2], topMargin + sides[3]);
            return insets;
        });
        // Asks for a dispatch so the new listener runs at once for the current window state.
        root.requestApplyInsets();
    }

    /**
     * Lee la reserva que el equipo pide no usar: izquierda, arriba, derecha y abajo.
     *
     * Desde Android 11 se suman barras del sistema, recorte de pantalla y teclado.
     * Antes se usa la reserva de ventana y, desde Android 9, se amplía con el
     * recorte de pantalla si existe.
     */
    private static int[] insets(WindowInsets insets) {
        // From API 30 one Insets value joins system bars, the display cutout and the keyboard, so
        // content is also pushed above the on-screen keyboard.
        if (Build.VERSION.SDK_INT >= 30) {
            Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout()
                    | WindowInsets.Type.ime());
            return new int[] { value.left, value.top, value.right, value.bottom };
        }
        // The order is left, top, right, bottom, the same indices fit() reads.
        int[] values = {
                insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom() };
        // Each side keeps the larger of the window inset and the cutout's safe inset, so a notch
        // deeper than the status bar wins.
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                values[0] = Math.max(values[0], cutout.getSafeInsetLeft());
                values[1] = Math.max(values[1], cutout.getSafeInsetTop());
                values[2] = Math.max(values[2], cutout.getSafeInsetRight());
                values[3] = Math.max(values[3], cutout.getSafeInsetBottom());
            }
        }
        return values;
    }

    /**
     * Recomputes both panes from wide() on every call, so calling it again after a width change
     * switches the arrangement. It assumes LinearLayout.LayoutParams on both children and a
     * LinearLayoutManager on categories, since it casts to those types.
     */
    static void panes(LinearLayout body, RecyclerView categories, View content,
                      Adapters.Categories adapter) {
        Context context = body.getContext();
        boolean wide = wide(context);
        int gap = dp(context, 8f);
        body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        LinearLayout.LayoutParams sideParams =
                (LinearLayout.LayoutParams) categories.getLayoutParams();
        // Side panel width is 28% of the screen width, clamped to 180–300 dp. At 853 dp this gives
        // 238.8 dp; at 600 dp the 168 is raised to 180; at 1200 dp the 336 is capped at 300.
        sideParams.width = wide
                ? dp(context, Math.max(180f, Math.min(300f, widthDp(context) * 0.28f)))
                : LinearLayout.LayoutParams.MATCH_PARENT;
        sideParams.height = wide
                ? LinearLayout.LayoutParams.MATCH_PARENT
                : LinearLayout.LayoutParams.WRAP_CONTENT;
        sideParams.weight = 0;
        categories.setLayoutParams(sideParams);

        LinearLayout.LayoutParams mainParams =
                (LinearLayout.LayoutParams) content.getLayoutParams();
        // A zero size with weight 1 makes content take whatever space remains. That is horizontal
        // space beside the panel when wide, and vertical space below the wrap-content category
        // strip when stacked.
        mainParams.width = wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT;
        mainParams.height = wide ? LinearLayout.LayoutParams.MATCH_PARENT : 0;
        mainParams.weight = 1;
        // The 8 dp gap goes above content when stacked and on its start side when wide, never
        // both.
        mainParams.setMargins(0, wide ? 0 : gap, 0, 0);
        mainParams.setMarginStart(wide ? gap : 0);
        content.setLayoutParams(mainParams);

        LinearLayoutManager manager =
                (LinearLayoutManager) categories.getLayoutManager();
        // Categories scroll vertically as a side column and horizontally as a strip. The adapter
        // flag and the full rebind let existing rows restyle for the new direction.
        manager.setOrientation(wide ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL);
        adapter.horizontal = !wide;
        adapter.notifyDataSetChanged();
        // A negative selection means none, so there is nothing to keep in view.
        if (adapter.selected >= 0) categories.scrollToPosition(adapter.selected);
    }
}
