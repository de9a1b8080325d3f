/*
 * Shows upload and download records as RecyclerView rows, each with a status-dependent layout, an
 * optional date header, a thumbnail and click forwarding to one ItemClickListener. swapCursor and
 * appendCursor turn Cursor rows into WHUpdownModel objects in items, close the cursor, rebuild
 * dateHeaderItems and notify RecyclerView. onBindViewHolder then reads the model's status and the
 * shared page value to pick visibilities, texts and icons, and calls bindThumbnail last. page
 * picks download or upload wording, progress source and thumbnail rules, so setPage is meant to be
 * called before rows are bound. progressBar holds the bar of the last row bound while in progress,
 * which lets setProgress move it without a rebind.
 */
package com.valnetor.webhard.android.activities.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.UpDownloadActivity;
import com.valnetor.webhard.android.activities.adapters.base.ItemClickListener;
import com.valnetor.webhard.android.database.model.WHUpdownModel;
import com.valnetor.webhard.android.service.DownloadManagerService;
import com.valnetor.webhard.android.service.UploadManagerService;
import com.valnetor.webhard.android.utils.FileTypeUtils;
import com.valnetor.webhard.android.utils.DensityUtils;
import com.valnetor.webhard.android.utils.FileSizeUtils;
import com.valnetor.webhard.android.utils.loader.ThumbnailLoader;

import java.io.File;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Download, Upload 목록의 Adapter
 * Download, Upload 목록과 item layout을 연결한다.
 */
public class UpdownListAdapter extends RecyclerView.Adapter<UpdownListAdapter.ViewHolder> {

    /**
     * Both sizes go through DensityUtils.dpToPx in bindThumbnail before being handed to the
     * thumbnail loader.
     */
    private static final int THUMBNAIL_WIDTH = 50; // 썸네일 width
    private static final int THUMBNAIL_HEIGHT = 45; // 썸네일 height

    /**
     * Used for strings, resources and colors; the constructor also casts it to Activity.
     */
    Context context;
    ItemClickListener itemClickListener; // item 클릭시 동작하는 listener
    /**
     * swapCursor clears and refills this same list object rather than replacing it, so a list
     * passed to the constructor is changed in place; getItems returns this reference.
     */
    ArrayList<WHUpdownModel> items; // Download, Upload 정보를 넣고 있는 array

    /**
     * Holds each model that starts a new day run in items; onBindViewHolder tests membership with
     * contains, which relies on WHUpdownModel's equals.
     */
    ArrayList<WHUpdownModel> dateHeaderItems = new ArrayList<>(); // 날짜 단위 배열(Download, Upload 모델을 담는다)

    /**
     * Points at whichever recycled holder's bar was last bound in the starting state; stays null
     * until that happens.
     */
    ProgressBar progressBar; // Downlaod, Upload시 progress표시

    ThumbnailLoader thumbnailLoader;

    /**
     * Compared only against UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST; any other value takes the
     * upload path. Until setPage runs it holds the int default 0.
     */
    int page; // Download,Upload 구분된 값

    public UpdownListAdapter(Context context, ArrayList<WHUpdownModel> items) {
        this.context = context;
        this.items = items;

        // One loader per adapter, shared by every row's thumbnail.
        thumbnailLoader = new ThumbnailLoader(this.context, "webhard3");

        // The cast on the next line needs the context to be an Activity; any other Context throws
        // ClassCastException.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * item 클릭시 연결할 listener 설정 method
     * @param clickListener
     */
    public void setOnItemClickListener(ItemClickListener clickListener) {
        // May be set to null; every click handler in this adapter checks for null before
        // forwarding.
        itemClickListener = clickListener;
    }

    @Override
    public UpdownListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_updown_list, parent, false);
        return new UpdownListAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final WHUpdownModel model = items.get(position);
        // createdAt becomes a Joda DateTime and is formatted as year.month.day with dots, the same
        // format updateDateHeaders uses, so header runs match the shown text.
        final DateTime dateTime = new DateTime(model.getCreatedAt());
        final String date = dateTime.toString("yyyy.MM.dd");
        final String size = FileSizeUtils.fileSizeFormatter(model.getFileSize());
        final String title = model.getFileName();
        // Default summary; the complete and default branches keep the server path, the others
        // replace it with a status text.
        String summary = model.getServerPath();

