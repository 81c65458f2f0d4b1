/*
 * Binds a list of Game entries to grid cells. Each cell shows a Glide-loaded poster, a title, and
 * optional age rating, VIP, dubbing and subtitle badges, and opens GameDetailsActivity when
 * tapped. The caller supplies the list at construction and may set a server UUID at any later
 * time, because the click handler reads that field only at tap time. Item ids are hashed from the
 * title and poster URL, so RecyclerView can match cells across data changes.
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

public class GamesGridAdapter extends RecyclerView.Adapter<GamesGridAdapter.GameViewHolder> {
    private final Context context;
    /**
     * The adapter keeps the caller's list rather than a copy, so the caller's edits appear once it
     * notifies the adapter. The field is never null, because the constructor substitutes an empty
     * list.
     */
    private final List<Game> games;
    /**
     * May still be null when a cell is tapped if setServerUuid was never called; null is then sent
     * as the extra.
     */
    private String serverUuid; // passed on to the details screen

    // Shared Glide options for poster loading
    private static final RequestOptions GLIDE_OPTS = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .dontAnimate()
            .format(DecodeFormat.PREFER_RGB_565)
            .disallowHardwareConfig();

    public GamesGridAdapter(Context context, List<Game> games) {
        this.context = context;
        this.games = games != null ? games : new ArrayList<>();
        // This call sits in the constructor because RecyclerView throws if stable ids are switched
        // after the adapter has registered observers.
        setHasStableIds(true);

        // RecyclerView waits until the list has at least one item before restoring the saved
        // scroll position, so the restore is not spent on an empty list.
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY);
    }

    /**
     * Set the server UUID for the current context
     */
    public void setServerUuid(String serverUuid) {
        this.serverUuid = serverUuid;
    }

    @NonNull
    @Override
    public GameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game_grid, parent, false);
        return new GameViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GameViewHolder holder, int position) {
        // Every badge is set to VISIBLE or GONE on each bind, because a recycled holder keeps the
        // visibility left by the game it showed before.
        Game game = games.get(position);

        // Set game title
        holder.titleView.setText(game.getTitle());

        // Load poster image
        Glide.with(context)
                .load(game.getPosterImageUrl())
                .apply(GLIDE_OPTS)
                .signature(new MoonlightGlideModule.WeeklyCacheSignature()) // weekly refresh key
                .thumbnail(0.25f)
                .placeholder(R.drawable.photo002)
                .into(holder.posterView);

        // Show age rating if available
        String ageRating = game.getAgeRating();
        if (ageRating != null && !ageRating.isEmpty()) {
            holder.ageRatingView.setText(ageRating);
            holder.ageRatingView.setVisibility(View.VISIBLE);
        } else {
            // Hide age rating badge when no rating is known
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
            // The game comes from this bind. Rebinding the holder installs a new listener, so a
            // tap always carries the game currently shown.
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
        // Each non-null key is folded into h by XOR and then multiplication, and the long may wrap
        // on overflow. When both the title and the URL are null, neither step runs and the
        // starting constant is returned, so all such games share one id. Two games with equal
        // title and URL also get the same id.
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
     * Child views are looked up once per holder, so binding a recycled cell does not repeat
     * findViewById.
     */
    static class GameViewHolder extends RecyclerView.ViewHolder {
        ImageView posterView;
        TextView titleView;
        TextView ageRatingView;
        TextView vipBadgeView;
        TextView tagDubbingView;
        TextView tagSubtitleView;

        GameViewHolder(View itemView) {
            super(itemView);
            posterView = itemView.findViewById(R.id.img_poster_grid);
            titleView = itemView.findViewById(R.id.tv_title_grid);
            ageRatingView = itemView.findViewById(R.id.tv_age_rating_grid);
            vipBadgeView = itemView.findViewById(R.id.tv_vip_badge_grid);
            tagDubbingView = itemView.findViewById(R.id.tv_tag_dubbing);
            tagSubtitleView = itemView.findViewById(R.id.tv_tag_subtitle);
        }
    }
}
