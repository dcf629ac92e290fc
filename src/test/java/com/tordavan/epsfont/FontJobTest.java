/*
 * Checks the float array that FontJob.getGlyphMetrics returns, and the pixels it renders, against
 * values measured with a 32 px TextPaint of the same face. Every case builds a job for the text
 * Hello through one helper. The helper varies only the face, ink colour, outline, shadow,
 * distance-field size, packing, width limit and texture alignment. setUp constructs a NativePlugin
 * first, so NativePlugin.getActivity has an activity to hand to FontCache, and then registers
 * DejaVu Sans Mono under its own path.
 */
package com.tordavan.epsfont;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.tordavan.nativeplugin.NativePlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FontJobTest {
    private static final String MONO = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf";

    @Before
    public void setUp() {
        new NativePlugin(Robolectric.buildActivity(Activity.class).setup().get());
        FontJob.addFontCache(MONO, MONO, 0);
    }

    private static float[] metrics(String font, float outline, float shadow, int sdf, boolean packed,
                                   int maxWidth, int textureAlign) {
        // Cloned so that each case holds its own copy while it compares arrays from several jobs.
        return job(font, true, outline, shadow, sdf, packed, maxWidth, textureAlign).getGlyphMetrics().clone();
    }

    private static FontJob job(String font, boolean blackOnWhite, float outline, float shadow, int sdf,
                               boolean packed, int maxWidth, int textureAlign) {
        // Positions varied here: 6 ink colour, 7 packing, 8 outline, 9 shadow, 12 distance-field
        // size, 14 width limit and 16 texture alignment. The size stays at 32.
        return new FontJob("Hello".getBytes(StandardCharsets.UTF_8), font, 32, 0, false, blackOnWhite, packed,
                outline, shadow, 1.0f, 0, sdf, 0, maxWidth, 1024, textureAlign, 1);
    }

    private static TextPaint paint(Typeface typeface) {
        TextPaint p = new TextPaint();
        p.setTypeface(typeface);
        p.setTextSize(32);
        return p;
    }

    @Test
    public void glyphMetricsComeInTheirOrder() {
        // An empty font name yields the default face, which is why the ascent and descent are
        // compared with Typeface.DEFAULT.
        FontJob job = job("", true, 0, 0, 0, false, 1024, 1);
        float[] m = job.getGlyphMetrics();
        FontJob.GlyphMetrics g = job.glyphMetrics;
        // Slots 0 to 6 mirror the job's glyphMetrics fields in this order. Slot 7 is the ascent as
        // a positive number and slot 8 the descent.
        assertArrayEquals(new float[]{g.glyphWidth, g.glyphHeight, g.bearingX, g.bearingY, g.textureWidth,
                g.textureHeight, g.advanceX}, Arrays.copyOf(m, 7), 0f);
        Paint.FontMetricsInt fm = paint(Typeface.DEFAULT).getFontMetricsInt();
        assertEquals(-fm.ascent, m[7], 0f);
        assertEquals(fm.descent, m[8], 0f);
        // With no width limit in play, the glyph width is the advance rounded up, so an advance of
        // 80.3 gives 81.
        assertEquals(Math.ceil(m[6]), m[0], 0f);
        assertTrue(m[1] >= m[7] + m[8]);
    }

    @Test
    public void widthLimitAndTextureAlignment() {
        // The width is capped at 50. Alignment 16 rounds the texture up to a multiple of 16, so 50
        // becomes 64 and a height of 38 would become 48.
        float[] m = metrics("", 0, 0, 0, false, 50, 16);
        assertEquals(50, m[0], 0f);
        assertEquals(64, m[4], 0f);
        assertEquals(Math.ceil(m[1] / 16) * 16, m[5], 0f);
        // Alignment -1 asks for powers of two: 50 becomes 64, and a height of 38 becomes
        // highestOneBit(38) * 2 = 64.
        m = metrics("", 0, 0, 0, false, 50, -1);
        assertEquals(64, m[4], 0f);
        assertEquals(Integer.highestOneBit((int) m[1]) * 2, m[5], 0f);
    }

    @Test
    public void signedDistanceFieldTurnsOutlineAndShadowOff() {
        float[] plain = metrics("", 0, 0, 0, false, 1024, 1);
        float[] field = metrics("", 3, 5, 4, false, 1024, 1);
        // With a distance field set, outline 3 and shadow 5 change nothing, and the result equals
        // that of the field-only job.
        assertArrayEquals(metrics("", 0, 0, 4, false, 1024, 1), field, 0f);
        // A field of 4 adds 4 to both width and height and puts bearingY at 2.
        assertEquals(plain[0] + 4, field[0], 0f);
        assertEquals(plain[1] + 4, field[1], 0f);
        assertEquals(2, field[3], 0f);
        float[] outlined = metrics("", 3, 5, 0, false, 1024, 1);
        // Without a field, the height grows by the shadow plus twice the outline: 5 + 2 * 3 = 11.
        assertEquals(plain[1] + 5 + 6, outlined[1], 0f);
    }

    @Test
    public void packedAtlasFitsTheInkBounds() {
        float[] m = metrics("", 0, 0, 0, true, 1024, 64);
        Rect r = new Rect();
        paint(Typeface.DEFAULT).getTextBounds("Hello", 0, 5, r);
        // When packed, alignment 64 has no effect. The texture is one column wider than the ink
        // box and exactly as high, and the bearings are the box's left edge and its top above the
        // baseline.
        assertArrayEquals(new float[]{r.width(), r.height(), r.left, -r.top, r.width() + 1, r.height()},
                Arrays.copyOf(m, 6), 0f);
    }

    @Test
    public void renderGivesOneInkedPixelPerTexelLessTheField() {
        for (boolean blackOnWhite : new boolean[]{true, false}) {
            // A field of 2 is trimmed off the rendered pixels, so a 70 x 40 texture gives 68 * 38
            // = 2584 ints.
            FontJob job = job("", blackOnWhite, 0, 0, 2, false, 1024, 1);
            float[] m = job.getGlyphMetrics();
            int[] pixels = job.render(0, 0);
            assertEquals(((int) m[4] - 2) * ((int) m[5] - 2), pixels.length);
            int solid = 0;
            for (int p : pixels) {
                // Pixels are premultiplied RGBA bytes: red is 0 in black ink and equals alpha in white.
                assertEquals(blackOnWhite ? 0 : p >>> 24, p & 0xFF);
                if (p >>> 24 == 0xFF) solid++;
            }
            // More than 50 fully opaque pixels shows that solid glyph ink was drawn and not only
            // soft edges.
            assertTrue(solid > 50);
        }
    }

    @Test
    public void fontCacheServesRegisteredFontElseTheDefaultFace() {
        float mono = paint(Typeface.createFromFile(MONO)).measureText("Hello");
        float fallback = paint(Typeface.DEFAULT).measureText("Hello");
        // The two faces must differ by more than 10 px, so that the lookups below, held to 2 px,
        // can tell which face was used.
        assertNotEquals(mono, fallback, 10f);
        assertEquals(mono, metrics("DejaVuSansMono", 0, 0, 0, false, 1024, 1)[6], 2f);
        assertEquals(fallback, metrics("NoSuchFont", 0, 0, 0, false, 1024, 1)[6], 2f);
        // With no name or path, the argument 7 is expected to give a face of weight 700.
        assertEquals(700, FontCache.get(null, null, 7, NativePlugin.getActivity()).getWeight());
    }

    @Test
    public void capHeightIsTheHeightOfH() {
        // DejaVu's capitals stand 0.729 em high.
        assertEquals(0.729 * 32, FontJob.getCapHeight("DejaVuSansMono", 32, 0), 1.0);
        // 0.729 × 64 ≈ 46.7. A cap height that did not scale with the size would fail here.
        assertEquals(0.729 * 64, FontJob.getCapHeight("DejaVuSansMono", 64, 0), 1.0);
    }
}