        // Each listed branch sets failIcon, summaryText, downloadProgress and fileSizeText
        // visibility explicitly because a recycled holder keeps whatever the previous row left.
        switch (model.getStatus()) {
            case WHUpdownModel.FILE_STATE_PAUSE_USER:
            case WHUpdownModel.FILE_STATE_PAUSE_SYSTEM: // 일시정지
                holder.failIcon.setVisibility(View.VISIBLE);
                holder.summaryText.setVisibility(View.VISIBLE);
                holder.downloadProgress.setVisibility(View.GONE);
                holder.fileSizeText.setVisibility(View.GONE);

                // Same status, different wording: download page gets the download pause text, any
                // other page the upload one.
                summary = (page == UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST) // Download 또는 Upload 상태별로 다르게 설정한다.
                        ? context.getString(R.string.text_download_pause)
                        : context.getString(R.string.text_upload_pause);

                // Replay icon here; the pause/resume click handler below swaps it to stop when
                // tapped.
                holder.pauseResumeIcon.setImageResource(R.drawable.play_replay);
                holder.pauseResumeLayout.setVisibility(View.VISIBLE);
                holder.pauseResumeIcon.setVisibility(View.VISIBLE);
                break;
            case WHUpdownModel.FILE_STATE_FAILED: // 실패
                holder.failIcon.setVisibility(View.VISIBLE);
                holder.summaryText.setVisibility(View.VISIBLE);
                holder.downloadProgress.setVisibility(View.GONE);
                holder.fileSizeText.setVisibility(View.GONE);

                summary = (page == UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST)
                        ? context.getString(R.string.text_download_fail)
                        : context.getString(R.string.text_upload_fail);

                holder.pauseResumeIcon.setImageResource(R.drawable.play_replay);
                holder.pauseResumeLayout.setVisibility(View.VISIBLE);
                holder.pauseResumeIcon.setVisibility(View.VISIBLE);
                break;
            // Waiting rows hide both pause/resume views, so the row offers no resume or stop
            // control.
            case WHUpdownModel.FILE_STATE_READY: // 대기
                holder.failIcon.setVisibility(View.GONE);
                holder.summaryText.setVisibility(View.VISIBLE);
                holder.downloadProgress.setVisibility(View.GONE);
                holder.fileSizeText.setVisibility(View.GONE);

                summary = context.getString(R.string.text_updown_ready);

                holder.pauseResumeLayout.setVisibility(View.GONE);
                holder.pauseResumeIcon.setVisibility(View.GONE);
                break;
            // Only completed rows show the file size text.
            case WHUpdownModel.FILE_STATE_COMPLETE: // 완료
                holder.failIcon.setVisibility(View.GONE);
                holder.downloadProgress.setVisibility(View.GONE);
                holder.summaryText.setVisibility(View.VISIBLE);
                holder.fileSizeText.setVisibility(View.VISIBLE);
                holder.pauseResumeLayout.setVisibility(View.GONE);
                holder.pauseResumeIcon.setVisibility(View.GONE);

                summary = model.getServerPath();
                break;
            case WHUpdownModel.FILE_STATE_STARTING: // 진행중
                // Remembered so later setProgress calls reach this row's bar directly.
                progressBar = holder.downloadProgress;

                // Progress comes from a static field on the matching service, not from the model.
                // Example: 37 gives a determinate bar at 37; 0 or less switches the bar to
                // indeterminate.
                int progress = (page == UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST)
                    ? DownloadManagerService.CURRENT_PROGRESS
                    : UploadManagerService.CURRENT_PROGRESS;

                if (progress > 0) {
                    holder.downloadProgress.setIndeterminate(false);
                    holder.downloadProgress.setProgress(progress);
                }
                else {
                    holder.downloadProgress.setIndeterminate(true);
                }

                holder.failIcon.setVisibility(View.GONE);
                holder.downloadProgress.setVisibility(View.VISIBLE);
                holder.summaryText.setVisibility(View.GONE);
                holder.fileSizeText.setVisibility(View.GONE);
                // Stop icon marks that tapping will halt the running transfer.
                holder.pauseResumeIcon.setImageResource(R.drawable.play_stop);
                holder.pauseResumeLayout.setVisibility(View.VISIBLE);
                holder.pauseResumeIcon.setVisibility(View.VISIBLE);
                break;
            // Unlisted statuses keep the server path as summary and leave the pause/resume views
            // as the holder had them.
            default:
                holder.failIcon.setVisibility(View.GONE);
                holder.downloadProgress.setVisibility(View.GONE);
                holder.fileSizeText.setVisibility(View.GONE);
                holder.summaryText.setVisibility(View.VISIBLE);
                break;
        }

