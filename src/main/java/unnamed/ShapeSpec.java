package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Round letter avatar: a filled circle of one colour with a white letter in its middle, used for
 * users without a photo in the sharing list. Built with
 * {@code ShapeSpec.builder().beginConfig().bold().endConfig().buildRound(letter, color)}.
 */
public class ShapeSpec extends Drawable {

    /** Palette the sharing list picks from by the hash of the user id. */
    public static final int[] MATERIAL_COLORS = {
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
            0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65,
            0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f, 0xff90a4ae
    };

    private final String text;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ShapeSpec(String text, int color, boolean bold) {
        this.text = text;
        shapePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // The radius is half the shorter side, so non-square bounds still give a whole circle. For
        // example, 96x64 bounds give a radius of 32.
        float radius = Math.min(r.width(), r.height()) / 2f;
        canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), radius, shapePaint);
        // The text size follows the radius, so the letter scales with the avatar: a radius of 32
        // gives 32 px text.
        textPaint.setTextSize(radius);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline until
        // the glyph is centred vertically.
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the circle takes the colour filter; the letter stays white.
        shapePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always translucent, because the corners outside the circle are left undrawn.
        return PixelFormat.TRANSLUCENT;
    }

    /** Collects the text style, then builds the round avatar. */
    public static class Builder {
        private boolean bold;

        /**
         * beginConfig and endConfig only return the builder. Only bold() changes what gets built.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public ShapeSpec buildRound(String text, int color) {
            return new ShapeSpec(text, color, bold);
        }
    }
}
