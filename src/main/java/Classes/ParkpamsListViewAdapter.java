/*
 * Binds Terminal records to list rows showing name, place, today's hours, open status, likes,
 * dislikes and distance, reusing inflated rows through a ViewHolder kept in each view's tag. mData
 * holds the full list, while filteredData is the subset that getCount and getItem read. ItemFilter
 * rebuilds that subset from the open, buy and buysell flags and then refreshes the list. The flag
 * setters only store values, so a caller must run getFilter().filter(...) afterwards for them to
 * take effect. Each terminal's info is read from DBHelper the first time its row is bound.
 */
package Classes;

import Model.Terminal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garranor.R;

import java.util.ArrayList;
import java.util.List;

public class ParkpamsListViewAdapter extends BaseAdapter implements Filterable {
    /**
     * Width added to the time view's layout params while the open status is hidden, so the hours
     * text can use the freed space.
     */
    private final int HOURS_EXTRA_WIDTH = 100;
    /**
     * Static, so it is shared by every adapter instance; it flips each time a row is inflated.
     */
    private static boolean bFirst = true;
    private DBHelper db;
    private List<Terminal> mData;
    private Context mContext;
    private boolean open = false;
    private boolean buy = false;
    private boolean buysell = false;
    /**
     * Starts as the same list object as mData and is replaced by each filter result.
     */
    private List<Terminal> filteredData = null;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * -1 means no row is highlighted; positions index filteredData.
     */
    private int mSelectedPosition = -1;

    public ParkpamsListViewAdapter(Context mContext, List<Terminal> data) {
        this.mContext = mContext;
        this.mData = data;
        filteredData = data;
        db = new DBHelper(mContext);
    }

    @Override
    public int getCount() {
        return filteredData != null ? filteredData.size() : 0;
    }

    @Override
    public Terminal getItem(int i) {
        // Indexes the filtered list, so i must be below getCount().
        return filteredData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view; otherwise the holder stored
        // in the tag is reused.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.parkmaps_listview_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.txtItem = (TextView) view.findViewById(R.id.txtItem);
            viewHolder.like = (TextView) view.findViewById(R.id.list_like_text);
            viewHolder.dislike = (TextView) view.findViewById(R.id.list_dislike_text);
            viewHolder.placeName = (TextView) view.findViewById(R.id.list_place_text);
            viewHolder.distance = (TextView) view.findViewById(R.id.list_distance_text);
            viewHolder.time = (TextView) view.findViewById(R.id.list_time_text);
            viewHolder.openStatus = (TextView) view.findViewById(R.id.list_open_text);
            viewHolder.openStatusImage = (ImageView) view.findViewById(R.id.list_open_icon);
            viewHolder.bFirst = bFirst;
            viewHolder.convertView = view;
            bFirst = !bFirst;
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        Terminal item = getItem(i);

        // The selection colour takes priority over the alternating colours.
        if (mSelectedPosition == i) {
            viewHolder.convertView.setBackgroundColor(mContext.getResources().getColor(R.color.select_item_list));
        } else {
            // Odd positions get list_item_first and even ones list_item_second; for example,
            // position 0 uses list_item_second.
            if (i % 2 != 0) {
                viewHolder.convertView.setBackgroundColor(view.getResources().getColor(R.color.list_item_first));
            } else {
                viewHolder.convertView.setBackgroundColor(view.getResources().getColor(R.color.list_item_second));
            }
        }

        viewHolder.txtItem.setText(item.name);

        String strPlace = "";
        // City is appended only after a country, and street only after a city, e.g. "country,
        // city, street". With no country, the place is empty.
        if (item.country != null && item.country.length() > 0) {
            strPlace = item.country;
            if (item.city != null && item.city.length() > 0) {
                strPlace += ", " + item.city;
                if (item.street != null && item.street.length() > 0) {
                    strPlace += ", " + item.street;
                }
            }
        }
        viewHolder.placeName.setText(strPlace);

        final String workTimeToday = item.getWorkTimeToday(mContext.getResources());
        // Hours count as unknown only when the text exactly equals the working_hours_unknown
        // resource string.
        boolean isHoursUnknown = workTimeToday.compareTo(mContext.getResources().getString(R.string.working_hours_unknown)) == 0;
        viewHolder.time.setText(workTimeToday);
        if (!isHoursUnknown) {
            viewHolder.openStatus.setVisibility(View.VISIBLE);
            viewHolder.openStatusImage.setVisibility(View.VISIBLE);
            if (item.isWorkNow()) {
                viewHolder.openStatus.setText(R.string.status_open);
                SystemContext.LoadBitmapToImageView(viewHolder.openStatusImage, mContext,
                        R.mipmap.oval_35, mContext.getResources()
                                .getColor(R.color.open_color), false);
            } else {
                viewHolder.openStatus.setText(R.string.status_closed);
                SystemContext.LoadBitmapToImageView(viewHolder.openStatusImage, mContext,
                        R.mipmap.oval_35, mContext.getResources()
                                .getColor(android.R.color.holo_red_light), false);
            }
            // The tag on time records that HOURS_EXTRA_WIDTH extra width was added. Subtracting it
            // restores the original width once the status is shown again.
            Integer savedWidth = (Integer) viewHolder.time.getTag();
            if (savedWidth != null) {
                viewHolder.time.getLayoutParams().width -= savedWidth;
                viewHolder.time.setTag(null);
            }
        } else {
            viewHolder.openStatus.setVisibility(View.GONE);
            viewHolder.openStatusImage.setVisibility(View.GONE);
            // The tag stops a recycled row from being widened twice, and it stores the amount so
            // the other branch can undo it.
            if (viewHolder.time.getTag() == null) {
                viewHolder.time.getLayoutParams().width += HOURS_EXTRA_WIDTH;
                viewHolder.time.setTag(new Integer(HOURS_EXTRA_WIDTH));
            }
        }

        // The loaded info is saved on the Terminal, so later binds skip the database. If
        // getInfoById returns null, the lookup repeats on every bind and the row falls back to the
        // terminal's own counts.
        if (item.info == null) {
            item.info = db.getInfoById(item.infoid);
            updateViewHolder(viewHolder, item);
        } else {
            updateViewHolder(viewHolder, item);
        }
        return view;
    }