        // 날짜 구분선을 넣기 위해
        if (dateHeaderItems.contains(model)) {
            // Only the first row of each day run shows the date; the text is set below for every
            // row either way.
            holder.dateText.setVisibility(View.VISIBLE);
        }
        else {
            holder.dateText.setVisibility(View.GONE);
        }

        holder.dateText.setText(date);
        holder.fileSizeText.setText(size);
        holder.titleText.setText(title);
        holder.summaryText.setText(summary);
        // position is the bind-time index captured by the closure, not getAdapterPosition, so it
        // reflects the list as it was when this row was bound.
        holder.cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.onItemClick(v, position);
            }
        });
        holder.pauseResumeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is swapped immediately from the model's status at tap time, before the
                // listener acts: starting shows replay, paused or failed shows stop.
                if (model.getStatus() == WHUpdownModel.FILE_STATE_STARTING) {
                    holder.pauseResumeIcon.setImageResource(R.drawable.play_replay);
                }
                else if (model.getStatus() == WHUpdownModel.FILE_STATE_PAUSE_USER || model.getStatus() == WHUpdownModel.FILE_STATE_PAUSE_SYSTEM || model.getStatus() == WHUpdownModel.FILE_STATE_FAILED) {
                    holder.pauseResumeIcon.setImageResource(R.drawable.play_stop);
                }

                if (itemClickListener != null) itemClickListener.onItemClick(v, position);
            }
        });
        // Runs after the status switch so the thumbnail rules see the same page and status.
        bindThumbnail(holder, model, position); // 썸네일을 보여주는 method
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * Does nothing until a row has been bound in the starting state; afterwards it always targets
     * that last bar.
     */
    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(progress);
        }
    }

    /**
     * Does not notify; bound rows keep the old page's texts and icons until rebound.
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Download, Upload 정보를 넣어주는 method
     * @param cursor
     */
    public void swapCursor(Cursor cursor) {
        // Reuses the existing list when present, keeping references held by callers valid.
        if (items == null) {
            items = new ArrayList<>();
        }
        else {
            items.clear();
        }

        // A null cursor leaves the list empty and returns before headers are rebuilt.
        if (cursor == null) {
            // Earlier dateHeaderItems are left as they were, but with items empty no row reads
            // them.
            notifyDataSetChanged();
            return;
        }

        // Reads from the cursor's current position onward; a cursor already moved forward yields
        // only its remaining rows.
        while (cursor.moveToNext()) {
            WHUpdownModel item = WHUpdownModel.fromCursor(cursor);
            items.add(item);
        }

        // The adapter closes the cursor, so the caller must not use it afterwards.
        cursor.close();

        // Headers are rebuilt from the full list before the refresh so every rebound row sees
        // them.
        updateDateHeaders();
        notifyDataSetChanged();
    }

    /**
     * 목록을 추가하는 method
     * @param cursor
     */
    public void appendCursor(Cursor cursor) {
        if (items == null) {
            items = new ArrayList<>();
        }

        // A null cursor changes nothing and sends no notification.
        if (cursor == null) return;

        // Example: 20 rows held and 10 read gives notifyItemRangeInserted(20, 10), covering
        // positions 20 to 29.
        int startPosition = items.size();

        while (cursor.moveToNext()) {
            WHUpdownModel item = WHUpdownModel.fromCursor(cursor);
            items.add(item);
        }

        cursor.close();

        // After the null check items is never null; with an empty cursor the inserted count is 0.
        if (items.size() > 0) {
            // Rebuilding over the whole list cannot change header flags of earlier rows, since
            // each flag depends only on the row before it, so notifying just the new range is
            // enough.
            updateDateHeaders();
            // The rows actually appended are notified as inserted at the old size.
            notifyItemRangeInserted(startPosition, items.size() - startPosition);
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it need a notify call to appear.
     */
    public ArrayList<WHUpdownModel> getItems() {
        return items;
    }

    /**
     * Builds one model from the cursor's current row on a background thread, then calls
     * notifyDataSetChanged on the main thread; the built model is not stored in items.
     */
    class SwapCursorTask extends AsyncTask<Cursor, Void, WHUpdownModel> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected WHUpdownModel doInBackground(Cursor... cursorArg) {
            // Only the first cursor argument is read; fromCursor reads the row the cursor is on
            // without moving it.
            Cursor cursor = cursorArg[0];
            WHUpdownModel item = WHUpdownModel.fromCursor(cursor);

            return item;
        }

        @Override
        protected void onPostExecute(WHUpdownModel result) {
            // The result is discarded; only the full refresh happens.
            notifyDataSetChanged();
        }
    }

    /**
     * 각각의 item을 담을 ViewHolder
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView dateText; // 날짜
        TextView fileSizeText; // 파일 크기
        ImageView thumbnail; // 썸네일
        TextView titleText; // 파일명
        ImageView failIcon; // 실패아이콘(Fail)일때 보이는 아이콘
        TextView summaryText; // Download : 로컬 경로 표시, Upload : 성공, 각각, 중지 상태를 표시한다.
        RelativeLayout cancelLayout; // Download : Close, Upload : Cancel 버튼
        ProgressBar downloadProgress; // Download, Upload시 진행상태
        ImageView pauseResumeIcon; // Download, Upload 재생/정지 아이콘
        RelativeLayout pauseResumeLayout; // Download, Upload 재생/정지 버튼 영역

        /**
         * Looks up every row view once per holder and wires row-level click and long click.
         */
        ViewHolder(View convertView) {
            super(convertView);

            dateText = convertView.findViewById(R.id.textView_UpdownDate);
            fileSizeText = convertView.findViewById(R.id.textView_UpdownFileSize);
            thumbnail = convertView.findViewById(R.id.imageView_UpdownThumbnail);
            titleText = convertView.findViewById(R.id.textView_UpdownTitle);
            failIcon = convertView.findViewById(R.id.imageView_UpdownFailIcon);
            summaryText = convertView.findViewById(R.id.textView_UpdownSummary);
            cancelLayout = convertView.findViewById(R.id.layout_UpdownCancel);
            downloadProgress = convertView.findViewById(R.id.progressBar_UpdownProgress);
            pauseResumeIcon = convertView.findViewById(R.id.imageView_PauseResume);
            pauseResumeLayout = convertView.findViewById(R.id.layout_PauseResume);

            // Color resolved through the adapter's context, applied to both progress modes below.
            int progressColor = ContextCompat.getColor(context, R.color.color46488C);

            // progress bar color
            downloadProgress.getIndeterminateDrawable().setColorFilter(progressColor, PorterDuff.Mode.SRC_IN);
            // The tint covers the determinate bar; the color filter just above covers the
            // indeterminate spinner.
            downloadProgress.setProgressTintList(ColorStateList.valueOf(progressColor));

            // Clicks on the row outside the cancel, pause/resume and thumbnail listeners land
            // here.
            convertView.setOnClickListener(this);
            convertView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current adapter position, which RecyclerView reports as
            // NO_POSITION (-1) while the row is being removed.
            if (itemClickListener != null) itemClickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemClickListener != null) itemClickListener.onItemLongClick(v, getAdapterPosition());

            // Returning false reports the long click as not consumed.
            return false;
        }
    }

    /**
     * 날짜가 다른것만 걸러주는 method (날짜구분선을 넣기 위해)
     */
    private void updateDateHeaders() {
        // An empty or null list returns before clearing, leaving the previous header set.
        if (items == null || items.size() < 1) {
            return;
        }

        if (dateHeaderItems.size() > 0) {
            dateHeaderItems.clear();
        }

        // Tracks the previous item's date. Example: dates A, A, B, A give headers at indexes 0, 2
        // and 3, because each item is compared only to the one before it, so a day recurring after
        // another starts a new run.
        String compareDate = "";

        for (WHUpdownModel model : items) {
            DateTime dateTime = new DateTime(model.getCreatedAt());
            String date = dateTime.toString("yyyy.MM.dd");

            if (!compareDate.equals(date)) {
                dateHeaderItems.add(model);
            }

            compareDate = date;
        }
    }

    /**
     * Maps a file type to its list icon; types without a case, including unknown ones, fall back
     * to img_icon11.
     */
    private int getIconResource(FileTypeUtils.TYPE type) {
        int iconResource;

        switch (type) {
            case EXCEL:
                iconResource = R.drawable.img_icon01;
                break;
            case PDF:
                iconResource = R.drawable.img_icon02;
                break;
            case PPT:
                iconResource = R.drawable.img_icon03;
                break;
            case WORD:
                iconResource = R.drawable.img_icon04;
                break;
            case HWP:
                iconResource = R.drawable.img_icon05;
                break;
            case TXT:
                iconResource = R.drawable.img_icon06;
                break;
            case INSTALL:
                iconResource = R.drawable.img_icon07;
                break;
            case IMAGE:
                iconResource = R.drawable.img_icon08;
                break;
            case VIDEO:
                iconResource = R.drawable.img_icon09;
                break;
            case AUDIO:
                iconResource = R.drawable.img_icon10;
                break;
            case ZIP:
                iconResource = R.drawable.img_icon12;
                break;
            default:
                iconResource = R.drawable.img_icon11;
        }

        return iconResource;
    }

    /**
     * 썸네일을 표시하는 method
     * @param holder
     * @param model
     * @param position
     */
    private void bindThumbnail(ViewHolder holder, WHUpdownModel model, final int position) {
        final String filePath = model.getFilePath();
        final int status = model.getStatus();
        // The type comes from the file name's extension, not from the local path.
        final FileTypeUtils.TYPE fileType = FileTypeUtils.getType(FileTypeUtils.getExtension(model.getFileName()));
        final int iconResource = getIconResource(fileType);

        // progressing && defalut
        Resources res = context.getResources();
        // The default image is decoded on every bind; it is the placeholder during thumbnail
        // loading and the image for rows in progress.
        Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.img_defalut);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bm);

        // dp values become pixel sizes for the loader; on a density factor of 2 they give 100 by
        // 90.
        int width = DensityUtils.dpToPx(context, THUMBNAIL_WIDTH);
        int height = DensityUtils.dpToPx(context, THUMBNAIL_HEIGHT);

        thumbnailLoader.cancelPotentialDownload(filePath, holder.thumbnail);

        // On the download page only completed image or video files get a real thumbnail, and only
        // when the local file exists.
        if (page == UpDownloadActivity.INDEX_PAGE_DOWNLOAD_LIST) { // Download일때
            switch (status) {
                case WHUpdownModel.FILE_STATE_COMPLETE: // Download 완료일때, 이미지일 경우에는 썸네일을 표시해준다.
                    if (fileType == FileTypeUtils.TYPE.IMAGE || fileType == FileTypeUtils.TYPE.VIDEO) {
                        File file = new File(filePath);

                        if (file.exists()) {
                            thumbnailLoader.download(filePath, holder.thumbnail, drawable, iconResource, width, height);
                        }
                        else {
                            holder.thumbnail.setImageResource(iconResource);
                        }
                    }
                    else {
                        holder.thumbnail.setImageResource(iconResource);
                    }
                    break;
                case WHUpdownModel.FILE_STATE_PAUSE_USER:
                case WHUpdownModel.FILE_STATE_PAUSE_SYSTEM:
                case WHUpdownModel.FILE_STATE_FAILED:
                    // Paused or failed rows show the retry image in place of any thumbnail.
                    holder.thumbnail.setImageResource(R.drawable.btn_reupdown);
                    break;
                case WHUpdownModel.FILE_STATE_STARTING:
                    holder.thumbnail.setImageDrawable(drawable);
                    break;
                default:
                    holder.thumbnail.setImageResource(iconResource);
                    break;
            }
        }
        else { // Upload일때, 이미지일 경우에는 썸네일을 표시해준다.
            // Uploads also thumbnail waiting rows, and check the path for null and empty before
            // building a File.
            switch (status) {
                case WHUpdownModel.FILE_STATE_READY:
                case WHUpdownModel.FILE_STATE_COMPLETE:
                    if (filePath != null && filePath.length() > 0 && (fileType == FileTypeUtils.TYPE.IMAGE || fileType == FileTypeUtils.TYPE.VIDEO)) {
                        File file = new File(filePath);

                        if (file.exists()) {
                            thumbnailLoader.download(filePath, holder.thumbnail, drawable, iconResource, width, height);
                        }
                        else {
                            holder.thumbnail.setImageResource(iconResource);
                        }
                    }
                    else {
                        holder.thumbnail.setImageResource(iconResource);
                    }
                    break;
                case WHUpdownModel.FILE_STATE_PAUSE_USER:
                case WHUpdownModel.FILE_STATE_PAUSE_SYSTEM:
                case WHUpdownModel.FILE_STATE_FAILED:
                    holder.thumbnail.setImageResource(R.drawable.btn_reupdown);
                    break;
                case WHUpdownModel.FILE_STATE_STARTING:
                    holder.thumbnail.setImageDrawable(drawable);
                    break;
                default:
                    holder.thumbnail.setImageResource(iconResource);
                    break;
            }
        }

        // Waiting and running rows get no thumbnail tap; the listener is cleared because a
        // recycled holder may still carry one from an earlier row.
        if (status == WHUpdownModel.FILE_STATE_READY || status == WHUpdownModel.FILE_STATE_STARTING) {
            holder.thumbnail.setOnClickListener(null);
        }
        else {
            // Forwards the tap with the bind-time position, then swaps the pause/resume icon from
            // the model's status at tap time.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) itemClickListener.onItemClick(v, position);

                    if (model.getStatus() == WHUpdownModel.FILE_STATE_STARTING) {
                        holder.pauseResumeIcon.setImageResource(R.drawable.play_replay);
                    }
                    else if (model.getStatus() == WHUpdownModel.FILE_STATE_PAUSE_USER || model.getStatus() == WHUpdownModel.FILE_STATE_PAUSE_SYSTEM || model.getStatus() == WHUpdownModel.FILE_STATE_FAILED) {
                        holder.pauseResumeIcon.setImageResource(R.drawable.play_stop);
                    }
                }
            });
        }
    }
}
