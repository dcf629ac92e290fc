/*
 * Lays out one string with Android's text classes and rasterizes it into an int pixel array for a
 * texture. The constructor decodes UTF-8 bytes, stores the style options, detects right-to-left
 * text and calls prepare. prepare resolves the typeface through FontCache, configures a TextPaint,
 * builds a StaticLayout and fills GlyphMetrics with sizes, bearings, texture dimensions and
 * advance. getGlyphMetrics exposes those numbers through a static array. render draws the prepared
 * layout into a bitmap sized from the texture dimensions and depends on the paint, layout and
 * metrics that prepare left behind.
 */
package com.tordavan.epsfont;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.tordavan.nativeplugin.NativePlugin;

import java.nio.IntBuffer;
import java.nio.charset.Charset;

public class FontJob
{
  /**
   * Pixel measurements written by prepare and read by render and getGlyphMetrics; the texture
   * sizes are the glyph sizes after calculateTextureSize rounds them.
   */
  class GlyphMetrics
  {
    public float advanceX;
    public float bearingX;
    public float bearingY;
    public int glyphHeight;
    public int glyphWidth;
    public float renderYOffset;
    public int textureHeight;
    public int textureWidth;
  }

  static class TextMetrics
  {
    private static final int ADVANCEX = 3;
    private static final int ASCENT = 1;
    private static final int DESCENT = 2;
    private static final int HEIGHT = 0;
  }

  /**
   * Static, so every getGlyphMetrics call on any FontJob overwrites the numbers an earlier caller
   * received.
   */
  static float[] glyphMetricBuf = new float[9];
  private int alignment;
  private int ascender;
  private int descender;
  private String fontName;
  private int fontSize;
  private int fontWeight;
  public GlyphMetrics glyphMetrics;
  private boolean isAlphaTexture;
  private boolean isBlackOnWhite;
  private boolean isRTL;
  private float dropShadowHeight;
  private float outlineWidth;
  private StaticLayout layout;
  private int maxHeightPixels;
  private int maxWidthPixels;
  private TextPaint paint;
  private boolean packedAtlasTexture;
  /**
   * Extra pixels added to glyph width and height; when nonzero the constructor forces outline and
   * drop shadow to zero.
   */
  private int signedDistanceField;
  private String text;
  private int textureAlign;
  private int textureID;
  private float transformX;
  private int renderMode;
	
  public FontJob(byte[] pText, String pFontName, int pFontSize, int pFontWeight, 
			 boolean pIsAlphaTexture, boolean pIsBlackOnWhite, boolean pPackedAtlasTexture, 
			 float pOutlineWidth, float pDropShadowHeight, 
			 float pTransformX, 
			 int pRenderMode, int pSignedDistanceField, int pAlignment, 
			 int pMaxWidthPixels, int pMaxHeightPixels, int pTextureAlign, int pTextureID) {
    this.text = new String(pText, Charset.forName("UTF-8"));
    this.fontName = pFontName;
    this.fontSize = pFontSize;
    this.fontWeight = pFontWeight;
    this.isAlphaTexture = pIsAlphaTexture;
    this.isBlackOnWhite = pIsBlackOnWhite;
    this.alignment = pAlignment;
    this.maxWidthPixels = pMaxWidthPixels;
    this.maxHeightPixels = pMaxHeightPixels;
    this.textureID = pTextureID;
    this.textureAlign = pTextureAlign;
    this.packedAtlasTexture = pPackedAtlasTexture;
    this.renderMode = pRenderMode;
		
    this.transformX = pTransformX;
    // Detected before prepare so render can choose the sign of the horizontal outline offset.
    this.isRTL = IsRTL(this.text);
		
    // With a signed distance field, padding comes only from the field, because outline and shadow
    // sizes are zeroed.
    if (pSignedDistanceField != 0) {
      this.outlineWidth = 0.0F;
      this.dropShadowHeight = 0.0F;
      this.signedDistanceField = pSignedDistanceField;
    } else {
      this.outlineWidth = pOutlineWidth;
      this.dropShadowHeight = pDropShadowHeight;
      this.signedDistanceField = 0;
    }
		
    this.glyphMetrics = new GlyphMetrics();
    this.glyphMetrics.bearingX = 0.0F;
    this.glyphMetrics.bearingY = 0.0F;
    this.glyphMetrics.renderYOffset = 0.0F;
		
    // Must run last, because it reads every field assigned above.
    prepare();
  }