    /**
     * Calls notifyDataSetChanged so the old and new selected rows redraw with their colours.
     */
    public void setSelectedItem(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setBuysell(boolean buysell) {
        this.buysell = buysell;
    }

    public void setBuy(boolean buy) {
        this.buy = buy;
    }

    /**
     * Hands the view to the filter, which writes the matching count into it after each run.
     */
    public void setTextView(TextView textView) {
        ((ItemFilter)getFilter()).setTextView(textView);
    }

    private void updateViewHolder(ViewHolder viewHolder, Terminal item) {
        // Counts from the loaded info take priority; the terminal's own likes and dislikes are
        // used only when no info is attached.
        viewHolder.like.setText(Integer.toString(item.info == null ? item.likes : item.info.likes));
        viewHolder.dislike.setText(Integer.toString(item.info == null ? item.dislikes : item.info.dislikes));
        viewHolder.distance.setText(item.getDistance());
    }

    static class ViewHolder {
        TextView txtItem;
        TextView like;
        TextView dislike;
        TextView placeName;
        TextView distance;
        TextView time;
        TextView openStatus;
        ImageView openStatusImage;
        boolean bFirst;
        View convertView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread. Only the UI-thread step swaps filteredData.
     */
    private class ItemFilter extends Filter {

        TextView tv;

        @Override
        protected FilterResults performFiltering(CharSequence filter) {

            FilterResults results = new FilterResults();

            // Keep only the terminals matching the open/buy/buysell flags
            List<Terminal> list = mData;
            int count = list.size();
            ArrayList<Terminal> tempList = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                Terminal item = list.get(i);
                if (SystemContext.isFiltering(item, open, buy, buysell)) {
                    tempList.add(item);
                }
            }

            results.values = tempList;
            results.count = tempList.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replacing the list before notifyDataSetChanged lets getCount and getView see the new
            // subset.
            filteredData = (ArrayList<Terminal>) results.values;
            notifyDataSetChanged();
            // The label shows the terminal_count string, a space and the number kept, for example
            // twelve matches gives that string followed by " 12".
            if(tv != null) {
                tv.setText(mContext.getResources().getString(R.string.terminal_count) + " "
                        + Integer.toString(results.count));
            }
        }

        public void setTextView(TextView textView) {
            tv = textView;
        }
    }
}
