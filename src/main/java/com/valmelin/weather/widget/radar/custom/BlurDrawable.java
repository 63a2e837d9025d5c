/*
 * Paints a source bitmap through a two-pass box blur whose radius can change at run time.
 * setRadius stores the radius and invalidates the drawable. draw then rebuilds the blurred bitmap
 * from the untouched source on every call. A horizontal pass followed by a vertical pass averages
 * each pixel over a square of side 2r+1. The static toBitmap helper turns any drawable into a
 * bitmap this class can take.
 */
package com.valmelin.weather.widget.radar.custom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap blurred with a box blur of the set radius.
 */
public class BlurDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float radius;

    public BlurDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Renders the drawable into a bitmap of its intrinsic size; a drawable without one (such as a
     * plain GradientDrawable) gets a 1 x 1 bitmap, which an image view stretches.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // getIntrinsicWidth/Height return -1 for drawables without a size, and the max with 1
        // keeps createBitmap from getting a non-positive size.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The float radius is rounded, so 0.4 gives 0 and draws the source unblurred, while 0.6
        // gives 1.
        canvas.drawBitmap(blur(bitmap, Math.round(radius)), 0, 0, paint);
    }

    private static Bitmap blur(Bitmap source, int r) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        // A radius of zero or below skips both passes. The bitmap is then only copied through the
        // pixel array.
        if (r > 0) {
            pixels = boxPass(pixels, w, h, r, true);
            pixels = boxPass(pixels, w, h, r, false);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** One box-blur pass along rows (horizontal) or columns, clamping at the edges. */
    private static int[] boxPass(int[] in, int w, int h, int r, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                long a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    // The index is clamped to the line's ends, so edge pixels repeat. With r=1 at
                    // i=0, k=-1 and k=0 both read pixel 0, and k=1 reads pixel 1.
                    int j = Math.min(len - 1, Math.max(0, i + k));
                    int c = in[horizontal ? line * w + j : j * w + line];
                    // The unsigned shift keeps alpha in 0..255. A signed shift of an opaque
                    // 0xFF... pixel would give a negative value.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // Every window holds exactly 2r+1 samples because of the clamping. Integer
                // division truncates each channel, e.g. red 10, 10 and 11 sum to 31, and 31/3 is
                // 10.
                int n = 2 * r + 1;
                out[horizontal ? line * w + i : i * w + line] =
                        (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        return out;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
