/*
 * Coupon list adapter that lets the user pick coupons under stacking rules and greys out items
 * that can no longer be combined with the current picks. Each ChatSettings item stands for a
 * coupon: getPageSize is the type (1 voucher, 2 discount), isPinned marks a voucher as stackable,
 * and isNotifyEnabled marks the item as clickable. onItemClick passes a click to toggleItem, which
 * updates the selected positions and disables items through deselectIncompatible or
 * deselectOthers. Once the selection becomes empty, everything is re-enabled and the listener
 * receives the selected set. bindView paints each row from these flags.
 */
package com.priratix.ganzhixingclient.adapter;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.BaseListAdapter;
import com.priratix.ganzhixingclient.geo.ViewHolder;
import com.priratix.ganzhixingclient.model.ChatSettings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Description:优惠券列表adapter
 */
public class CouponAdapter extends BaseListAdapter<ChatSettings> {
    /**
     * Positions of the picked items; the set itself is passed to the listener, and bindView checks
     * the box for each position in it.
     */
    private Set<Integer> selectedPositions = new HashSet<>();
    /**
     * Set once the first stackable voucher is picked, so later stackable picks skip the disabling
     * pass; enableAll clears it.
     */
    private boolean singleSelectLocked = false;

    public CouponAdapter(Context context, List<ChatSettings> list, int itemLayout) {
        super(context, list, itemLayout);

    }

    /**
     * 恢复所有元素为可点击
     */
    private void enableAll() {

        notifyDataSetInvalidated();
        for (int i = 0; i < items.size(); i++) {
            ChatSettings setting = items.get(i);
            setting.setNotifyEnabled(true);
            items.set(i, setting);
        }
        if (singleSelectLocked) {
            singleSelectLocked = false;
        }
    }

    /**
     * 切换缓存item
     */
    private void toggleItem(int selectedPosition, int type) {
        // Removing the last pick re-enables all items; removing one of several leaves the disabled
        // state as it is.
        if (selectedPositions.contains(selectedPosition)) {
            selectedPositions.remove(selectedPosition);
            if (selectedPositions.isEmpty()) {
                enableAll();
            }
        } else {
            selectedPositions.add(selectedPosition);
            // The type here is the mode chosen by onItemClick, not the coupon type: 1 for a
            // stackable voucher, 2 for anything that must stand alone.
            if (type == 1 && !singleSelectLocked) {//类型为 代金券
                deselectIncompatible(selectedPosition);
                singleSelectLocked = true;
            } else if (type == 2) {//类型为折扣券
                // Disables every other item, so the only remaining action is to unpick this one,
                // which empties the set and re-enables all items.
                deselectOthers(selectedPosition);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * 反选不能使用选中item
     */
    private void deselectIncompatible(int selectedPosition) {
        notifyDataSetInvalidated();
        for (int i = 0; i < items.size(); i++) {
            ChatSettings setting = items.get(i);
            int type = setting.getPageSize();
            // Stackable vouchers stay enabled, so several of them can be picked together;
            // non-stackable vouchers and discount coupons are disabled.
            if ((type == 1 && !setting.isPinned()) || type == 2) {//不可叠加的代金券 或者 折扣券
                setting.setNotifyEnabled(false);//标记为不可点击
            }
            items.set(i, setting);
        }
    }

    /**
     * 反选其它item
     */
    private void deselectOthers(int selectedPosition) {
        notifyDataSetInvalidated();
        for (int i = 0; i < items.size(); i++) {
            if (selectedPosition != i) {
                ChatSettings setting = items.get(i);
                setting.setNotifyEnabled(false);//全部标记为不可点击
                items.set(i, setting);
            }
        }
    }

    /**
     * item点击事件
     */
    public void onItemClick(int position, OnSelectListener listener) {
        ChatSettings setting = items.get(position);
        // Disabled items ignore clicks, and the listener is not called for them.
        if (setting.isNotifyEnabled()) {//item状态为可点击时
            int type = setting.getPageSize();
            // A non-stackable voucher is handled like a discount coupon and excludes everything
            // else. Items of any other type change nothing but still notify the listener.
            if (type == 1) {
                if (setting.isPinned()) {
                    toggleItem(position, 1);
                } else {
                    toggleItem(position, 2);
                }
            } else if (type == 2) {
                toggleItem(position, 2);
            }
            listener.onSelectionChanged(selectedPositions);
        }

    }

    @Override
    protected void bindView(ViewHolder holder, int position) {
        LinearLayout llBg = (LinearLayout) holder.findView(R.id.ll_bg);
        TextView couponTypeView = (TextView) holder.findView(R.id.tv_coupon_type);
        TextView requirementView = (TextView) holder.findView(R.id.tv_requirement);
        TextView otherView = (TextView) holder.findView(R.id.tv_other);
        TextView limitView = (TextView) holder.findView(R.id.tv_limit);
        TextView deadlineView = (TextView) holder.findView(R.id.tv_deadline);
        CheckBox cb = (CheckBox) holder.findView(R.id.cb_select);
        ChatSettings data = items.get(position);
        int type = data.getPageSize();
        if (type == 1) {//代金券
            couponTypeView.setText("代金券");
            limitView.setText("￥" + data.getTitle());//面值
            otherView.setText("可否叠加：" + (data.isPinned() ? "可以叠加" : "不可叠加"));//是否可以重复叠加
        } else if (type == 2) {
            couponTypeView.setText("折扣券");
            // The stored value is in tenths, e.g. 85 gives "8.5折".
            limitView.setText(data.getUnreadCount() * 1.0d / 10 + "折");//折扣
            otherView.setText("最大抵扣：" + data.getTotal() + "元");//最大值
        }
        requirementView.setText("使用条件：满" + data.getPageIndex() + "元可使用");//使用条件
        deadlineView.setText("有效期：" + data.getRemark());//有效期
        // Enabled rows use the title bar color and disabled rows use gray.
        llBg.setBackgroundColor(data.isNotifyEnabled() ? context.getResources().getColor(R.color.colorTitleBar) : context.getResources().getColor(R.color.colorGray));//初始化背景色
        if (selectedPositions.contains(position)) {//选中
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
    }

    public interface OnSelectListener {
        void onSelectionChanged(Set<Integer> selectedPositions);
    }
}
