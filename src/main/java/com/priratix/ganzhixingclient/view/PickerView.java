/*
 * A vertical wheel picker that draws a list of strings around a center row and scrolls with touch.
 * While dragging, the item list is rotated as a ring, so the center index stays fixed and only
 * scrollOffset moves between rotations. On release a Timer thread ticks every 10 ms into
 * scrollHandler, which eases the offset back to 0 and then reports the centered string to the
 * listener. Text size and alpha shrink with distance from the center by a parabolic scale.
 */
package com.priratix.ganzhixingclient.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 继承自View的选取器
 *
 */
public class PickerView extends View {

    /**
     * Drawing sets alpha per item through setAlpha, so only the RGB part of this value matters.
     */
    private static final int default_text_color = 0x333333;
    //滚动的Y值高度
    private float lastTouchY;
    /**
     * Vertical drag of the center row from its rest position, in pixels; onTouchMove keeps it
     * within about half an item spacing.
     */
    private float scrollOffset = 0;

    private List<String> items;
    /**
     * Unrotated copy from setData, used to turn the displayed string back into an index.
     */
    private List<String> originalItems = new ArrayList<>();

    private int viewHeight;
    private int viewWidth;

    private Timer timer;
    private ScrollTask scrollTask;

    private Paint paint;
    //当前滚动到的项目
    private int currentIndex;
    //选中的项目
    private int selectedIndex;

    /**
     * Defaults until onMeasure sets max to a sixth of the height and min to a third of max.
     */
    private float maxTextSize = 80;
    private float minTextSize = 40;
    private float maxAlpha = 255;
    private float minAlpha = 120;

    private int textColor = default_text_color;

    private OnSelectListener listener;

    private boolean hasData = false;



    //按下
    private void onTouchDown(MotionEvent event) {
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        lastTouchY = event.getY();
    }

    private void onTouchMove(MotionEvent event) {
        float dy = event.getY() - lastTouchY;
        scrollOffset += dy;
            // Item spacing is minTextSize * 2.8. Once the drag passes half a spacing the ring
            // rotates by one and the offset jumps back a full spacing, e.g. spacing 93.3 and
            // offset 50 become -43.3, with the item that was above the center now in it.
            if (scrollOffset > minTextSize * 2.8f / 2) {
                moveLastToFirst();
                scrollOffset -= minTextSize * 2.8f;
            } else if (scrollOffset < -minTextSize * 2.8f / 2) {
                moveFirstToLast();
                scrollOffset += minTextSize * 2.8f;
            }
        lastTouchY = event.getY();
        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        // A tap with no net drag ends here without starting the bounce, so the listener is not
        // notified.
        if(Math.abs(scrollOffset) < 0.0001)
        {
            scrollOffset = 0;
            return;
        }
        if (scrollTask != null) {
            scrollTask.cancel();
            scrollTask = null;
        }
        // Any running bounce is replaced; ticks run on the Timer thread and only post messages,
        // leaving offset changes to the handler.
        scrollTask = new ScrollTask(scrollHandler);
        timer.schedule(scrollTask, 0, 10);
    }
    public interface OnSelectListener {
        void onSelect(String text);
    }



