/*
 * List adapter that shows each terminal as a row containing only its numeric id. Row views are
 * reused through a ViewHolder kept in each view's tag.
 */
package com.garranor;

import Model.Terminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class TerminalMapListViewAdapter extends BaseAdapter {

    private Context mContext;

    private List<Terminal> mData;

    public TerminalMapListViewAdapter(Context context, List<Terminal> data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public Terminal getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated only when there is no recycled view; otherwise the cached holder
        // is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.terminal_map_popup_list_item, parent, false);
            holder = new ViewHolder();
            holder.txtItem = (TextView) convertView.findViewById(R.id.terminal_map_popup_list_item_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Terminal terminal = mData.get(position);
        // Shows the id as decimal text; for example, id 42 appears as "42".
        holder.txtItem.setText(Integer.toString(terminal.id));
        return convertView;
    }

    /**
     * Caches the row's text view so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView txtItem;
    }

}
