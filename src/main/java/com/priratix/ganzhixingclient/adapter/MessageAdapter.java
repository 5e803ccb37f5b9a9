/*
 * RecyclerView adapter for a message list whose view type comes from each message's getType. Only
 * type 0 gets an inflated coupon-notice holder. Binding turns the seconds timestamp into a
 * formatted time and shows a "new" marker for status 0. It also parses the content as JSON to fill
 * a sentence with the coupon count and the expiring count. The caller owns and edits the list,
 * then calls clear, removeItem or updateItem to redraw.
 */
package com.priratix.ganzhixingclient.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.DeviceInfo;
import com.priratix.ganzhixingclient.model.Message2;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter{

	private Context context;
	private List<Message2> messages;
	
	/**
	 * Only rows bound after this listener is set get a click handler.
	 */
	private OnItemClickListener itemClickListener;
	
	public MessageAdapter(Context context,List<Message2> messages){
		this.context=context;
		this.messages=messages;
	}
	
	@Override
	public int getItemCount() {
		return messages==null?0:messages.size();
	}
	
	public void setItemClickListener(OnItemClickListener listener){
		itemClickListener=listener;
	}

	// The list is shared with the caller, which edits it first; these only redraw the rows.
	public void clear(){
		notifyDataSetChanged();
	}

	/**
	 * The caller must already have removed the item. With 5 items and removal at 2, the list now
	 * holds 4, so rows 2 and 3 (4 - 2 = 2 rows) are rebound.
	 */
	public void removeItem(int position){
		notifyItemRemoved(position);
		// the rows below move up one: bind them again, so that their clicks report the new position
		notifyItemRangeChanged(position, getItemCount() - position);
	}

	public void updateItem(int position){
		notifyItemChanged(position);
	}

	@Override
	public int getItemViewType(int position) {
		// onCreateViewHolder builds a holder only for type 0, so every message must report type 0.
		return messages.get(position).getType();
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
		// The position is captured at bind time and reported on click. It goes stale if rows shift
		// without being rebound, which is why removeItem rebinds the range below.
		final int pos = viewHolder.getAdapterPosition();
		if(itemClickListener!=null){
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClickListener.onItemClick(viewHolder.itemView,pos);
				}
			});
		}
		Message2 message = messages.get(position);
		String content = message.getContent();
		
		if (viewHolder instanceof MessageViewHolder) {
			MessageViewHolder holder = (MessageViewHolder) viewHolder;
			// The stored time is in seconds. Multiplying by 1000L makes the math long, since for
			// example 1,500,000,000 × 1000 would overflow an int.
			holder.timeView.setText(DeviceInfo.formatTime(message.getTimestamp()*1000L));
			// Status 0 shows the marker; any other status hides it.
			holder.newView.setVisibility(message.getStatus()==0?View.VISIBLE:View.GONE);
			
			try {
				JSONObject json=new JSONObject(content);
				// optInt returns 0 when a key is missing or not numeric, so absent counts show as
				// 0.
				int count = json.optInt("couponNumber");
				int countExpire = json.optInt("expiringNumber");
				// The text says: "You currently have N coupons, M of which expire within 10 days;
				// see Wallet - Cards for details."
				holder.contentView.setText("您当前有"+count+"张优惠券,其中"+countExpire+"张将于10日内过期,请进入钱包-卡券查看详情.");
			} catch (JSONException e) {
				// If the content is not a JSON object, the stack trace is printed and the content
				// view is not set.
				e.printStackTrace();
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		MessageViewHolder holder = null;
		// For any type other than 0, this returns null.
		if(type == 0){
			holder =new MessageViewHolder (LayoutInflater.from(context).inflate(R.layout.item_message_coupon, parent, false));
			holder.timeView = holder.itemView.findViewById(R.id.tv_time);
			holder.newView = holder.itemView.findViewById(R.id.iv_new);
			holder.contentView = holder.itemView.findViewById(R.id.tv_content);
		}
		
		return holder;
	}
	
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
	
	/**
	 * The view fields are filled by onCreateViewHolder right after construction, not by the
	 * constructor.
	 */
	public class MessageViewHolder extends RecyclerView.ViewHolder{

		TextView contentView;
		ImageView newView;
		TextView timeView;
		
		public MessageViewHolder(View itemView) {
			super(itemView);
		}
		
	}

}
