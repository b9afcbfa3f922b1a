/*
 * Builds a Java Sound mixer entirely from dynamic proxies. The provider returns one shared Mixer
 * proxy whose handler reports Clip as its only kind of line, and each getLine call creates a new
 * Clip proxy with its own ClipHandler state. Opening a clip reads the audio only to count frames.
 * Starting it spawns a daemon thread that sleeps for the computed length, then fires STOP unless
 * stop or close came first. Methods the handlers don't name fall back to defaultValue.
 */
package harness;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test-only Java Sound mixer offering silent Clips, so MicroEmulator's Manager.createPlayer(in, "audio/x-wav")
 * works on machines without a sound card (CI): without it AudioSystem.getLine(Clip) throws
 * IllegalArgumentException("No line matching interface Clip ..."), which MicroEmulator does not catch.
 * Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider (test resources); select it as the
 * default with -Djavax.sound.sampled.Clip=harness.SilentMixerProvider.
 * A started clip "plays" for its real length, then sends STOP (MicroEmulator turns that into endOfMedia).
 */
public class SilentMixerProvider extends MixerProvider {
    /**
     * Shared by every clip and never reset here; it counts only starts that move an open, stopped
     * clip to running, so repeated starts or a start before open are not counted.
     */
    public static final AtomicInteger clipsStarted = new AtomicInteger();

