/*
 * Draws 27 labels in equal cells down the view's height, and maps a touch's y position to one of
 * those cells. touchedIndex is shared: onTouchEvent sets it, and onDraw highlights that letter.
 * Each change of cell during a touch notifies the listener and updates the TextView, and lifting
 * or cancelling the touch clears the highlight and hides the TextView. The listener and the
 * TextView are both optional.
 */
package com.priratix.ganzhixingclient.view.stickylistview.lettersidebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letters A to Z and "#" (the section that sorts last) from top to bottom. Touching or sliding
 * over it reports the letter under the finger each time it changes, and shows that letter in the
 * given TextView until the finger lifts.
 */
public class LetterSideBar extends View {

    /**
     * Order is the top-to-bottom order of the cells; touch indexes point into this array.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterListener listener;
    private TextView textView;
    /**
     * -1 means no touch in progress, so no letter is highlighted.
     */
    private int touchedIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public interface OnTouchingLetterListener {
        void onTouchingLetterChanged(String letter);
    }

    public LetterSideBar(Context context) {
        super(context);
        init();
    }

    public LetterSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setTextAlign(Paint.Align.CENTER);
        // 12sp converted to pixels, so the letters follow the user's font scale.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterListener listener) {
        this.listener = listener;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With a 540px height each cell is 20px. The baseline subtracts half of ascent plus
        // descent (ascent is negative) to centre each letter on its cell's middle, 70px for index
        // 3.
        float cell = (float) getHeight() / LETTERS.length;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == touchedIndex ? 0xFF2196F3 : 0xFF666666);
            float baseline = cell * i + cell / 2 - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A height of 540 and y of 105 give 105 / 540 * 27 = 5.25, so index 5, "F". The
                // clamp keeps a finger sliding above or below the view on the first or last
                // letter.
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                // Reports only on a change of cell, so sliding within one letter reports it once.
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (textView != null) {
                        textView.setText(LETTERS[index]);
                        textView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                // Consuming ACTION_DOWN keeps the move and up events of the touch coming to this
                // view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting lets the next touch on the same letter report it again.
                touchedIndex = -1;
                if (textView != null) {
                    // INVISIBLE, not GONE, so the TextView keeps its place in the layout.
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
