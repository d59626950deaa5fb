/*
 * Plays one entry of a shared static playlist with Media3 ExoPlayer: live channels that can be
 * switched and show a short guide, and other items that resume from a saved position. The opener
 * fills playlist and index. onCreate checks them and wires the views. onStart builds a new player
 * with its HTTP source, progressive and HLS source factories, load control and an audio sink that
 * runs the delay processor. onStop saves the position and releases the player. play() turns the
 * current item into a prepared media source, and open, zap and reload call it. Player callbacks
 * drive retries, episode auto-advance, switching between HLS and non-HLS delivery, and the picture
 * format. One main-thread handler holds the delayed hide and retry tasks.
 */
package net.lannotia.tv;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Player de video. Canales en vivo (con cambio de canal y guía), películas y
 * capítulos, con reanudación.
 */
public final class PlayerActivity extends Base implements Player.Listener {
    /** Lista de reproducción actual y posición, provistas por quien abre el reproductor. */
    static List<Xtream.Item> playlist = Collections.emptyList();
    /**
     * Position in playlist of the item on screen. Because it is static, open() changes it for
     * whoever reads it next, and it must stay within 0..size-1.
     */
    static int index = 0;

    /**
     * Labels for format values 0 to 3. applyFormat maps 1 to FIT, 2 to ZOOM, 3 to FILL and 0 to
     * the automatic choice.
     */
    private static final String[] FORMATS = {"Automático", "Completo", "Llenar", "Estirar"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both runnables are stored once so the same instance can be removed later with
     * removeCallbacks.
     */
    private final Runnable hideInfo = this::hideInfo;
    private final Runnable retry = this::play;

    private Xtream api;
    private ExoPlayer player;
    /**
     * progressive is also the player's default factory; hlsFactory is used only for live items
     * with hls set.
     */
    private MediaSource.Factory progressive;
    private MediaSource.Factory hlsFactory;

    private PlayerView video;
    private View info;
    private View touch;
    private TextView channel;
    private TextView programme;
    private TextView status;

    private boolean live;
    /**
     * hls is the delivery passed to streamUrl. open() resets it to the panel's preference, and
     * live errors toggle it.
     */
    private boolean television;
    private boolean hls;
    /** Formato de imagen elegido por el usuario (entre las opciones de FORMATS). */
    private int format;
    /** Relación ancho/alto real del video reportada por el reproductor. */
    private float videoAspect;
    private TextView formatButton;
    private TextView help;
    private View buttons;
    private View actions;
    private final DesfaseAudio desfase = new DesfaseAudio();
    /**
     * Live errors since the last READY, open or reload. Only the first one gets an immediate
     * retry.
     */
    private int failures;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = Session.api(this);
        // Every later method calls playlist.get(index), so an empty list or a stale index closes
        // the activity here, before any layout exists.
        if (api == null || index < 0 || index >= playlist.size()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Screen.fit(findViewById(R.id.capa), false);
        television = Screen.tv(this);

        video = findViewById(R.id.video);
        View controller = video.findViewById(androidx.media3.ui.R.id.exo_controller);
        if (controller != null) Screen.fit(controller, false);
        info = findViewById(R.id.info);
        buttons = findViewById(R.id.botones);
        touch = findViewById(R.id.toque);
        channel = findViewById(R.id.canal);
        programme = findViewById(R.id.programa);
        status = findViewById(R.id.estado);
        video.setShowNextButton(false);
        video.setShowPreviousButton(false);
        actions = findViewById(R.id.acciones);
        findViewById(R.id.volver).setOnClickListener(v -> finish());
        help = findViewById(R.id.ayuda);
        help.setVisibility(television ? View.VISIBLE : View.GONE);

        formatButton = findViewById(R.id.formato);
        formatButton.setOnClickListener(v -> nextFormat());
        findViewById(R.id.opciones).setOnClickListener(v -> options());
        // The modulo keeps a stored value inside the four formats; a stored 5 becomes 1.
        format = Session.format(this) % FORMATS.length;
        // No video size is known yet, so Automatic falls back to FIT until onVideoSizeChanged
        // fills videoAspect.
        applyFormat();
        // El formato Automático depende del tamaño real de la vista: se
        // vuelve a aplicar cada vez que ese tamaño cambia.
        video.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> {
            // Compares the new width and height with the old ones, so a move without a resize does
            // nothing.
            if (r - l != or - ol || b - t != ob - ot) applyFormat();
        });

        // Fuera de los canales, los botones de arriba siguen a la barra de control.
        video.setControllerVisibilityListener(
                (PlayerView.ControllerVisibilityListener) visibility -> {
                    // Live items and TV instead show and hide the actions through showInfo and
                    // hideInfo.
                    if (!live && !television) actions.setVisibility(visibility);
                });

        touch.setOnClickListener(v -> showInfo());
        findViewById(R.id.siguiente).setOnClickListener(v -> zap(1));
        findViewById(R.id.anterior).setOnClickListener(v -> zap(-1));

        hls = api.m3u8;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (api == null) return;
        // Redirects between http and https are followed. Connecting gives up after 10 s and a
        // stalled read after 30 s.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent("HerzSATV/" + BuildConfig.VERSION_NAME)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(30000);
        DefaultDataSource.Factory source = new DefaultDataSource.Factory(this, http);

        // The same TS payload flags go to both factories, so TS content is parsed alike in either
        // delivery.
        progressive = new DefaultMediaSourceFactory(source,
            new DefaultExtractorsFactory().setTsExtractorFlags(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                    | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS));
        // The final true makes HLS expose CEA-608 captions even when the playlist does not declare
        // them.
        hlsFactory = new HlsMediaSource.Factory(source)
            .setExtractorFactory(new DefaultHlsExtractorFactory(
                DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                    | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS, true));

        // Buffers between 30 s and 120 s, starts after 2.5 s buffered and resumes after 6 s
        // following a stall. Time thresholds take priority over byte limits.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(30_000, 120_000, 2500, 6000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();

        // El audio pasa por el procesador de desfase para ajustar la sincronía.
        DefaultRenderersFactory render = new DefaultRenderersFactory(this) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean floats, boolean adjust) {
                return new DefaultAudioSink.Builder(context)
                        .setEnableFloatOutput(floats)
                        .setEnableAudioTrackPlaybackParams(adjust)
                        .setAudioProcessors(new AudioProcessor[]{desfase})
                        .build();
            }
        };

        player = new ExoPlayer.Builder(this, render)
            .setMediaSourceFactory(progressive)
            .setLoadControl(load)
            .build();
        // The true lets the player handle audio focus, reacting when another app takes the audio.
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(), true);
        player.addListener(this);
        video.setPlayer(player);

        play();
        showInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing every callback also drops a pending retry, so nothing calls play against a
        // released player.
        handler.removeCallbacksAndMessages(null);
        if (player == null) return;
        // The position must be read before release, while the player still exists.
        savePosition();
        video.setPlayer(null);
        player.release();
        player = null;
    }

    /** Prepara el canal actual en el reproductor. */
    private void play() {
        // Cancels a scheduled retry so a zap or reload does not get a second prepare moments
        // later.
        handler.removeCallbacks(retry);
        if (player == null) return;
        Xtream.Item item = playlist.get(index);
        // live must be set before applyFormat, because the help text depends on it.
        live = "live".equals(item.type);
        applyFormat();

        // Lo adulto no se guarda como lo último visto.
        if (!item.adult) Session.saveLast(this, item);

        // Live hides the transport controls; the touch overlay takes taps to bring up the channel
        // info instead.
        video.setUseController(!live);
        touch.setVisibility(live ? View.VISIBLE : View.GONE);
        MediaItem.Builder media = new MediaItem.Builder().setUri(api.streamUrl(item, hls));
        if (live && hls) media.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Non-live content always goes through the progressive factory, whatever hls says.
        MediaSource source = (live && hls ? hlsFactory : progressive).createMediaSource(media.build());

        // Delay and position share the key type + id, so each piece of content keeps its own
        // values.
        desfase.poner(Session.audioDelay(this, item.type + item.id));
        // En vivo se entra al canal desde el principio, sin reanudar.
        long from = live ? 0 : Session.position(this, item.type + item.id);
        // savePosition stores 0 when resuming is not worthwhile, and that case starts from the
        // beginning.
        if (from > 0) player.setMediaSource(source, from);
        else player.setMediaSource(source);
        player.prepare();
        player.setPlayWhenReady(true);
        if (!live) video.requestFocus();
    }

    /** Cambia a otro canal de la lista y lo muestra. */
    private void open(int next) {
        // Saved before index changes, so the old item is stored under its own key.
        savePosition();
        index = next;
        // The previous channel may have toggled hls after errors, so each new channel starts from
        // the panel's preference.
        hls = api.m3u8;
        failures = 0;
        status.setVisibility(View.GONE);
        play();
        showInfo();
    }

    /** Salta al canal anterior/siguiente, dando la vuelta en los extremos. */
    private void zap(int direction) {
        int count = playlist.size();
        // Java's % can be negative, so count is added back. With 5 items at index 0 going -1: (-1
        // % 5 + 5) % 5 = 4, the last item. With 0 or 1 items nothing happens.
        if (count > 1) open(((index + direction) % count + count) % count);
    }

    private void savePosition() {
        if (player == null || live) return;
        Xtream.Item item = playlist.get(index);
        long at = player.getCurrentPosition();
        long length = player.getDuration();
        // Keeps the position only past 10 s and more than 30 s before the end. For a 6,000,000 ms
        // item, 5,980,000 saves 0. An unknown duration (not positive) also saves 0.
        boolean keep = length > 0 && at > 10_000 && at < length - 30_000;
        Session.savePosition(this, item.type + item.id, keep ? at : 0);
    }

    private void showInfo() {
        Xtream.Item item = playlist.get(index);
        // Reads the type from the item itself rather than the live field.
        boolean live = "live".equals(item.type);
        // Live channels show a 1-based number: index 4 shows "5   " before the name.
        channel.setText(live ? (index + 1) + "   " + item.name : item.name);
        programme.setText("");
        programme.setVisibility(View.GONE);
        info.setVisibility(View.VISIBLE);
        // Channel buttons appear only for live items on touch devices with more than one entry.
        buttons.setVisibility(live && !television && playlist.size() > 1 ? View.VISIBLE : View.GONE);
        if (live && !television) actions.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideInfo);
        // Each call restarts the 6 s timer, so repeated presses keep the info up.
        handler.postDelayed(hideInfo, 6000);
        if (!live) return;
        // La guía solo se muestra si sigue siendo el mismo canal.
        final int shown = index;
        Session.run(() -> api.epg(item.id), now -> {
            // shown captures the index at request time, and the result is dropped if the user has
            // zapped since.
            if (shown != index || isFinishing()) return;
            SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.US);
            // Guide times are in epoch seconds, hence the division here and the * 1000L for Date.
            long current = System.currentTimeMillis() / 1000;
            StringBuilder text = new StringBuilder();
            int count = 0;
            for (Xtream.Programme p : now) {
                if (p.end <= current || p.title.isEmpty()) continue;
                // Skips finished or untitled entries and stops at the third valid one, so at most
                // two lines appear. The first valid entry makes count 1 with no newline, the
                // second makes 2 after a newline, and the third reads 2 and breaks.
                if (count++ == 2) break;
                if (count > 1) text.append('\n');
                text.append(time.format(new Date(p.start * 1000L))).append("  ").append(p.title);
            }
            if (count != 0) {
                programme.setText(text);
                programme.setVisibility(View.VISIBLE);
            }
        }, e -> {});
    }

    private void hideInfo() {
        info.setVisibility(View.GONE);
        buttons.setVisibility(View.GONE);
        // Outside live, the actions follow the controller listener set in onCreate.
        if (live) actions.setVisibility(View.GONE);
    }

    private void status(String text) {
        status.setText(text);
        status.setVisibility(View.VISIBLE);
    }

    /** Pasa al siguiente formato de imagen y lo guarda. */
    private void nextFormat() {
        // Cycles 0→1→2→3→0 and persists the choice for later sessions.
        format = (format + 1) % FORMATS.length;
        Session.saveFormat(this, format);
        applyFormat();
        // En el celular el botón de formato ya muestra el elegido.
        if (television && !live) Toast.makeText(this, "Formato: " + FORMATS[format], Toast.LENGTH_SHORT).show();
    }

    /**
     * Aplica el formato elegido. Automático respeta la imagen real del
     * canal: recorta solo si el aspecto de la pantalla casi coincide.
     */
    private void applyFormat() {
        formatButton.setText("⛶  " + FORMATS[format]);
        // La ayuda de teclas solo se ve en la TV.
        help.setText((live ? "◄ ►  Formato: " + FORMATS[format] + "     " : "")
            + "Menú: opciones y sincronía del audio");
        int mode;
        switch (format) {
            case 1: mode = AspectRatioFrameLayout.RESIZE_MODE_FIT; break;
            case 2: mode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM; break;
            case 3: mode = AspectRatioFrameLayout.RESIZE_MODE_FILL; break;
            default:
                mode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                // Automatic starts as FIT and needs both a known video aspect and a laid-out view.
                if (videoAspect > 0 && video.getWidth() > 0 && video.getHeight() > 0) {
                    float screen = (float) video.getWidth() / video.getHeight();
                    // gap is the larger ratio over the smaller, so it is never below 1. A 16:9
                    // view (1.778) with 4:3 video (1.333) gives 1.333: ZOOM on TV, where the limit
                    // is 1.34, but FIT on a phone, where it is 1.3.
                    float gap = screen > videoAspect ? screen / videoAspect : videoAspect / screen;
                    // Si los aspectos casi coinciden, se llena la pantalla recortando un poco.
                    if (gap <= (television ? 1.34f : 1.3f)) mode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                }
                break;
        }
        video.setResizeMode(mode);
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        if (size.width > 0 && size.height > 0) {
            // Multiplying by the pixel aspect ratio handles non-square pixels: 720×576 at 1.4222
            // gives 1024/576 ≈ 1.778.
            videoAspect = size.width * size.pixelWidthHeightRatio / size.height;
            applyFormat();
        }
    }

    /** Menú de opciones de reproducción (formato, sincronía del audio y recarga). */
    private void options() {
        Xtream.Item item = playlist.get(index);
        String[] names = {
                "Formato: " + FORMATS[format],
                "Sincronía del audio: " + delayText(desfase.valor()),
                live ? "Volver a abrir el canal" : "Volver a cargar",
        };
        new AlertDialog.Builder(this)
                .setTitle(item.name)
                .setItems(names, (dialog, which) -> {
                    if (which == 0) nextFormat();
                    else if (which == 1) audioDelay();
                    else reload();
                })
                .show();
    }

    /** Desfase de audio en pasos de 100 ms, ±1 s, guardado por contenido. */
    private void audioDelay() {
        final Xtream.Item item = playlist.get(index);
        // Entry i means (i − 10) × 100 ms, from −1000 to +1000. The selection stays on entry 10 (0
        // ms) unless the current value matches one of the steps.
        String[] labels = new String[21];
        int current = 10;
        for (int i = 0; i < 21; i++) {
            long ms = (i - 10) * 100L;
            labels[i] = delayText(ms);
            if (ms == desfase.valor()) current = i;
        }
        new AlertDialog.Builder(this)
                .setTitle("Sincronía del audio")
                .setSingleChoiceItems(labels, current, (dialog, which) -> {
                    long ms = (which - 10) * 100L;
                    // Stored under the same key play() reads, so the delay is restored the next
                    // time this content opens.
                    Session.saveAudioDelay(this, item.type + item.id, (int) ms);
                    desfase.poner(ms);
                    // Se vuelve a la misma posición para que el ajuste rija enseguida.
                    if (player != null) player.seekTo(player.getCurrentPosition());
                    status.setVisibility(View.GONE);
                    Toast.makeText(this, "Audio: " + delayText(ms), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                })
                .show();
    }

    private static String delayText(long ms) {
        if (ms == 0) return "normal";
        // Shows one decimal of seconds with the sign turned into words: −300 gives "sonido 0.3 s
        // antes".
        String seconds = String.format(Locale.US, "%.1f s", Math.abs(ms) / 1000f);
        return ms < 0 ? "sonido " + seconds + " antes" : "sonido " + seconds + " después";
    }

    /** Vuelve a cargar el contenido actual. */
    private void reload() {
        savePosition();
        failures = 0;
        status.setVisibility(View.GONE);
        play();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY) {
            failures = 0;
            status.setVisibility(View.GONE);
        } else if (state == Player.STATE_ENDED) {
            // A live stream that ends is treated as lost signal and prepared again after 3 s.
            if (live) {
                status("Sin señal en este canal. Reintentando…");
                handler.postDelayed(retry, 3000);
            } else if ("episode".equals(playlist.get(index).type) && index + 1 < playlist.size()) {
                open(index + 1);
            } else {
                finish();
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (!live) {
            // Non-live errors only show the error code name, with no retry.
            status("No se pudo reproducir este contenido.\n(" + error.getErrorCodeName() + ")");
            return;
        }
        // Si quedó atrás de la ventana en vivo, se vuelve al borde.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Falling behind the live window jumps back to the default live position, and failures
            // is left unchanged.
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        failures++;
        // Si el panel ofrece m3u8, se prueba la otra forma de entrega.
        if (api.m3u8) hls = !hls;
        if (failures == 1 && api.m3u8) {
            play();
            return;
        }
        status("Sin señal en este canal. Reintentando…");
        handler.postDelayed(retry, 4000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // El botón menú del mando abre las opciones; el evento se consume.
        if (key == KeyEvent.KEYCODE_MENU) {
            // Both down and up are consumed, but only the up opens the dialog, so one press opens
            // it once.
            if (event.getAction() == KeyEvent.ACTION_UP) options();
            return true;
        }
        // Non-live content and non-down events keep the default handling, which includes the
        // player controller.
        if (!live || event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        // En vivo, las teclas de canal, formato e información se consumen aquí.
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                zap(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                zap(-1);
                return true;
            // ◄ ► cambian el formato; sin repetición por mantener.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Holding the key repeats events; only the first one changes the format, so the
                // format does not cycle while held.
                if (event.getRepeatCount() == 0) {
                    nextFormat();
                    showInfo();
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_INFO:
                if (event.getRepeatCount() == 0) showInfo();
                return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