    /**
     * Anonymous subclass because the Mixer.Info constructor is protected; getMixer compares
     * against this exact instance.
     */
    static final Mixer.Info INFO = new Mixer.Info("Silent", "harness", "silent test mixer", "1") { };
    private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(),
            new Class<?>[] {Mixer.class}, new MixerHandler());

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        // A null info is the request for a default mixer, so answering it lets this mixer serve as
        // the default; any other Info object is refused.
        if (info == null || info == INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("not ours: " + info);
    }

    /**
     * Fallback result for unhandled proxy methods; primitive return types get a boxed zero or
     * false because a proxy handler returning null for a primitive throws NullPointerException.
     */
    static Object defaultValue(Class<?> t) {
        if (t == boolean.class) return false;
        if (t == int.class) return 0;
        if (t == long.class) return 0L;
        if (t == float.class) return 0f;
        return null;
    }

    static final class MixerHandler implements InvocationHandler {
        private final Line.Info clipInfo = new Line.Info(Clip.class);

        public Object invoke(Object proxy, Method m, Object[] a) {
            switch (m.getName()) {
                case "getMixerInfo": return INFO;
                // With no argument the clip line is listed; with one, it is listed only if the
                // requested info matches clipInfo, that is, if the requested class is Clip or a
                // supertype such as DataLine.
                case "getSourceLineInfo": return a == null || ((Line.Info) a[0]).matches(clipInfo)
                        ? new Line.Info[] {clipInfo} : new Line.Info[0];
                case "getTargetLineInfo": return new Line.Info[0];
                case "getLineInfo": return new Line.Info(Mixer.class);
                // True only when the requested line class is Clip or a subtype of it.
                case "isLineSupported": return Clip.class.isAssignableFrom(((Line.Info) a[0]).getLineClass());
                case "getLine":
                    // The requested info is not inspected; each call yields a fresh clip with
                    // independent state.
                    return Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(),
                            new Class<?>[] {Clip.class}, new ClipHandler());
                case "getMaxLines": return -1;   // AudioSystem.NOT_SPECIFIED
                case "getSourceLines": case "getTargetLines": return new Line[0];
                case "getControls": return new javax.sound.sampled.Control[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == a[0];
                case "toString": return "SilentMixer";
                default: return defaultValue(m.getReturnType());
            }
        }
    }

    static final class ClipHandler implements InvocationHandler {
        private final List<LineListener> listeners = new ArrayList<>();
        /**
         * Volatile because the timer thread reads and clears running while caller threads set it.
         */
        private volatile boolean open, running;
        /**
         * Used until open supplies a format: 8000 Hz, 16-bit mono, signed, little-endian, so 2
         * bytes per frame.
         */
        private AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
        private long frames;
        private Clip self;

        public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
            // Kept so fire, including from the timer thread, can name the proxy as the event
            // source.
            self = (Clip) proxy;
            switch (m.getName()) {
                case "open":
                    if (a != null && a.length == 1) {            // open(AudioInputStream)
                        AudioInputStream in = (AudioInputStream) a[0];
                        format = in.getFormat();
                        byte[] all = in.readAllBytes();
                        // Consumes the whole stream; for example 16000 bytes at frame size 2 gives
                        // 8000 frames, and a frame size of 0 or -1 is treated as 1.
                        frames = all.length / Math.max(1, format.getFrameSize());
                    } else if (a != null && a.length == 4) {     // open(format, data, offset, size)
                        format = (AudioFormat) a[0];
                        frames = ((Integer) a[3]) / Math.max(1, format.getFrameSize());
                    }
                    // A no-argument open keeps the earlier format and frames, so a new clip opened
                    // this way has zero length.
                    open = true;
                    fire(LineEvent.Type.OPEN);
                    return null;
                case "close": open = false; running = false; fire(LineEvent.Type.CLOSE); return null;
                case "start":
                    // Ignored unless open and stopped, so no second timer thread is created.
                    if (!open || running) return null;
                    running = true;
                    clipsStarted.incrementAndGet();
                    fire(LineEvent.Type.START);
                    // For example 8000 frames at 8000 Hz gives 1000 ms; an unspecified frame rate
                    // of -1 counts as 1.
                    final long ms = (long) (frames * 1000 / Math.max(1f, format.getFrameRate()));
                    Thread t = new Thread(() -> {
                        try { Thread.sleep(ms); } catch (InterruptedException ignore) { }
                        // Checking running stops a second STOP from firing when stop or close
                        // already ended the clip during the sleep.
                        if (running) { running = false; fire(LineEvent.Type.STOP); }
                    }, "silent-clip");
                    // Daemon so pending timers cannot keep the JVM alive.
                    t.setDaemon(true);
                    t.start();
                    return null;
                // Any loop count is ignored: the clip plays once and then sends a single STOP.
                case "loop": return invoke(proxy, Clip.class.getMethod("start"), null);
                case "stop": if (running) { running = false; fire(LineEvent.Type.STOP); } return null;
                case "isOpen": return open;
                case "isRunning": case "isActive": return running;
                case "getFormat": return format;
                case "getFrameLength": return (int) frames;
                // For example 8000 frames at 8000 Hz gives 1,000,000 microseconds.
                case "getMicrosecondLength": return (long) (frames * 1000000L / Math.max(1f, format.getFrameRate()));
                case "getLineInfo": return new DataLine.Info(Clip.class, format);
                case "addLineListener": synchronized (listeners) { listeners.add((LineListener) a[0]); } return null;
                case "removeLineListener": synchronized (listeners) { listeners.remove(a[0]); } return null;
                case "getControls": return new javax.sound.sampled.Control[0];
                case "isControlSupported": return false;
                // Consistent with isControlSupported returning false: no control type exists.
                case "getControl": throw new IllegalArgumentException("no controls");
                case "getLevel": return -1f;
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == a[0];
                case "toString": return "SilentClip";
                default: return defaultValue(m.getReturnType());
            }
        }

        /**
         * Listeners are copied under the lock, then called outside it, so a listener may add or
         * remove listeners during update without a ConcurrentModificationException; the frame
         * position is always 0.
         */
        private void fire(LineEvent.Type type) {
            List<LineListener> copy;
            synchronized (listeners) { copy = new ArrayList<>(listeners); }
            for (LineListener l : copy) {
                l.update(new LineEvent(self, type, 0));
            }
        }
    }
}
