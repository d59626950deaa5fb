/*
 * Login screen shown when Session holds no API client. It reads user, password and server and
 * builds an Xtream client. Its login runs through Session.run with two callbacks: success saves
 * the session and opens MainActivity, and failure restores the form and shows an error. arrange()
 * keeps the form width within the window.
 */
package net.lannotia.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class LoginActivity extends Base {

    private EditText server, user, pass;
    private TextView error;
    private View loading, enter;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // With a saved session no layout is set; the activity goes straight to the main screen and
        // finishes.
        if (Session.api(this) != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        Screen.fit(findViewById(R.id.raiz), true);
        arrange();
        server = findViewById(R.id.servidor);
        user = findViewById(R.id.usuario);
        pass = findViewById(R.id.clave);
        error = findViewById(R.id.error);
        loading = findViewById(R.id.cargando);
        enter = findViewById(R.id.entrar);
        server.setText(Session.server(this));
        ((TextView) findViewById(R.id.version)).setText(
                "Versión " + BuildConfig.VERSION_NAME);
        // Dejar presionado el título muestra el campo del servidor.
        findViewById(R.id.titulo).setOnLongClickListener(v -> {
            server.setVisibility(View.VISIBLE);
            return true;
        });
        enter.setOnClickListener(v -> login());
        View turn = findViewById(R.id.girar);
        // Rotation is offered only outside the TV interface.
        turn.setVisibility(Screen.tv(this) ? View.GONE : View.VISIBLE);
        turn.setOnClickListener(v -> rotate());
        pass.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false;
            login();
            return true;
        });
        // A caller can open this screen with a "mensaje" extra to show a reason in the error line.
        String message = getIntent().getStringExtra("mensaje");
        if (message != null) error.setText(message);
        user.requestFocus();
    }

    @Override
    void arrange() {
        View form = findViewById(R.id.formulario);
        // form is null when onCreate skipped setContentView, leaving nothing to size.
        if (form == null) return;
        // Width is 380 dp or the window width less 48 dp, whichever is smaller: a 360 dp phone
        // gets 312 dp, a 600 dp tablet gets 380 dp.
        int wanted = Screen.dp(this, Math.min(380, Screen.widthDp(this) - 48));
        form.getLayoutParams().width = wanted;
        form.requestLayout();
    }

    private void login() {
        String name = user.getText().toString().trim();
        String secret = pass.getText().toString().trim();
        // Both fields are trimmed first, so whitespace alone counts as empty and no request is
        // made.
        if (name.isEmpty() || secret.isEmpty()) {
            error.setText("Escribe tu usuario y tu contraseña");
            return;
        }
        Xtream api = new Xtream(server.getText().toString(), name, secret);
        error.setText("");
        loading.setVisibility(View.VISIBLE);
        // The button stays disabled until the failure callback, blocking a second request while
        // one runs.
        enter.setEnabled(false);
        Session.run(() -> {
            api.login();
            return api;
        }, logged -> {
            Session.save(this, logged);
            openMain();
        }, failure -> {
            loading.setVisibility(View.INVISIBLE);
            enter.setEnabled(true);
            // Authentication errors carry their own text; any other failure is reported as a
            // connection problem.
            error.setText(failure instanceof Xtream.AuthException
                    ? failure.getMessage()
                    : "No se pudo conectar con el servidor. Revisa tu conexión a Internet.");
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish() removes the login screen, so Back does not return to it.
        finish();
    }
}