  /**
   * Slots: 0 glyph width, 1 glyph height, 2 bearingX, 3 bearingY, 4 texture width, 5 texture
   * height, 6 advance, 7 ascender, 8 descender; the same static array is returned each time.
   */
  public float[] getGlyphMetrics() 
  {
    glyphMetricBuf[0] = this.glyphMetrics.glyphWidth;
    glyphMetricBuf[1] = this.glyphMetrics.glyphHeight;
    glyphMetricBuf[2] = this.glyphMetrics.bearingX;
    glyphMetricBuf[3] = this.glyphMetrics.bearingY;
    glyphMetricBuf[4] = this.glyphMetrics.textureWidth;
    glyphMetricBuf[5] = this.glyphMetrics.textureHeight;
    glyphMetricBuf[6] = this.glyphMetrics.advanceX;
    glyphMetricBuf[7] = this.ascender;
    glyphMetricBuf[8] = this.descender;
    return glyphMetricBuf;
  }

  /**
   * Loads a font with an explicit path into FontCache so later lookups by the same file name can
   * find it.
   */
  public static void addFontCache(String fontFileName, String fontFilePath, int fontWeightHint) {
    FontCache.get(fontFileName, fontFilePath, fontWeightHint, NativePlugin.getActivity());
  }

  /**
   * Tries name plus ".ttf", then ".otf", both with an empty path, then a system family by that
   * name, and last FontCache with a null name; an empty name skips straight to the last step.
   */
  private static Typeface getCachedTypeface(String fontFileName, int fontWeightHint) {
    Typeface t = null;
    if (fontFileName.length() > 0) {
      t = FontCache.get(fontFileName + ".ttf", "", fontWeightHint, NativePlugin.getActivity());
      if(t==null){
	 t = FontCache.get(fontFileName + ".otf", "", fontWeightHint, NativePlugin.getActivity());
	 if(t==null){
            t = Typeface.create(fontFileName, Typeface.NORMAL);
	 }
      }
    }
    if(t == null) {
      t = FontCache.get(null, null, fontWeightHint, NativePlugin.getActivity());  
    }
    return t;
  }
  
  /**
   * getTextBounds reports the top of the "H" ink as a negative offset above the baseline, so
   * negating it gives the height: top -14 returns 14.
   */
  public static int getCapHeight(String fontName, int fontSize, int fontWeight) {
    TextPaint _paint = new TextPaint();
    Typeface t = getCachedTypeface(fontName, fontWeight);
    if (t != null) _paint.setTypeface(t);
    _paint.setTextSize(fontSize);
    Rect bounds = new Rect(0, 0, 0, 0);
    _paint.getTextBounds("H", 0, 1, bounds);
    return -bounds.top;
  }

  /**
   * Returns true at the first char in any of the four right-to-left classes; chars are tested one
   * UTF-16 unit at a time.
   */
  private boolean IsRTL(String pText) {
    for (int i = 0; i < pText.length(); i++) {
      byte dir = Character.getDirectionality(pText.charAt(i));
      if ((dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT) || 
	  (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) || 
	  (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING) || 
	  (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)) {
	return true;
      }
    }
    return false;
  }
	
