/*
 * Binds a list of MediaEntry rows to a RecyclerView and sends taps back through ItemListener.
 * Results use the item_result layout with title, uploader and duration, and every other row,
 * including the trailing loading row, uses item_text and shows one string. The adapter keeps the
 * caller's list itself, so addItems and remove change that list, and every change ends in a full
 * notifyDataSetChanged. The listener must be set before the first tap, because every click handler
 * calls it directly.
 */
package com.milevex.abb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.milevex.abb.AppConfig;
import com.milevex.abb.R;
import com.milevex.abb.model.ChromeLinkItem;
import com.milevex.abb.model.MediaEntry;
import com.milevex.abb.model.MediaKind;
import com.milevex.abb.model.SectionHeaderItem;
import com.milevex.abb.model.UpgradeItem;
import com.milevex.abb.util.SearchService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows the entries of items, and a loading row after them while setLoading(true) holds.
 */
public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemListener {
        void onDownloadAudio(SearchService.SearchResult result, int index);

        void onDownloadVideo(SearchService.SearchResult result, int index);

        void onItemClick(ArrayList<MediaEntry> entries, int position, boolean queue);

        void onItemMenu(MediaEntry entry, View v);
    }

    /**
     * A SearchResult gets TYPE_RESULT, header, promo and upgrade rows get TYPE_TEXT, and the extra
     * last row gets TYPE_LOADING.
     */
    private static final int TYPE_RESULT = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_LOADING = 2;

    private final Context context;
    public ArrayList<MediaEntry> items = new ArrayList<>();
    public ItemListener listener;
    private boolean loading = false;

    public SearchAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<MediaEntry> items) {
        // The list is kept, not copied, so later addItems and remove calls change the caller's
        // list too.
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItems(List<MediaEntry> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        notifyDataSetChanged();
    }

    public void remove(MediaEntry entry) {
        items.remove(entry);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With 10 entries while loading, the count is 11 and position 10 is the loading row.
        return items.size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Position items.size() exists only while loading is true, so it can only be the loading
        // row.
        if (position == items.size()) {
            return TYPE_LOADING;
        }
        return items.get(position) instanceof SearchService.SearchResult ? TYPE_RESULT : TYPE_TEXT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // TYPE_LOADING also falls to item_text here, which is why onBindViewHolder can cast the
        // loading row's view to TextView.
        View v = LayoutInflater.from(context).inflate(viewType == TYPE_RESULT ? R.layout.item_result : R.layout.item_text, parent, false);
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View v = holder.itemView;
        if (position == items.size()) {
            ((TextView) v).setText(R.string.loading);
            return;
        }
        MediaEntry entry = items.get(position);
        // getAdapterPosition() is read at click time rather than captured at bind time, so the tap
        // reports the row's current place; the whole items list goes along so the listener can
        // queue from it.
        v.setOnClickListener(view -> listener.onItemClick(items, holder.getAdapterPosition(), false));
        v.setOnLongClickListener(view -> {
            // A long press sends queue=true; returning true consumes the press, so the plain click
            // does not fire as well.
            listener.onItemClick(items, holder.getAdapterPosition(), true);
            return true;
        });
        if (entry instanceof SectionHeaderItem) {
            ((TextView) v).setText(((SectionHeaderItem) entry).text);
        } else if (entry instanceof ChromeLinkItem) {
            ((TextView) v).setText(AppConfig.getInstance().config.links.promoText);
        } else if (entry instanceof UpgradeItem) {
            ((TextView) v).setText(R.string.upgrade);
        } else {
            // The info line is the uploader, or nothing when it is null, then minutes:seconds; a
            // duration of 65 gives " 1:05" and 215 gives "3:35" after the uploader.
            SearchService.SearchResult result = (SearchService.SearchResult) entry;
            ((TextView) v.findViewById(R.id.title)).setText(result.title);
            ((TextView) v.findViewById(R.id.info)).setText(String.format(Locale.US, "%s %d:%02d",
                    result.uploader == null ? "" : result.uploader, result.duration / 60, result.duration % 60));
            // Only AUDIO_STREAM results show the two download buttons, and only while
            // downloadsDisabled is false; local FILE and video rows hide both.
            int downloads = result.kind == MediaKind.AUDIO_STREAM && !AppConfig.getInstance().config.features.downloadsDisabled ? View.VISIBLE : View.GONE;
            v.findViewById(R.id.download_mp3).setVisibility(downloads);
            v.findViewById(R.id.download_mp3).setOnClickListener(view -> listener.onDownloadAudio(result, holder.getAdapterPosition()));
            v.findViewById(R.id.download_mp4).setVisibility(downloads);
            v.findViewById(R.id.download_mp4).setOnClickListener(view -> listener.onDownloadVideo(result, holder.getAdapterPosition()));
            v.findViewById(R.id.menu).setOnClickListener(view -> listener.onItemMenu(entry, view));
        }
    }
}
