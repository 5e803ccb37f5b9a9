package com.priratix.ganzhixingclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five stars in a row. The score may be fractional (a driver's grade of 4.5 fills four and a half
 * stars). A touch sets the score in whole stars and reports it; this only happens once a listener
 * is set, so bars that just show a grade stay fixed. setScore does not report.
 */
public class CustomRatingBar extends View {

    private static final int STAR_COUNT = 5;
    private static final int FILLED_COLOR = 0xFFFFB300;
    private static final int EMPTY_COLOR = 0xFFDDDDDD;

    private float score;
    private OnScoreChangedListener listener;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private float starWidth;

    public interface OnScoreChangedListener {
        void onScoreChanged(float score);
    }

    public CustomRatingBar(Context context) {
        super(context);
    }

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScore(float score) {
        this.score = Math.max(0, Math.min(STAR_COUNT, score));
        invalidate();
    }

    public void setOnScoreChanged(OnScoreChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24dp stars by default, each in a cell one and a half stars wide.
        float density = getResources().getDisplayMetrics().density;
        int star = (int) (24 * density);
        setMeasuredDimension(resolveSize(star * 3 / 2 * STAR_COUNT, widthMeasureSpec),
                resolveSize(star, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        starWidth = (float) w / STAR_COUNT;
        float radius = Math.min(starWidth, h) / 2f;
        starPath.reset();
        for (int i = 0; i < 10; i++) {
            // Points alternate between the outer radius and the inner one, starting at the top.
            float r = i % 2 == 0 ? radius : radius * 0.4f;
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float x = starWidth / 2f + (float) (r * Math.cos(angle));
            float y = h / 2f + (float) (r * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < STAR_COUNT; i++) {
            canvas.save();
            canvas.translate(starWidth * i, 0);
            paint.setColor(EMPTY_COLOR);
            canvas.drawPath(starPath, paint);
            float fill = Math.max(0, Math.min(1, score - i));
            if (fill > 0) {
                canvas.clipRect(0, 0, starWidth * fill, getHeight());
                paint.setColor(FILLED_COLOR);
                canvas.drawPath(starPath, paint);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null || starWidth <= 0) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The touched star and every star left of it are filled.
                int stars = (int) Math.ceil(event.getX() / starWidth);
                stars = Math.max(0, Math.min(STAR_COUNT, stars));
                if (stars != score) {
                    setScore(stars);
                    listener.onScoreChanged(stars);
                }
                return true;
            default:
                return true;
        }
    }
}
