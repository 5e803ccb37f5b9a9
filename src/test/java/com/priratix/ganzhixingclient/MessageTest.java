/*
 * Robolectric tests check the coupon reminder that login stores for the seed passenger: how the
 * message centre summarises it with a badge count, how the list shows it, and how reading, swiping
 * and clearing change both the stored rows and the screens. stored() reads messages through
 * MessageDao's callback API and blocks with waitUntil until the callback has run. The list is
 * opened from the centre and its result is passed back with back(), after which the centre's
 * summary and badge change. Most checks poll with waitUntil because database work finishes off the
 * main thread.
 */
package com.priratix.ganzhixingclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priratix.ganzhixingclient.activity.CouponListActivity;
import com.priratix.ganzhixingclient.activity.MessageListActivity;
import com.priratix.ganzhixingclient.activity.MessageTypeActivity;
import com.priratix.ganzhixingclient.db.MessageDao;
import com.priratix.ganzhixingclient.model.Message2;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.Badge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTest {
    /**
     * Full text of the stored reminder as a list row shows it; the centre shows a shorter summary
     * instead.
     */
    private static final String REMINDER = "您当前有4张优惠券,其中2张将于10日内过期,请进入钱包-卡券查看详情.";

    /** The stored reminders of the seed passenger, newest first. */
    private static List<Message2> stored() {
        // The DAO answers through a callback, so a one-slot flag records completion and the method
        // waits on it before returning the collected messages.
        List<Message2> out = new ArrayList<>();
        boolean[] done = {false};
        MessageDao.getInstance().queryMessages(PHONE, 0, messages -> {
            out.addAll(messages);
            done[0] = true;
        });
        waitUntil(() -> done[0]);
        return out;
    }

    /** Logs in (which stores the day's coupon reminder) and opens the message centre. */
    private MessageTypeActivity centre() {
        loginToHome();
        // Waits until the single reminder is stored before opening the centre, so the centre has
        // something to summarise.
        waitUntil(() -> stored().size() == 1);
        // The drawer item that opens the centre (nav_message) is joined by the home issue.
        MessageTypeActivity centre = Robolectric.buildActivity(MessageTypeActivity.class).setup().get();
        // The summary is filled in after the activity is set up, so the centre is returned only
        // once the text is non-empty.
        waitUntil(() -> !summary(centre).isEmpty());
        return centre;
    }

    private static String summary(MessageTypeActivity centre) {
        return ((TextView) centre.findViewById(R.id.tv_coupon)).getText().toString();
    }

    private static int badge(MessageTypeActivity centre) {
        // The badge is read as the second child of the coupon row's parent, so this depends on
        // that layout order.
        return ((Badge) ((ViewGroup) centre.findViewById(R.id.ll_coupon).getParent()).getChildAt(1)).getBadgeNumber();
    }

    private static MessageListActivity list(MessageTypeActivity centre) {
        centre.findViewById(R.id.ll_coupon).performClick();
        MessageListActivity list = next(centre, MessageListActivity.class);
        // Waits until the RecyclerView has laid out a child for every adapter item, so rows can
        // then be read by index.
        waitUntil(() -> rows(list).getChildCount() == ((RecyclerView) rows(list)).getAdapter().getItemCount());
        return list;
    }

    private static ViewGroup rows(Activity list) {
        return list.findViewById(R.id.lv_message);
    }

    /** Hands the list's result back to the centre, as Android does when the list closes. */
    private static void back(MessageTypeActivity centre, MessageListActivity list) {
        // The result comes from the list's own result code and intent; the request intent names
        // MessageListActivity so the shadow can match it to the centre's earlier start.
        shadowOf(centre).receiveResult(new Intent(centre, MessageListActivity.class), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    @Test
    public void reminderIsShownAndReadingItClearsTheBadge() {
        MessageTypeActivity centre = centre();
        assertEquals("您拥有4张优惠券,其中2张将过期,点击查看!", summary(centre));
        assertEquals(1, badge(centre));

        MessageListActivity list = list(centre);
        assertEquals("优惠券提醒", ((TextView) list.findViewById(R.id.tv_title)).getText().toString());
        View row = rows(list).getChildAt(0);
        assertEquals(REMINDER, ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_new).getVisibility());

        row.performClick();
        assertEquals(CouponListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Tapping the row opens the coupon list and marks the message read: its stored status
        // becomes 1 and the row's new marker is hidden.
        waitUntil(() -> stored().get(0).getStatus() == 1);
        assertEquals(View.GONE, rows(list).getChildAt(0).findViewById(R.id.iv_new).getVisibility());
        back(centre, list);
        // The badge reaches 0 only once the list's result has been handed to the centre.
        waitUntil(() -> badge(centre) == 0);
    }

    @Test
    public void swipeRemovesOneAndClearRemovesAllAfterAsking() {
        loginToHome();
        waitUntil(() -> stored().size() == 1);
        // Inserting the stored reminder twice more gives three messages with their own ids, so the
        // centre's badge reads 3.
        for (int i = 0; i < 2; i++) {
            Message2 m = stored().get(0);
            boolean[] done = {false};
            MessageDao.getInstance().insertMessage(m, ok -> done[0] = true);
            waitUntil(() -> done[0]);
        }
        MessageTypeActivity centre = Robolectric.buildActivity(MessageTypeActivity.class).setup().get();
        waitUntil(() -> badge(centre) == 3);
        MessageListActivity list = list(centre);

        // Id of the third message in the list's data extra, which becomes the second row once the
        // first row is swiped away.
        int lastId = ((List<Message2>) list.getIntent().getSerializableExtra("data")).get(2).getId();

        // Swiping the first row deletes that message from storage and from the list.
        swipe(rows(list).getChildAt(0));
        waitUntil(() -> stored().size() == 2 && rows(list).getChildCount() == 2);
        // the last row has moved up: a tap opens it and marks that message read
        rows(list).getChildAt(1).performClick();
        assertEquals(CouponListActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        waitUntil(() -> stored().stream().anyMatch(m -> m.getStatus() == 1));
        for (Message2 m : stored()) {
            // Only the tapped message has status 1; the other one is still 0.
            assertEquals(m.getId() == lastId ? 1 : 0, m.getStatus());
        }

        // Clearing asks first; confirming deletes every stored message and shows the empty view,
        // and the centre then shows its no-messages summary with a zero badge.
        list.findViewById(R.id.tv_emptied).performClick();
        AlertDialog ask = (AlertDialog) latestDialog();
        assertEquals("清空将无法恢复,确认清空?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> stored().isEmpty() && list.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        back(centre, list);
        waitUntil(() -> "暂无消息,敬请期待!".equals(summary(centre)));
        assertEquals(0, badge(centre));
    }

    /** A finger drags the row across the list to its right edge. */
    private static void swipe(View row) {
        ViewGroup parent = (ViewGroup) row.getParent();
        // The drag follows the row's vertical centre so the events land inside that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves run from x=30 in 40-pixel steps up to the parent's width, each timed x/4 ms after
        // the down, for example x=70 at 17 ms; the up lands on the right edge.
        for (int x = 30; x <= parent.getWidth(); x += 40) {
            parent.dispatchTouchEvent(MotionEvent.obtain(down, down + x / 4, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        parent.dispatchTouchEvent(MotionEvent.obtain(down, down + parent.getWidth() / 4, MotionEvent.ACTION_UP, parent.getWidth(), y, 0));
        // One second of looper time lets the work posted by the swipe run before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
