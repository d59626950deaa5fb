/*
 * Audio processor that shifts sound against video by prepending silence or dropping frames after
 * each flush. poner clamps the offset and can be called from another thread, since the field is
 * volatile. onFlush turns the offset into a frame count in silencio or quitar, and queueInput
 * consumes those counters while copying the input to the output buffer.
 */
package net.lannotia.tv;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Desfase ajustable del audio, en milisegundos. Positivo retrasa el audio;
 *  negativo lo adelanta. */
final class DesfaseAudio extends BaseAudioProcessor {

    /** Limitado a ±2 segundos. */
    private volatile long desfaseMs;
    /**
     * Frames of silence still to prepend and frames still to drop; after a flush at most one of
     * them is nonzero.
     */
    private long silencio, quitar;

    void poner(long ms) {
        desfaseMs = Math.max(-2000, Math.min(2000, ms));
    }

    long valor() {
        return desfaseMs;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat input) throws UnhandledAudioFormatException {
        // solo acepta PCM
        int encoding = input.encoding;
        if (encoding == C.ENCODING_PCM_16BIT || encoding == C.ENCODING_PCM_24BIT
                || encoding == C.ENCODING_PCM_32BIT || encoding == C.ENCODING_PCM_FLOAT)
            return input;
        throw new UnhandledAudioFormatException(input);
    }

    @Override
    protected void onFlush() {
        // Al vaciar, el desfase actual se aplica de una vez
        long pasar = desfaseMs * inputAudioFormat.sampleRate / 1000;
        silencio = Math.max(0, pasar);
        quitar = Math.max(0, -pasar);
    }

    @Override
    protected void onReset() {
        silencio = 0;
        quitar = 0;
    }

    @Override
    public void queueInput(ByteBuffer entrada) {
        int trama = inputAudioFormat.bytesPerFrame;
        // Adelantar es no pasar al altavoz las primeras muestras
        if (quitar > 0) {
            // Drops whole frames only, spreading the skip over several buffers when one holds
            // fewer frames than remain to drop.
            long tiras = Math.min(quitar, entrada.remaining() / trama);
            ((Buffer) entrada).position(entrada.position() + (int) (tiras * trama));
            quitar -= tiras;
        }
        // Retrasar es poner silencio delante (una sola vez por vaciado)
        int pad = (int) (silencio * trama);
        silencio = 0;
        if (pad == 0 && !entrada.hasRemaining()) return;
        ByteBuffer buffer = replaceOutputBuffer(entrada.remaining() + pad);
        for (int i = 0; i < pad; i++) buffer.put((byte) 0);
        buffer.put(entrada);
        ((Buffer) buffer).flip();
    }
}
