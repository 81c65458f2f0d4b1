/*
 * Binds Game entries to slider cards. Each card shows a Glide-loaded poster with optional age
 * rating, VIP, dubbing and subtitle badges, and opens GameDetailsActivity when tapped. Unlike the
 * grid cells, these cards carry no title view. The server UUID can be set after construction and
 * is read only when a card is tapped. Ids come from a hash of the title and poster URL, so cards
 * keep their identity across data changes.
 */
package com.belmera.cloud.games;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belmera.cloud.MoonlightGlideModule;
import com.belmera.cloud.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;

public class GamesSliderAdapter extends RecyclerView.Adapter<GamesSliderAdapter.GameViewHolder> {
    private final Context context;
    /**
     * This is the caller's list itself, not a copy, and it is never null because the constructor
     * substitutes an empty list.
     */
    private final List<Game> games;
    private String serverUuid; // passed on to the details screen

    // Shared Glide options for poster loading
    private static final RequestOptions GLIDE_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig();

    public GamesSliderAdapter(Context context, List<Game> games) {
        this.context = context;
        this.games = games != null ? games : new ArrayList<>();
        // Stable ids can only be switched on before the adapter gains observers, which is why this
        // runs in the constructor.
        setHasStableIds(true);

        // Restoring the saved scroll position waits until the list is non-empty, so it is not
        // applied to an empty slider.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    }

    /**
     * Set the server UUID handed to the details screen
     */
    public void setServerUuid(String serverUuid) {
        this.serverUuid = serverUuid;
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game_slider, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
        // Each badge is explicitly shown or hidden on every bind, because recycled holders keep
        // the visibility from their previous game.
        Game game = games.get(position);

        // Load poster image
        Glide.with(context)
                .load(game.getPosterImageUrl())
                .apply(GLIDE_OPTS)
                .signature(new MoonlightGlideModule.WeeklyCacheSignature()) // weekly refresh key
                .thumbnail(0.25f)
                .placeholder(R.drawable.photo002)
                .into(holder.posterView);

        // Show age rating if available
        if (game.getAgeRating() != null && !game.getAgeRating().isEmpty()) {
            // Only a non-null, non-empty rating reaches this line; a null or empty value hides the
            // badge.
            holder.ageRatingView.setText(game.getAgeRating());
            holder.ageRatingView.setVisibility(View.VISIBLE);
        } else {
            holder.ageRatingView.setVisibility(View.GONE);
        }

        // Show VIP badge
        if (game.isVip()) {
            holder.vipBadgeView.setVisibility(View.VISIBLE);
            holder.vipBadgeView.setText("VIP");
        } else {
            holder.vipBadgeView.setVisibility(View.GONE);
        }

        // Show dubbing tag
        if (game.hasDubbing()) {
            holder.tagDubbingView.setVisibility(View.VISIBLE);
        } else {
            holder.tagDubbingView.setVisibility(View.GONE);
        }

        // Show subtitle tag
        if (game.hasSubtitle()) {
            holder.tagSubtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.tagSubtitleView.setVisibility(View.GONE);
        }


        // Set click listener
        holder.itemView.setOnClickListener(v -> {
            // The lambda uses the game from this bind and the current serverUuid field. A later
            // setServerUuid call therefore reaches cards that are already bound.
            Intent intent = new Intent(context, GameDetailsActivity.class);
            intent.putExtra("extra_game", game);
            intent.putExtra("extra_computer_uuid", serverUuid);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public long getItemId(int position) {
        // The title's hash and then the poster URL's hash are XORed into h, which is multiplied
        // after each step and may overflow. If both keys are null, the starting constant is
        // returned unchanged, so all such games share one id, as do games with matching title and
        // URL.
        Game g = games.get(position);
        // Combine title + posterUrl into a single hash
        String titleKey = g.getTitle();
        String posterKey = g.getPosterImageUrl();
        long h = 1469598103934665603L;
        if (titleKey != null) h = (h ^ titleKey.hashCode()) * 1099511628211L;
        if (posterKey != null) h = (h ^ posterKey.hashCode()) * 1099511628211L;
        return h;
    }


    /**
     * The views are resolved once in the constructor and then reused on each bind of the card.
     */
    static class GameViewHolder extends RecyclerView.ViewHolder {
        ImageView posterView;
        TextView ageRatingView;
        TextView vipBadgeView;
        TextView tagDubbingView;
        TextView tagSubtitleView;

        GameViewHolder(View itemView) {
            super(itemView);
            posterView = itemView.findViewById(R.id.img_poster_slider);
            ageRatingView = itemView.findViewById(R.id.tv_age_rating_slider);
            vipBadgeView = itemView.findViewById(R.id.tv_vip_badge_slider);
            tagDubbingView = itemView.findViewById(R.id.tv_tag_dubbing_slider);
            tagSubtitleView = itemView.findViewById(R.id.tv_tag_subtitle_slider);
        }
    }
}