  /**
   * Any exception is caught and ignored, so the metrics keep whatever values had been set before
   * it was thrown.
   */
  private void prepare() {
    try {
      this.paint = new TextPaint();
      Typeface t = getCachedTypeface(fontName, fontWeight);
      if (t != null) this.paint.setTypeface(t);
      // A size of zero or less leaves the paint's default text size.
      if (this.fontSize > 0) this.paint.setTextSize(this.fontSize);
      this.paint.setAntiAlias(true);
      this.paint.setSubpixelText(true);
      this.paint.setLinearText(true);
      this.paint.setTextScaleX(this.transformX);
      this.paint.setFakeBoldText(false);
      this.paint.setAlpha(255);
			
      if (this.dropShadowHeight != 0.0F) {
      	this.paint.setShadowLayer(0.01F, 0.0F, this.dropShadowHeight, Color.argb(255, 127, 127, 127));
      }
			
      if (this.outlineWidth != 0.0F) {
        this.paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the glyph edge, so doubling the width makes the outline reach
        // outlineWidth beyond the edge.
        this.paint.setStrokeWidth(2.0F * this.outlineWidth);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
      }
			
      float lineWidth = StaticLayout.getDesiredWidth(this.text, this.paint);
			
      this.glyphMetrics.glyphWidth = (int)Math.ceil(lineWidth);
			
      Layout.Alignment layoutAlignment = Layout.Alignment.ALIGN_NORMAL;
      // 1 selects centre, 2 opposite, and any other value normal alignment.
      if (this.alignment == 1) {
        layoutAlignment = Layout.Alignment.ALIGN_CENTER;
      } else if (this.alignment == 2) {
        layoutAlignment = Layout.Alignment.ALIGN_OPPOSITE;
      }
      // Outline padding goes on both sides, then the field padding: 50.3 rounds up to 51, outline
      // 2 makes 55, field 8 makes 63.
      this.glyphMetrics.glyphWidth = (int)(this.glyphMetrics.glyphWidth + 2.0F * this.outlineWidth);
      this.glyphMetrics.glyphWidth += this.signedDistanceField;
			
      // Clamped to the maximum and then raised to at least 1, so a maximum of zero or less still
      // yields a width of 1.
      if (this.glyphMetrics.glyphWidth > this.maxWidthPixels) {
        this.glyphMetrics.glyphWidth = this.maxWidthPixels;
      }
      if (this.glyphMetrics.glyphWidth <= 0) {
        this.glyphMetrics.glyphWidth = 1;
      }
 			
      // Text wider than this width wraps, which increases layout.getHeight used for non-atlas
      // height.
      this.layout = new StaticLayout(this.text, this.paint, this.glyphMetrics.glyphWidth, layoutAlignment, 1.0F, 0.0F, false);
			
      Paint.FontMetricsInt fm = this.paint.getFontMetricsInt();
      this.ascender = (-fm.ascent);
      this.descender = fm.descent;
      // Android text draw baseline always starts at y=0, so need to translate renderingYOffset up by -ascent to render at top.
      if (this.packedAtlasTexture) {
        // Atlas glyphs use the ink bounds of the string: with ascent 20 and bounds top -15,
        // bearingY is 15 and renderYOffset is 5.
        Rect r = new Rect(0, 0, 0, 0);
        this.paint.getTextBounds(this.text, 0, this.text.length(), r);
        this.glyphMetrics.bearingX = r.left;
        this.glyphMetrics.bearingY = (-r.top);
        // Recomputed from the ink width with the same outline and field padding, replacing the
        // width set above.
        this.glyphMetrics.glyphWidth = (r.right - r.left);
        this.glyphMetrics.glyphWidth = (int)(this.glyphMetrics.glyphWidth + 2.0F * this.outlineWidth);
        this.glyphMetrics.glyphWidth += this.signedDistanceField;
        this.glyphMetrics.glyphHeight = (r.bottom - r.top);
        this.glyphMetrics.renderYOffset = (r.top + this.ascender);
      } else {
        this.glyphMetrics.glyphHeight = this.layout.getHeight();
        this.glyphMetrics.bearingY = 0.0F;
        this.glyphMetrics.renderYOffset = 0.0F;
      }
			
      // The field contributes half its size, using integer division: a field of 9 adds 4.
      this.glyphMetrics.bearingY += this.outlineWidth + this.signedDistanceField / 2;
      // The shadow pads only once while the outline pads both sides; the float sum is truncated,
      // so shadow 1.5 with outline 1 adds 3.
      this.glyphMetrics.glyphHeight += (int)(this.dropShadowHeight + 2.0F * this.outlineWidth);
      this.glyphMetrics.glyphHeight += this.signedDistanceField;
			
      if (this.glyphMetrics.glyphHeight > this.maxHeightPixels) {
        this.glyphMetrics.glyphHeight = this.maxHeightPixels;
      }
      if (this.glyphMetrics.glyphHeight <= 0) {
        this.glyphMetrics.glyphHeight = 1;
      }
			
      if (this.packedAtlasTexture) {
        // Alignment 1 leaves sizes unchanged, so atlas textures are the glyph width plus one
        // column by the glyph height.
        this.glyphMetrics.textureWidth = calculateTextureSize(this.glyphMetrics.glyphWidth + 1, 1);
        this.glyphMetrics.textureHeight = calculateTextureSize(this.glyphMetrics.glyphHeight, 1);
      } else {
        this.glyphMetrics.textureWidth = calculateTextureSize(this.glyphMetrics.glyphWidth, this.textureAlign);
        this.glyphMetrics.textureHeight = calculateTextureSize(this.glyphMetrics.glyphHeight, this.textureAlign);
      }
			
      // The advance sums per-char widths from the paint and carries none of the outline or field
      // padding.
      float[] widthArray = new float[this.text.length()];
      int count = this.paint.getTextWidths(this.text, widthArray);
      this.glyphMetrics.advanceX = 0.0F;
      for (int j = 0; j < count; j++) {
        this.glyphMetrics.advanceX += widthArray[j];
      }
    } catch (Exception e) {
    }
  }
	
