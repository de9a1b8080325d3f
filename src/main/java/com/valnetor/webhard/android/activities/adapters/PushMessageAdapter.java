/*
 * RecyclerView adapter that lists stored push messages as date and title rows loaded from database
 * cursors. swapCursor replaces the list and appendCursor adds rows at the end; both read every
 * remaining row through WHPushMessageModel.fromCursor and close the cursor. Unread messages show
 * in bold, messages with a URL show an indicator, and each row carries its model as the view tag,
 * while taps and long presses go to an optional ItemClickListener with the adapter position.
 */
package com.valnetor.webhard.android.activities.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.adapters.base.ItemClickListener;
import com.valnetor.webhard.android.database.model.WHPushMessageModel;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class PushMessageAdapter extends RecyclerView.Adapter<PushMessageAdapter.ViewHolder> {

    /**
     * Holds models in cursor row order; only the two cursor methods change it.
     */
    ArrayList<WHPushMessageModel> items = new ArrayList<>();
    private Context context;
    private ItemClickListener itemClickListener;

    public PushMessageAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PushMessageAdapter.ViewHolder holder, int position) {
        WHPushMessageModel item = items.get(position);
        // Formatted with the 24-hour pattern of year, month, day, hour and minute.
        String msgDate = new DateTime(item.getReceivedTime()).toString("yyyy.MM.dd HH:mm");
        String msgTitle = item.getMessage();
        String msgUrl = item.getUrl();
        // A read time below 1 means unread; both branches set the typeface because recycled
        // holders keep the previous one.
        if(item.getReadTime() < 1){
            holder.titleView.setTypeface(null, Typeface.BOLD);
        }else{
            holder.titleView.setTypeface(null, Typeface.NORMAL);
        }
        // The indicator is shown only for a non-empty URL and set GONE otherwise, so a recycled
        // row never keeps it.
        if (msgUrl != null && msgUrl.isEmpty() == false)
        {
            holder.indicatorView.setVisibility(View.VISIBLE);
        }else {
            holder.indicatorView.setVisibility(View.GONE);
        }
        holder.dateView.setText(msgDate);
        holder.titleView.setText(msgTitle);
        // Stores the model on the row so click handlers can read it from the view.
        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Reads from the cursor's current position onward and closes it, so callers must not reuse it;
     * a null cursor leaves the list empty.
     */
    public void swapCursor(Cursor dbCursor){
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        if (dbCursor == null) {
            notifyDataSetChanged();
            return;
        }
        while (dbCursor.moveToNext()) {
            WHPushMessageModel pushModel = WHPushMessageModel.fromCursor(dbCursor);
            items.add(pushModel);
        }

        dbCursor.close();
        notifyDataSetChanged();
    }

    /**
     * A null cursor leaves the list unchanged without notifying. With 20 items and a cursor of 10
     * rows, startIndex is 20 and the range 20 to 29 is reported.
     */
    public void appendCursor(Cursor dbCursor){
        if (items == null) {
            items = new ArrayList<>();
        }
        if (dbCursor == null) {
            return;
        }
        int startIndex = items.size();
        while (dbCursor.moveToNext()) {
            WHPushMessageModel pushModel = WHPushMessageModel.fromCursor(dbCursor);
            items.add(pushModel);
        }

        dbCursor.close();
        if (items.size() > 0) {
            // The notified range holds the rows read, from startIndex on.
            notifyItemRangeInserted(startIndex, items.size() - startIndex);
        }
    }

    /**
     * Inner class so the holder can reach the adapter's itemClickListener.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        TextView titleView;
        TextView dateView;
        ImageView indicatorView;

        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            titleView = itemView.findViewById(R.id.textView_alarmListTitle);
            dateView = itemView.findViewById(R.id.textView_alarmListDate);
            indicatorView = itemView.findViewById(R.id.imageView_Indicator);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be NO_POSITION (-1) while a row is being removed; the
                // listener receives it as is.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning false reports the long press as unhandled, so the view may still deliver
            // onClick when the touch ends.
            return false;
        }
    }
}