    //回弹：每次向0靠近2像素，归零后停止并通知选中项
    Handler scrollHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Steps of 2 px: an offset of 7 goes 5, 3, then snaps to 0 and notifies. Checking
            // scrollTask before notifying keeps a tick queued after cancellation from notifying
            // twice.
            if (Math.abs(scrollOffset) < 2f) {
                scrollOffset = 0;
                if (scrollTask != null) {
                    scrollTask.cancel();
                    scrollTask = null;
                    notifySelected();
                }
            } else {
                scrollOffset = scrollOffset - scrollOffset / Math.abs(scrollOffset) * 2.0f;
            }
            invalidate();
        }
    };

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Returns 1 - (offset/max)^2 clamped at 0: 1 at the center, 0 at max pixels away or further.
     */
    private float calculateScale(float max,float scrollOffset)
    {
        float scale = (float)(1.0f - Math.pow(scrollOffset
            /max, 2));
        if(scale < 0)
            scale = 0;
        return scale;
    }

    private void init() {
        timer = new Timer();
        items = new ArrayList<String>();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(textColor);
    }

    class ScrollTask extends  TimerTask{

        Handler handler;

        public ScrollTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendMessage(handler.obtainMessage());
        }
    }

    private void drawItems(Canvas canvas) {
        // The center row uses max = viewHeight/4, so at rest it draws at the full maxTextSize and
        // alpha 255.
        float scale = calculateScale(viewHeight / 4.0f,scrollOffset);
        paint.setTextSize(minTextSize + (maxTextSize - minTextSize)
            * scale);
        paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));

        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Subtracting the midpoint of the font's top and bottom places the text's vertical center
        // on the row's y.
        canvas.drawText(items.get(currentIndex), viewWidth/2.0f, (float) ((float) (viewHeight/2.0 + scrollOffset)-(fmi.bottom/2.0+fmi.top/2.0)), paint);
        // Rows above and below are drawn out to both ends of the list; those beyond the clamp draw
        // at minimum size and alpha.
        for(int i=1;currentIndex-i>=0;++i)
        {
            drawItem(canvas, i, -1);
        }
        for(int i=1;currentIndex+i< items.size();++i)
        {
            drawItem(canvas, i, 1);
        }
    }

    /**
     * Draws the row index steps from the center in direction sign (-1 above, +1 below). With
     * height 600: spacing 93.3 and max 150 give scale 1 - 0.622² ≈ 0.613, so neighbours at rest
     * get size about 74 and alpha about 202.
     */
    private void drawItem(Canvas canvas, int index, int sign) {
        float baseOffset = minTextSize * 2.8f * index;
        baseOffset += scrollOffset * sign;
        float scale = calculateScale(viewHeight / 4.0f, baseOffset);

        paint.setTextSize(minTextSize + (maxTextSize - minTextSize)
            * scale);
        paint.setAlpha((int) (minAlpha + (maxAlpha - minAlpha) * scale));
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        canvas.drawText(items.get(currentIndex + sign * index), viewWidth/2.0f,
            (float) ((float) (viewHeight/2.0 + sign * baseOffset)-(fmi.bottom/2.0+fmi.top/2.0)), paint);
    }

    private void moveLastToFirst()
    {
        String last = items.get(items.size() - 1);
        items.remove(items.size() - 1);
        items.add(0, last);
    }

    private void moveFirstToLast()
    {
        String first = items.get(0);
        items.remove(0);
        items.add(first);
    }

    private void notifySelected() {
        if (listener != null) {
            // lastIndexOf picks the later position when strings repeat. selectedIndex is only
            // updated here when a listener is set.
            selectedIndex = originalItems.lastIndexOf(items.get(currentIndex));
            listener.onSelect(items.get(currentIndex));
        }
    }

    public int getSelect()
    {
        return selectedIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(hasData)
        {
            drawItems(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // Sizes follow the measured height: 600 px gives max 100 and min 33.3.
        maxTextSize = viewHeight / 6f;
        minTextSize = maxTextSize / 3f;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }
        // Returns true for every event so the view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    /**
     * Copies into both lists and centers on items.size()/2, e.g. index 2 of 5, discarding any
     * earlier rotation; an empty list sets hasData false so nothing is drawn.
     */
    public void setData(List<String> items) {
        hasData = items.size() > 0;
        this.items.clear();
        originalItems.clear();
        for (int i = 0; i < items.size(); i++) {
            this.items.add(items.get(i));
            originalItems.add(items.get(i));
        }
        currentIndex = this.items.size() / 2;
        invalidate();
    }

    public void setData(String[] items) {
        hasData = items.length > 0;
        this.items.clear();
        originalItems.clear();
        for (int i = 0; i < items.length; i++) {
            this.items.add(items[i]);
            originalItems.add(items[i]);
        }
        currentIndex = this.items.size() / 2;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Takes an index into the current, possibly rotated, list and maps that row back to an
     * original index; the listener is not called.
     */
    public void setSelected(int selected) {
        currentIndex = selected;
        invalidate();
        selectedIndex = originalItems.lastIndexOf(items.get(currentIndex));
    }
}