  /**
   * The bitmap is the texture size minus the field padding, at least 1 on each side; returns the
   * pixels, or null if a step throws.
   */
  public int[] render(int pPlatformBufferPtr, int pBufferSizeLimitInBytes) {
    try {
      int bitmapWidth = Math.max(1, this.glyphMetrics.textureWidth - this.signedDistanceField);
      int bitmapHeight = Math.max(1, this.glyphMetrics.textureHeight - this.signedDistanceField);
			
      Bitmap b = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(b);
      if (this.isRTL) {
          // Shifts the ink to the origin by removing bearingX and renderYOffset, then moves down
          // by the outline so the stroke stays in the bitmap; right-to-left text moves left by the
          // outline instead of right.
          c.translate(-this.glyphMetrics.bearingX - this.outlineWidth - 0.5F, -this.glyphMetrics.renderYOffset + this.outlineWidth);
      } else {
          c.translate(-this.glyphMetrics.bearingX + this.outlineWidth - 0.5F, -this.glyphMetrics.renderYOffset + this.outlineWidth);
      }

      this.paint.setAntiAlias(true);
      this.paint.setSubpixelText(true);
      this.paint.setLinearText(true);
      this.paint.setTextScaleX(this.transformX);
      this.paint.setFakeBoldText(false);

      if (this.outlineWidth != 0.0F) {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2.0F * this.outlineWidth);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        // The gray stroke is drawn first, then the style returns to FILL so the fill pass covers
        // its inner half.
        this.paint.setARGB(255, 127, 127, 127);
        this.layout.draw(c);
        this.paint.setStyle(Paint.Style.FILL);
      }
			
      // The fill color comes from isBlackOnWhite: black when it is set, otherwise white.
      if (this.isBlackOnWhite) {
        this.paint.setARGB(255, 0, 0, 0);
      } else {
        this.paint.setARGB(255, 255, 255, 255);
      }

      this.layout.draw(c);
  		
      int[] out = new int[bitmapWidth * bitmapHeight];
      // ARGB_8888 uses four bytes per pixel, so one int per pixel fills the array of width times
      // height.
      b.copyPixelsToBuffer(IntBuffer.wrap(out));
			
      // Frees the pixel memory, which is only done after the copy has completed.
      b.recycle();
			
      return out;
    } catch (Exception e) {
    }
    return null;
  }
  
  /**
   * An alignment above 1 rounds up to its multiple, 0 or 1 returns the size unchanged, and a
   * negative value rounds up to the next power of two.
   */
  private int calculateTextureSize(int pMinimumAxisSize, int pTextureAlignment) {
    int axisSize = pMinimumAxisSize;
    if(pTextureAlignment > 1) {
      // round up to a multiple of the alignment
      int i = pTextureAlignment - 1;
      // (size + a - 1) & ~(a - 1) rounds up only when the alignment is a power of two; 100 with
      // alignment 16 gives 115 & ~15 = 112.
      axisSize = (axisSize + i) & ~i;
    } else if (pTextureAlignment < 0) {
      // round up to the next power of two
      int i = axisSize - 1;
      // Smearing the high bit downward turns 99 (from size 100) into 127, so adding one gives 128;
      // a size of 128 stays 128.
      i |= i >> 1;
      i |= i >> 2;
      i |= i >> 4;
      i |= i >> 8;
      i |= i >> 16;
      axisSize = i + 1;
      // A size of 0 smears to all ones and wraps to 0, and sizes above 2^30 overflow to negative;
      // both become 1.
      if (axisSize <= 0) axisSize = 1;
    }
    return axisSize;
  }
}
