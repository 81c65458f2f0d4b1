/*
 * Shows slider items as image cards whose behavior depends on a flag fixed at construction. For
 * special users, a labelled button is shown on every card, and a tap on either the card or the
 * button reports null to the listener. For other users, the button is hidden, and a tap passes the
 * item's link only when that link is non-empty. Images load through Glide, and item ids are hashed
 * from the link and image URL.
 */
package com.belmera.cloud.games;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belmera.cloud.MoonlightGlideModule;
import com.belmera.cloud.PcView;
import com.belmera.cloud.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class MainSliderAdapter extends RecyclerView.Adapter<MainSliderAdapter.SliderViewHolder> {
    private final Context context;
    /**
     * The list may be null; getItemCount then reports zero, so binding and getItemId are never
     * reached.
     */
    private final List<PcView.SliderItem> sliderItems;
    private final OnSliderItemClickListener listener;
    /**
     * The flag is fixed for the adapter's lifetime; changing user type requires a new adapter.
     */
    private final boolean isSpecialUser;

    // Shared Glide options for slider images
    private static final RequestOptions GLIDE_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig();

    /**
     * link is null for special-user taps; for other users it is the item's non-empty link.
     */
    public interface OnSliderItemClickListener {
        void onSliderItemClick(String link);
    }

    public MainSliderAdapter(Context context, List<PcView.SliderItem> sliderItems,
                            OnSliderItemClickListener listener, boolean isSpecialUser) {
        this.context = context;
        this.sliderItems = sliderItems;
        this.listener = listener;
        this.isSpecialUser = isSpecialUser;
        // Stable ids must be enabled before observers attach, which is why this call sits in the
        // constructor.
        setHasStableIds(true);

        // The saved scroll position is restored only once the slider has items.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_main_slider, parent, false);
        return new SliderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        PcView.SliderItem item = sliderItems.get(position);

        // Load image using Glide
        String imageUrl = item.image != null ? item.image.getOptimalUrl() : null;
        // A null image leaves imageUrl null, and that null is what Glide is asked to load.
        Glide.with(context)
                .load(imageUrl)
                .apply(GLIDE_OPTS)
                .signature(new MoonlightGlideModule.WeeklyCacheSignature()) // weekly refresh key
                .into(holder.imageView);

        // Handle button visibility and text based on user type
        if (isSpecialUser) {
            // Special users: show the exclusive games button
            holder.actionButton.setVisibility(View.VISIBLE);
            // The same fixed label is set on every bind, so a recycled holder always shows it.
            holder.actionButton.setText("\u0628\u0627\u0632\u06cc \u0647\u0627\u06cc \u0627\u062e\u062a\u0635\u0627\u0635\u06cc");
        } else {
            // Normal users: Hide button completely
            holder.actionButton.setVisibility(View.GONE);
        }

        // Handle click events
        View.OnClickListener clickListener = v -> {
            // With no listener, taps on the card and the button do nothing.
            if (listener != null) {
                // Special users get null on every tap, even when the item has a link.
                if (isSpecialUser) {
                    // Special users: report the click without a link
                    listener.onSliderItemClick(null);
                } else {
                    // Normal users: Navigate to link if it exists
                    if (item.link != null && !item.link.isEmpty()) {
                        listener.onSliderItemClick(item.link);
                    }
                }
            }
        };

        // Set click listeners on the item view and button
        holder.itemView.setOnClickListener(clickListener);
        // The button shares the card's listener, so both behave identically.
        holder.actionButton.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return sliderItems != null ? sliderItems.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // A null item returns the starting constant unchanged. Two items with equal links and
        // image URLs, or with both of those null, also receive the same id.
        PcView.SliderItem s = sliderItems.get(position);
        long h = 1469598103934665603L;
        if (s != null) {
            String link = s.link;
            String imgUrl = s.image != null ? s.image.getOptimalUrl() : null;
            if (link != null) h = (h ^ link.hashCode()) * 1099511628211L;
            if (imgUrl != null) h = (h ^ imgUrl.hashCode()) * 1099511628211L;
        }
        return h;
    }



    /**
     * The image and button views are looked up once per holder and reused on each bind.
     */
    static class SliderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        Button actionButton;

        SliderViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.slider_image_view);
            actionButton = itemView.findViewById(R.id.btn_slider_action);
        }
    }
}
