/*
 * Common activity behaviour for the app's screens. Before resources are used, it applies any
 * configuration returned by Screen.tvOverride. On creation it requests the orientation from
 * Session, except in PlayerActivity, and lets the window reach into display cutouts. Focus changes
 * go to Session.fullscreen, rotate() flips and stores the orientation, and arrange() is the hook
 * subclasses override to relayout.
 */
package net.lannotia.tv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;

abstract class Base extends Activity {

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        Configuration config = Screen.tvOverride(context);
        // applyOverrideConfiguration must run here, before anything calls getResources, or Android
        // rejects it.
        if (config != null) applyOverrideConfiguration(config);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (!(this instanceof PlayerActivity))
            setRequestedOrientation(Session.orientation(this));
        // Cutout modes exist from SDK 28; short edges lets the window draw into a cutout on the
        // short sides.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

    /** Gira a la otra orientación y la recuerda para la próxima vez. */
    void rotate() {
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Picks the opposite of the current orientation; the sensor variants still allow either
        // way up.
        int mode = landscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        Session.saveOrientation(this, mode);
        setRequestedOrientation(mode);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        Session.fullscreen(this, focused);
    }

    /** Tamaños de la ventana: un móvil gira y cambia de anchura. */
    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        super.onConfigurationChanged(config);
        // Android delivers this only for changes the activity handles itself; the default arrange
        // does nothing.
        arrange();
    }

    /** Recoloca las vistas según el ancho de la ventana; las subclases lo redefinen. */
    void arrange() {
    }
}
