/*
 * Launches the app the way the Android launcher would, gathers the text of every visible view on
 * the first screen and prints it, then checks that the version text is among them.
 */
package net.lannotia.tv;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Abre la app como el lanzador de Android e imprime lo que muestra su primera pantalla. */
@RunWith(RobolectricTestRunner.class)
public class EjemploTest {

    @Test
    public void opensTheLauncherScreen() throws Exception {
        // Called before the launch, as in the other test classes.
        Panel.start();
        Activity screen = Panel.launch();
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println(screen.getClass().getSimpleName() + ": " + texts);
        assertTrue(texts.contains("Versión 1.4.5"));
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty fields are recorded by their hint in brackets, so input boxes show up in the
            // printed list.
            if (text.length() > 0) texts.add(text.getText().toString());
            else if (text.getHint() != null) texts.add("[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
