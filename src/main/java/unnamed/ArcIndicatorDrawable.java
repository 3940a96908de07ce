/*
 * Draws a circular arc indicator on a canvas, with segments given as fractions of one full turn.
 * prepareDraw moves the origin to the centre of the bounds, turns the canvas so angle 0 points up,
 * and may mirror it. It then fills the shared fields strokeWidth, dotRadius, arcRadius, roundCaps
 * and progress from the spec and an animation fraction. drawSegment and drawDot read those fields,
 * so prepareDraw must run before any segment is drawn. A segment too short for a full arc is drawn
 * as a single scaled rounded dot.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public final class ArcIndicatorDrawable extends IndicatorDrawable {
    public float strokeWidth;
    public float dotRadius;
    public float arcRadius;
    public boolean roundCaps;
    public float progress;

    /**
     * Scale factors map spec units to pixels. Example: size 40 and inset 4 give a total of 48, so
     * a 96-pixel-wide rect gives f2 = 2. f4 is half the total in spec units (40 / 2 + 4 = 24), and
     * both the translate and the clip use it.
     */
    @Override
    public final void prepareDraw(Canvas canvas, Rect rect, float f, boolean bl, boolean bl2) {
        float f2 = (float)rect.width() / (float)this.getTotalSize();
        float f3 = (float)rect.height() / (float)this.getTotalSize();
        float f4 = (float)((ArcIndicatorSpec)this.spec).size / 2.0f + (float)((ArcIndicatorSpec)this.spec).inset;
        canvas.translate((float)rect.left + f2 * f4, (float)rect.top + f3 * f4);
        // After this rotation, angle 0 of drawArc points to the top of the bounds rather than to
        // the right.
        canvas.rotate(-90.0f);
        canvas.scale(f2, f3);
        // A nonzero direction flips the y axis, so arcs sweep the other way round the circle.
        if (((ArcIndicatorSpec)this.spec).direction != 0) {
            canvas.scale(1.0f, -1.0f);
        }
        canvas.clipRect(-f4, -f4, f4, f4);
        // Caps are round only when the corner radius covers half the thickness. For example,
        // thickness 4 with cornerRadius 2 gives true. Otherwise butt caps are drawn and dots of
        // dotRadius round off the ends.
        this.roundCaps = ((ArcIndicatorSpec)this.spec).thickness / 2 <= ((ArcIndicatorSpec)this.spec).cornerRadius;
        this.strokeWidth = (float)((ArcIndicatorSpec)this.spec).thickness * f;
        this.dotRadius = (float)Math.min(((ArcIndicatorSpec)this.spec).thickness / 2, ((ArcIndicatorSpec)this.spec).cornerRadius) * f;
        // The radius sits in the middle of the stroke, for example (40 - 4) / 2 = 18. While
        // showing or hiding, the steps below move it in or out by up to half the thickness.
        this.arcRadius = (float)(((ArcIndicatorSpec)this.spec).size - ((ArcIndicatorSpec)this.spec).thickness) / 2.0f;
        // Show behaviour 2 or hide behaviour 1 pushes the ring outward as f falls. For example, f
        // = 0.5 with thickness 4 adds 1 to the radius.
        if ((bl || bl2) && (bl && ((ArcIndicatorSpec)this.spec).showBehavior == 2 || bl2 && ((ArcIndicatorSpec)this.spec).hideBehavior == 1)) {
            this.arcRadius += (1.0f - f) * (float)((ArcIndicatorSpec)this.spec).thickness / 2.0f;
        } else if (bl && ((ArcIndicatorSpec)this.spec).showBehavior == 1 || bl2 && ((ArcIndicatorSpec)this.spec).hideBehavior == 2) {
            // Show behaviour 1 or hide behaviour 2 pulls the ring inward by the same amount.
            this.arcRadius -= (1.0f - f) * (float)((ArcIndicatorSpec)this.spec).thickness / 2.0f;
        }
        // progress drops below 1 only while hiding with behaviour 3. drawSegment then squeezes
        // every segment into the last progress part of the turn.
        this.progress = bl2 && ((ArcIndicatorSpec)this.spec).hideBehavior == 3 ? f : 1.0f;
    }

    /**
     * The arc has no background track, so nothing is drawn here.
     */
    @Override
    public final void drawBackground(Canvas canvas, Paint paint, int n, int n2) {
    }

    /**
     * The dimension fields are passed as start and end fractions, the blend colour and equal start
     * and end gaps.
     */
    @Override
    public final void drawSegmentFromDimensions(Canvas canvas, Paint paint, ViewDimensions viewDimensions, int n) {
        this.drawSegment(canvas, paint, viewDimensions.offsetX, viewDimensions.offsetY, ThemeAttributes.blend(viewDimensions.maxWidth, n), viewDimensions.maxHeight, viewDimensions.maxHeight);
    }

    @Override
    public final void drawSegmentRange(Canvas canvas, Paint paint, float f, float f2, int n, int n2, int n3) {
        this.drawSegment(canvas, paint, f, f2, ThemeAttributes.blend(n, n2), n3, n3);
    }

    @Override
    public final int getIntrinsicWidth() {
        return this.getTotalSize();
    }

    @Override
    public final int getIntrinsicHeight() {
        return this.getTotalSize();
    }

    /**
     * f and f2 are the start and end fractions of a turn, n is the colour, and n2 and n3 are gaps
     * in pixels at the start and end. Each gap becomes an angle at arcRadius.
     */
    public final void drawSegment(Canvas canvas, Paint paint, float f, float f2, int n, int n2, int n3) {
        float f3;
        // The length wraps past the end of the turn: start 0.9 and end 0.1 give 0.2.
        float f4 = f2 >= f ? f2 - f : f2 + 1.0f - f;
        float f5 = f % 1.0f;
        // With partial progress, a segment that crosses 1 is drawn as two pieces. Only the outer
        // ends keep their gaps, and each piece maps into the shrunken range separately.
        if (this.progress < 1.0f && (f3 = f5 + f4) > 1.0f) {
            this.drawSegment(canvas, paint, f5, 1.0f, n, n2, 0);
            this.drawSegment(canvas, paint, 1.0f, f3, n, 0, n3);
            return;
        }
        // f3 is the angle that one dotRadius covers along the arc.
        f3 = (float)Math.toDegrees(this.dotRadius / this.arcRadius);
        // A segment starting at 0 with length at least 0.99 is stretched linearly by up to two dot
        // angles. At length exactly 1 this adds 2 * f3 / 360, so the end caps overlap and the ring
        // closes.
        float f6 = f5 == 0.0f && f4 >= 0.99f ? f4 + f3 * 2.0f / 360.0f * (f4 - 0.99f) / 0.01f : f4;
        // The start maps into [1 - progress, 1] and the length is scaled by progress. At progress
        // 1 both are unchanged.
        float f7 = Interpolation.lerp(1.0f - this.progress, 1.0f, f5);
        float f8 = Interpolation.lerp(0.0f, this.progress, f6);
        float f9 = (float)Math.toDegrees((float)n2 / this.arcRadius);
        float f10 = f8 * 360.0f - f9 - (float)Math.toDegrees((float)n3 / this.arcRadius);
        float f11 = f7 * 360.0f + f9;
        // If the gaps use up the whole sweep, nothing is drawn.
        if (f10 <= 0.0f) {
            return;
        }
        paint.setAntiAlias(true);
        paint.setColor(n);
        paint.setStrokeWidth(this.strokeWidth);
        float f12 = f3 * 2.0f;
        // A sweep shorter than two dot angles is drawn as one dot. Its size and position are
        // scaled by the sweep over 2 * f3.
        if (f10 < f12) {
            paint.setStyle(Paint.Style.FILL);
            this.drawDot(canvas, paint, f11 + f3 * (f10 / f12), this.dotRadius * 2.0f, this.strokeWidth, f10 / f12);
            return;
        }
        RectF rectF = new RectF(-this.arcRadius, -this.arcRadius, this.arcRadius, this.arcRadius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(this.roundCaps ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        // The arc is inset by f3 at each end, so the caps or dots stay within the computed sweep.
        canvas.drawArc(rectF, f11 + f3, f10 - f12, false, paint);
        // Butt caps have square ends, so full-size dots are drawn at both inset ends to round
        // them.
        if (!this.roundCaps && this.dotRadius > 0.0f) {
            paint.setStyle(Paint.Style.FILL);
            this.drawDot(canvas, paint, f11 + f3, this.dotRadius * 2.0f, this.strokeWidth, 1.0f);
            this.drawDot(canvas, paint, f11 + f10 - f3, this.dotRadius * 2.0f, this.strokeWidth, 1.0f);
        }
    }

    /**
     * Draws a rounded rectangle centred on the arc at angle f, turned to follow the arc and scaled
     * by f4 about its centre.
     */
    public final void drawDot(Canvas canvas, Paint paint, float f, float f2, float f3, float f4) {
        // The width is capped at strokeWidth and cut to a whole number. The corner radius below
        // shrinks in the same proportion.
        float f5 = (int)Math.min(f3, this.strokeWidth);
        float f6 = this.dotRadius * f5 / this.strokeWidth;
        float f7 = f2 / 2.0f;
        float f8 = Math.min(f7, f6);
        RectF rectF = new RectF(-f5 / 2.0f, -f2 / 2.0f, f5 / 2.0f, f7);
        canvas.save();
        canvas.translate((float)((double)this.arcRadius * Math.cos(Math.toRadians(f))), (float)((double)this.arcRadius * Math.sin(Math.toRadians(f))));
        canvas.rotate(f);
        canvas.scale(f4, f4);
        canvas.drawRoundRect(rectF, f8, f8, paint);
        canvas.restore();
    }

    /**
     * The full drawing box in spec units, also used as the intrinsic width and height.
     */
    public final int getTotalSize() {
        return ((ArcIndicatorSpec)this.spec).size + 2 * ((ArcIndicatorSpec)this.spec).inset;
    }

    public ArcIndicatorDrawable(IndicatorSpec indicatorSpec) {
        super(indicatorSpec);
    }
}
