/*
 * Binds schedule rows from Article fields: the title is shown as the time, the count is a state
 * code, the author is the departure and the summary is the destination. The state code becomes a
 * label through the schedule_state string array, whose entries have the form "code-label".
 */
package com.priratix.ganzhixingclient.adapter;

import android.content.Context;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.BaseListAdapter;
import com.priratix.ganzhixingclient.geo.ViewHolder;
import com.priratix.ganzhixingclient.model.Article;

import java.util.List;

public class ScheduleAdapter extends BaseListAdapter<Article> {

	public ScheduleAdapter(Context context, List<Article> list, int resId) {
		super(context, list, resId);
	}

	@Override
	protected void bindView(ViewHolder holder, int position) {
		
		TextView tv_time = (TextView) holder.findView(R.id.tv_time);
		TextView tv_state = (TextView) holder.findView(R.id.tv_state);
		TextView tv_from = (TextView) holder.findView(R.id.tv_dep);
		TextView tv_to = (TextView) holder.findView(R.id.tv_des);
		
		Article data = items.get(position);
		
		tv_time.setText(data.getTitle());
		int state = data.getCount();
		
        String[] arr = context.getResources().getStringArray(R.array.schedule_state);
		
		
		// entries are "code-label"; pick the label whose code matches the state
		String label = "";
		for(String s : arr){
			
			// parseInt throws NumberFormatException if the part before the first '-' is not an
			// integer. Only the second piece becomes the label, so "2-On time" gives code 2 and
			// label "On time". If no code matches, the label stays empty.
			int code = Integer.parseInt(s.split("-")[0]);
			if(code == state){
				label= s.split("-")[1];
				break;
			}
		}
		
		tv_state.setText(label);
		
		tv_from.setText(data.getAuthor());
		
		tv_to.setText(data.getSummary());
	}
	

	
	/**
	 * The adapter keeps the given list reference and redraws all rows.
	 */
	public void setData(List<Article> data){
		this.items = data;
		notifyDataSetChanged();
	}
	

}
