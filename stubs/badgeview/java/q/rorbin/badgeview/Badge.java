package q.rorbin.badgeview;

import android.view.View;

/**
 * Stand-in for the badge interface of the QBadgeView library (q.rorbin:badgeview), which is not
 * served: a number drawn over a corner or edge of a view.
 */
public interface Badge {

    Badge setBadgeGravity(int gravity);

    Badge bindTarget(View target);

    /** 0 hides the badge. */
    Badge setBadgeNumber(int number);

    int getBadgeNumber();
}
