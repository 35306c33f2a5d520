/*
 * Keeps a progress value clamped to 0 through max and draws it as an arc on a ring drawable set as
 * the background of a view in the container. It also writes the value to a label, as a count or as
 * a percentage. The colour and listener setters only change the drawable or the container.
 */
package com.quavaren.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * A progress ring drawn on a view inside a container, with a label that shows the percentage;
 * the container is shown/hidden and tapping it reports to the listener.
 */
public class ProgressRingController {
    public interface OnClickListener {
        void onClick(ProgressRingController controller);
    }

    private final View _container;
    private final TextView _label;
    private final boolean _showPercent;
    /**
     * Owned by this controller and redrawn through invalidateSelf after each change.
     */
    private final RingDrawable _ring = new RingDrawable();
    private int _max = 100;
    private int _progress;

    /** showPercent: the label shows the progress as a percentage of max. */
    public ProgressRingController(View container, int progressViewId, int labelViewId, boolean showPercent) {
        _container = container;
        _label = container.findViewById(labelViewId);
        _showPercent = showPercent;
        container.findViewById(progressViewId).setBackground(_ring);
    }

    public void setMax(int max) {
        // Max is at least 1, so the divisions in setProgress never divide by zero; the current
        // progress is then clamped again to the new max.
        _max = Math.max(1, max);
        setProgress(_progress);
    }

    public void setTextColor(int color) {
        _label.setTextColor(color);
    }

    public void setProgressColors(int progressColor, int trackColor) {
        _ring.progressColor = progressColor;
        _ring.trackColor = trackColor;
        _ring.invalidateSelf();
    }

    public void setOnClickListener(final OnClickListener listener) {
        _container.setOnClickListener(listener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ProgressRingController.this);
            }
        });
    }

    public void setProgress(int progress) {
        // With max 200, a progress of 250 is clamped to 200, which draws a full ring; a progress
        // of 50 gives fraction 0.25 and label 25%.
        _progress = Math.max(0, Math.min(progress, _max));
        _ring.fraction = _progress / (float) _max;
        _ring.invalidateSelf();
        // The percentage uses integer division, so 1 of 3 shows 33%.
        _label.setText(_showPercent ? String.format(Locale.getDefault(), "%d%%", _progress * 100 / _max) : String.valueOf(_progress));
    }


    public void show() {
        _container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        _container.setVisibility(View.GONE);
    }

    private static class RingDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF oval = new RectF();
        int progressColor = 0xff2196f3;
        int trackColor = 0xffcccccc;
        float fraction;

        @Override
        public void draw(Canvas canvas) {
            // The stroke is a tenth of the shorter side and at least 2 px, so a 100 by 80 view
            // gets 8.
            float stroke = Math.max(2f, Math.min(getBounds().width(), getBounds().height()) / 10f);
            oval.set(getBounds());
            // A stroke is drawn centred on the oval, so insetting by a full stroke leaves half a
            // stroke of margin.
            oval.inset(stroke, stroke);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(trackColor);
            canvas.drawOval(oval, paint);
            paint.setColor(progressColor);
            // The arc starts at the top (-90 degrees) and sweeps clockwise by the given fraction
            // of a full circle.
            canvas.drawArc(oval, -90, 360 * fraction, false, paint);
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
            // Translucent because only the ring is painted and the rest of the bounds stays
            // see-through.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
