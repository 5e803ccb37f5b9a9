/*
 * List adapter for choosing a city, with sticky letter headers, section lookup and prefix search.
 * The constructor keeps the caller's list as the displayed list and copies it into a source list
 * that is not changed afterwards. Each filter run matches against that source copy and then
 * rewrites the displayed list in place. Header ids and sections come from the first character of
 * each item's sort key, so items sorted by that key form contiguous groups under one header. Rows
 * and headers reuse recycled views through small holder classes.
 */
package com.priratix.ganzhixingclient.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.model.CityItem;
import com.priratix.ganzhixingclient.view.stickylistview.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:城市选择列表adapter
 */
public class CityAdapter extends BaseAdapter implements StickyHeaderAdapter, SectionIndexer, Filterable {
    private Context context;
    /**
     * Unfiltered snapshot taken in the constructor; filtering reads from it, so a narrowed search
     * can widen again.
     */
    private List<CityItem> sourceList = new ArrayList<>();
    /**
     * The same list object the caller passed in, not a copy, so publishResults also changes the
     * caller's list.
     */
    private List<CityItem> displayList = null;

    public CityAdapter(Context context, List<CityItem> list) {
        this.context = context;
        this.displayList = list;
        sourceList.clear();
        sourceList.addAll(list);
    }

    /**
     * 判断搜索内容是否为英文
     */
    private boolean isAlphabetic(String str) {
        str = str.trim();
        if (!TextUtils.isEmpty(str)) {
            String first = str.substring(0, 1).toUpperCase();
            return first.matches("[A-Z]");
        }
        return false;
    }

    @Override
    public long getHeaderId(int position) {
        // Uses the first character's code as the id, e.g. a sort key starting with "B" gives 66,
        // so consecutive items whose key starts with the same character share one header.
        return displayList.get(position).getSortKey().subSequence(0, 1).charAt(0);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sticky_header, parent, false);
            holder.letterView = convertView.findViewById(R.id.tv_sticky_header_letter);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        // The header shows the whole sort key text, not just the first character that getHeaderId
        // uses.
        String letter = displayList.get(position).getSortKey();
        holder.letterView.setText(letter);
        return convertView;
    }

    @Override
    public int getCount() {
        return displayList.size();
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            /**
             * 按前缀过滤
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android's Filter runs this on a worker thread and hands the result to
                // publishResults on the UI thread.
                FilterResults results = new FilterResults();
                ArrayList<CityItem> list = new ArrayList<CityItem>();
                // A search starting with a Latin letter matches the start of getPinyin(), ignoring
                // case. Anything else matches the start of getName() exactly. An empty search
                // matches every item.
                String search = constraint.toString().trim();
                Log.i("ChooseCityAdapter", "performFiltering:searchStr " + search);
                if (isAlphabetic(search)) {//英文字母匹配
                    search = search.toLowerCase();
                    for (int i = 0, j = sourceList.size(); i < j; i++) {
                        String pinyin = sourceList.get(i).getPinyin();
                        // Example: the search "BEI" becomes "bei" and matches an item whose pinyin
                        // is "Beijing".
                        if (pinyin.toLowerCase().startsWith(search)) {
                            list.add(sourceList.get(i));
                        }
                    }
                } else {//其它字符匹配
                    for (int i = 0, j = sourceList.size(); i < j; i++) {
                        String name = sourceList.get(i).getName();
                        // Case-sensitive prefix match on the untrimmed name, e.g. "北" matches
                        // "北京".
                        if (name.startsWith(search)) {
                            list.add(sourceList.get(i));
                        }
                    }
                }
                results.count = list.size();
                results.values = list;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clears and refills the shared list on the UI thread, then notifies so the list
                // view redraws with the matches.
                displayList.clear();
                displayList.addAll((ArrayList<CityItem>) results.values);
                CityAdapter.this.notifyDataSetChanged();
            }
        };
        return filter;
    }


    @Override
    public Object getItem(int position) {
        return displayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < this.getCount(); i++) {
            // sectionIndex is compared as a character code against the upper-cased first key
            // character, e.g. 66 finds the first item starting with 'B' or 'b'; -1 means no item
            // has that letter.
            if (((displayList.get(i).getSortKey()).toUpperCase()).charAt(0) == sectionIndex)
                return i;
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the first character code of the sort key, the same value getHeaderId uses for
        // this position.
        return displayList.get(position).getSortKey().charAt(0);
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CityViewHolder holder;
        if (convertView == null) {
            holder = new CityViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_city, parent, false);
            holder.nameView = convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (CityViewHolder) convertView.getTag();
        }
        // A position past the end of the displayed list returns the view without binding any data.
        if (position >= displayList.size()) {
            return convertView;
        }
        // The row shows getName(), the same field the non-Latin search matches.
        holder.nameView.setText(displayList.get(position).getName());
        return convertView;
    }

    static final class HeaderViewHolder {
        TextView letterView;

    }

    static final class CityViewHolder {
        TextView nameView;

    }
}
