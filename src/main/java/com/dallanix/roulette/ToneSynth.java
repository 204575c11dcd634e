/*
 * Plays short synthesized UI sounds. init renders every clip once as 16-bit mono PCM at 44.1 kHz
 * and opens a streaming AudioTrack. Each public sound method passes its clip to play, which queues
 * a write on one worker thread and skips the request while more than two writes are pending.
 * release stops the worker and frees the track, and clears ready so later play calls return at
 * once.
 */
package com.dallanix.roulette;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Small synthesized UI tones. Playback is fire-and-forget and bounded. */
public final class ToneSynth {
  private static final int RATE = 44100;
  private static final double VOLUME = 0.62;
  /**
   * A single thread keeps writes in order, so clips play one after another instead of mixing.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Counts writes that are queued or running; play checks it before adding work, which keeps a
   * burst of calls from building a long backlog.
   */
  private final AtomicInteger pending = new AtomicInteger();
  private AudioTrack track;
  private volatile boolean enabled = true;
  private volatile boolean ready;
  private final short[][] tickTone = new short[3][];
  private short[] stepTone;
  private short[] flipTone;
  private short[] winTone;
  private short[] tapTone;

  public synchronized void init() {
    // Once ready, init does nothing more; if building the track failed, ready stays false and the
    // next init call renders the clips and tries again.
    if (ready) return;
    tickTone[0] = tone(1500, .022, .55, 90);
    tickTone[1] = tone(2050, .020, .58, 90);
    tickTone[2] = tone(2600, .018, .60, 95);
    stepTone = join(tone(1250, .016, .50, 120), tone(900, .026, .42, 70));
    flipTone = thud(.055);
    winTone = winArpeggio();
    tapTone = tone(760, .014, .30, 140);

    int min = 0;
    try { min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT); }
    catch (Exception ignored) {}
    // The buffer is twice the platform minimum, held between 2048 and 8192 bytes: a minimum of
    // 3528 gives 7056, 5000 gives 8192, and a failed query gives 4096.
    int buffer = Math.max(2048, Math.min(8192, (min > 0 ? min : 2048) * 2));
    try {
      AudioTrack t = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setBufferSizeInBytes(buffer)
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build();
      // A track that did not initialize is released, and ready stays false, so every play call is
      // ignored.
      if (t.getState() != AudioTrack.STATE_INITIALIZED) { t.release(); return; }
      // The stream track starts playing now, so later writes sound as soon as they arrive.
      t.play();
      track = t;
      ready = true;
    } catch (Exception e) { ready = false; }
  }

  public void setEnabled(boolean on) { enabled = on; }
  public boolean isEnabled() { return enabled; }

  /**
   * Clearing ready first makes new play calls return before the executor and track are torn down;
   * shutdownNow also drops writes still waiting in the queue.
   */
  public synchronized void release() {
    ready = false;
    try { worker.shutdownNow(); } catch (Exception ignored) {}
    if (track != null) {
      try { track.pause(); track.flush(); track.release(); } catch (Exception ignored) {}
      track = null;
    }
  }

  /**
   * level is clamped to 0..2, so 5 plays the highest tick and -1 the lowest.
   */
  public void tick(int level) { play(tickTone[Math.max(0, Math.min(2, level))]); }
  public void step() { play(stepTone); }
  public void flip() { play(flipTone); }
  public void win() { play(winTone); }
  public void tap() { play(tapTone); }

  private void play(short[] pcm) {
    if (!enabled || !ready || pcm == null || pcm.length == 0 || pending.get() > 2) return;
    pending.incrementAndGet();
    try {
      worker.execute(() -> {
        // The field is read once into a local so the null check and the write use the same track.
        try { AudioTrack t = track; if (t != null) t.write(pcm, 0, pcm.length); }
        catch (Exception ignored) {}
        finally { pending.decrementAndGet(); }
      });
    } catch (Exception e) { pending.decrementAndGet(); }
  }

  /**
   * Length is seconds times RATE, rounded: .022 s gives 970 samples. A linear attack lasts about
   * 132 samples, an exponential decay runs over the whole clip, and a short fade at the end avoids
   * a click. A second harmonic is mixed in at 0.18, and the result is scaled by volume, VOLUME and
   * Short.MAX_VALUE.
   */
  private static short[] tone(double freq, double seconds, double volume, double decay) {
    int n = Math.max(1, (int) Math.round(seconds * RATE));
    short[] out = new short[n];
    int attack = Math.max(1, (int) Math.round(0.003 * RATE));
    for (int i = 0; i < n; i++) {
      double t = i / (double) RATE;
      double env = Math.exp(-decay * t);
      double a = Math.min(1.0, i / (double) attack);
      double fade = Math.min(1.0, (n - i) / 265.6);
      double s = Math.sin(2 * Math.PI * freq * t) * env * a * fade;
      s += Math.sin(2 * Math.PI * freq * 2 * t) * 0.18 * env * a * fade;
      out[i] = clamp(s * volume * VOLUME * Short.MAX_VALUE);
    }
    return out;
  }

  /**
   * A fixed seed makes the noise the same on every init; a one-pole smoothing filter (0.72 old,
   * 0.28 new) takes out the harsh highs, and a decaying 190 Hz sine is added under it.
   */
  private static short[] thud(double seconds) {
    int n = Math.max(1, (int) Math.round(seconds * RATE));
    short[] out = new short[n];
    Random rnd = new Random(20261209L);
    double low = 0;
    for (int i = 0; i < n; i++) {
      double t = i / (double) RATE;
      double env = Math.exp(-60 * t);
      double noise = rnd.nextDouble() * 2 - 1;
      low = low * 0.72 + noise * 0.28;
      double s = low * 0.75 + Math.sin(2 * Math.PI * 190 * t) * 0.55 * Math.exp(-22 * t);
      out[i] = clamp(s * env * 0.55 * VOLUME * Short.MAX_VALUE);
    }
    return out;
  }

  /**
   * Three short rising notes are followed by three longer notes played in turn, 1.26 s in all,
   * which is 55566 samples.
   */
  private static short[] winArpeggio() {
    double[] notes = {523.25, 659.25, 783.99, 1046.50};
    short[] a = tone(notes[0], .10, .50, 13);
    short[] b = tone(notes[1], .10, .52, 13);
    short[] c = tone(notes[2], .10, .54, 13);
    short[] d = tone(notes[3], .32, .34, 6);
    short[] e = tone(notes[2], .32, .26, 7);
    short[] f = tone(notes[1], .32, .22, 7);
    return join(a, b, c, join(d, e, f));
  }

  /**
   * Concatenates the clips in argument order into one new array.
   */
  private static short[] join(short[]... parts) {
    int n = 0; for (short[] p : parts) n += p.length;
    short[] out = new short[n];
    int at = 0;
    for (short[] p : parts) { System.arraycopy(p, 0, out, at, p.length); at += p.length; }
    return out;
  }

  /**
   * Saturates instead of wrapping, so an overdriven sample clips rather than flipping sign.
   */
  private static short clamp(double v) {
    if (v > Short.MAX_VALUE) return Short.MAX_VALUE;
    if (v < Short.MIN_VALUE) return Short.MIN_VALUE;
    return (short) Math.round(v);
  }
}
