/*
 * Draws a filled half of an ellipse inscribed in the shape's bounds, on the side named by
 * Direction. draw builds a half-size rect on that side and scales the canvas by 2 across the
 * split. It then draws a 180-degree arc whose start angle faces the chosen side.
 */
package Classes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

class SemiCircleDrawable extends Shape {
    public enum Direction {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    private Paint paint;
    private int color;
    private RectF rectF;
    private Direction direction;

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // The paint passed in is recoloured and set to FILL here; the paint field is kept in step
        // only by the constructor and setColor.
        canvas.save();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        // The half-size rect is halved across the split: in width for LEFT and RIGHT, in height
        // for TOP and BOTTOM.
        RectF rect = direction == Direction.TOP || direction == Direction.BOTTOM
                ? new RectF(0, 0, getWidth(), getHeight() / 2) : new RectF(0, 0, getWidth() / 2, getHeight());
        if (direction == Direction.RIGHT) {
            rect.left = getWidth() / 2;
            rect.right = getWidth();
        } else if (direction == Direction.BOTTOM) {
            rect.top = getHeight() / 2;
            rect.bottom = getHeight();
        }

        // Doubling along the split axis stretches the half rect to the full width or height, so
        // the arc's oval spans the whole bounds.
        if (direction == Direction.LEFT || direction == Direction.RIGHT) {
            canvas.scale(2, 1);
            if (direction == Direction.RIGHT)
                canvas.translate(-rect.right / 2, 0);
        } else {
            canvas.scale(1, 2);
            if  (direction == Direction.BOTTOM)
                canvas.translate(0, -rect.bottom / 2);
        }

        rectF.set(rect);
        if (direction == Direction.LEFT) {
            // Angles run clockwise from the right. LEFT sweeps from 90 (bottom) through 180 to 270
            // (top), and the other branches turn the same sweep to face their side.
            canvas.drawArc(rectF, 90, 180, true, paint);
        } else if (direction == Direction.TOP) {
            canvas.drawArc(rectF, -180, 180, true, paint);
        } else if (direction == Direction.RIGHT) {
            canvas.drawArc(rectF, 270, 180, true, paint);
        } else if (direction == Direction.BOTTOM) {
            canvas.drawArc(rectF, 0, 180, true, paint);
        }
    }

    public SemiCircleDrawable(int color, Direction direction) {
        this.color = color;
        this.direction = direction;
        paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        rectF = new RectF();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
    }
}
