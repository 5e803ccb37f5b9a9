/*
 * Draws a red rounded badge with a white count over a target view, which `bindTarget` wraps
 * together with the badge in a new FrameLayout.
 */
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for QBadgeView (q.rorbin:badgeview), which is not served: a red round mark with a white
 * number ("99+" above 99) drawn over the target view at the given gravity. bindTarget puts the
 * target and the badge in a FrameLayout that takes the target's place in its parent; the badge
 * takes no touches, so the target still gets its clicks.
 */
public class QBadgeView extends View implements Badge {

    private int gravity = Gravity.END | Gravity.TOP;
    private int number;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    private final Rect badgeRect = new Rect();
    private final RectF drawRect = new RectF();

    public QBadgeView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        circlePaint.setColor(0xFFE53935);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
        setVisibility(GONE);
    }

    @Override
    public Badge setBadgeGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
        return this;
    }

    @Override
    public Badge bindTarget(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container = new FrameLayout(getContext());
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        parent.addView(container, index, params);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        // Any nonzero number shows the badge with its digits, so a negative number is drawn as
        // text such as "-1" here, unlike QBadgeView, which shows a plain dot for negative numbers.
        setVisibility(number == 0 ? GONE : VISIBLE);
        invalidate();
        return this;
    }

    @Override
    public int getBadgeNumber() {
        return number;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = number > 99 ? "99+" : String.valueOf(number);
        float density = getResources().getDisplayMetrics().density;
        int margin = (int) (8 * density);
        int size = Math.max((int) (18 * density), (int) textPaint.measureText(text) + margin);
        bounds.set(margin, margin, getWidth() - margin, getHeight() - margin);
        Gravity.apply(gravity, size, (int) (18 * density), bounds, badgeRect, getLayoutDirection());
        float radius = badgeRect.height() / 2f;
        drawRect.set(badgeRect);
        canvas.drawRoundRect(drawRect, radius, radius, circlePaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(text, badgeRect.exactCenterX(),
                badgeRect.exactCenterY() - (metrics.ascent + metrics.descent) / 2, textPaint);
    }
}
