// Stand-in for the native side of com.pelvavio.lib.Capture (libCapture, the app's GL renderer and
// image processor, which is not in this project): a Robolectric shadow, listed in
// robolectric.properties. The renderer and the sound do nothing. The shots, the split settings,
// the filter and save do the real work, with javax.imageio.
package com.pelvavio.host;

import com.pelvavio.lib.Capture;
import com.pelvavio.splitcam.CamApplication;
import com.pelvavio.splitcam.SplitSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

@Implements(Capture.class)
public class ShadowCapture {
    /** SplitSettings.VERTICAL, package-private in the app: the split runs along Y. */
    static final int VERTICAL = 1;

    static Object owner;
    static final byte[][] shots = new byte[2][];
    static int ori, value = 50, blend, filter;

    @Implementation
    protected static void onCreate(Object context, Object assets, String docPath, String color) {
        owner = context;
    }

    @Implementation
    protected static void onResume() {
    }

    @Implementation
    protected static void onPause() {
    }

    @Implementation
    protected static void draw(int id) {
    }

    @Implementation
    protected static void surface(int id, int w, int h) {
    }

    @Implementation
    protected static void camera(int state) {
    }

    @Implementation
    protected static void frame(byte[] data, int w, int h, int rotation, boolean flip) {
    }

    @Implementation
    protected static void play(String file) {
    }

    @Implementation
    protected static synchronized void setJpeg(byte[] data, int stage) {
        shots[stage] = data.clone();
    }

    /** Reads the settings' fields by name, as native code does. */
    @Implementation
    protected static synchronized void setParams(SplitSettings p) {
        ori = intField(p, "mOri");
        value = intField(p, "mValue");
        blend = intField(p, "mBlend");
    }

    static int intField(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static synchronized void reset() {
        shots[0] = shots[1] = null;
    }

    @Implementation
    protected static synchronized void setFilter(int filter) {
        ShadowCapture.filter = filter;
    }

    /** Writes the joined image and its preview, then reports the result (0: saved) to the owner. */
    @Implementation
    protected static void save(String path, String previewPath, int previewWidth) {
        int result;
        try {
            result = join(path, previewPath, previewWidth);
        } catch (IOException e) {
            result = 2;
        }
        ((CamApplication) owner).callback(1, result, 0, null, null);
    }

    static int join(String path, String previewPath, int previewWidth) throws IOException {
        byte[] first, second;
        int o, v, b, f;
        synchronized (ShadowCapture.class) {
            first = shots[0];
            second = shots[1];
            o = ori;
            v = value;
            b = blend;
            f = filter;
        }
        if (first == null || second == null)
            return 1;
        BufferedImage a = ImageIO.read(new ByteArrayInputStream(first));
        BufferedImage c = ImageIO.read(new ByteArrayInputStream(second));
        if (a == null || c == null)
            return 2;
        int w = a.getWidth(), h = a.getHeight();
        // Shot 1 is scaled to shot 0's size; the result is drawn over it.
        BufferedImage out = scaled(c, w, h);
        int length = o == VERTICAL ? h : w;
        float split = length * v / 100f, seam = length * b / 100f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pos = o == VERTICAL ? y : x;
                // The weight of shot 1: 0 before the seam, 1 after it, rising across it.
                float t = seam > 0 ? Math.min(1f, Math.max(0f, (pos - split + seam / 2) / seam))
                        : (pos < split ? 0f : 1f);
                out.setRGB(x, y, applyFilter(mix(a.getRGB(x, y), out.getRGB(x, y), t), f));
            }
        }
        if (!ImageIO.write(out, "jpg", new File(path)))
            return 3;
        BufferedImage preview = scaled(out, previewWidth, Math.max(1, h * previewWidth / w));
        return ImageIO.write(preview, "jpg", new File(previewPath)) ? 0 : 3;
    }

    static BufferedImage scaled(BufferedImage src, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /** Filter 0 keeps the colours; every other index mixes in a tint of its own hue. */
    static int applyFilter(int rgb, int f) {
        if (f == 0)
            return rgb;
        return mix(rgb, Color.HSBtoRGB(f / 25f, 0.8f, 1f), 0.3f);
    }

    static int mix(int c0, int c1, float t) {
        int r = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = (c0 >> shift) & 0xff, b = (c1 >> shift) & 0xff;
            r |= Math.round(a + (b - a) * t) << shift;
        }
        return r;
    }
}
