/*
 * Shows the games passed in through the launching intent as a two-column grid, optionally narrowed
 * to one category or to games flagged as new. The intent supplies the full parcelled list, a
 * server UUID that is only handed on to the grid adapter, and an optional category key. Filtering
 * runs once in onCreate. The header title is then set, and the filtered list is bound to the
 * RecyclerView.
 */
package com.belmera.cloud.games;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmera.cloud.R;

import java.util.ArrayList;
import java.util.List;

public class AllGamesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_games);

        Toolbar toolbar = findViewById(R.id.toolbar_all_games);
        TextView tvTitle = findViewById(R.id.tv_header_title);
        ImageButton btnBack = findViewById(R.id.btn_back);

        // دریافت داده‌ها
        ArrayList<Game> originalGames = getIntent().getParcelableArrayListExtra("extra_games_list");
        String serverUuid = getIntent().getStringExtra("extra_computer_uuid");
        String categoryName = getIntent().getStringExtra("extra_category");

        List<Game> filteredList = new ArrayList<>();
        // This default title stays in place when no category is given, and also when the games
        // extra is missing.
        String filterTitle = "همه بازی \u200cها";

        // --- منطق فیلتر کردن لیست بازی‌ها ---
        if (originalGames != null) {
            // A null or empty category means every game is shown. If originalGames is null,
            // filteredList stays empty and the grid has no items.
            if (categoryName != null && !categoryName.isEmpty()) {
                
                // This reserved key filters on each game's isNew flag instead of matching a
                // category name, so a real category with exactly this name could never be
                // selected.
                if (categoryName.equals("FILTER_KEY_NEW_GAMES")) {
                    // اگر کلیک روی بازی‌های جدید شده بود
                    filterTitle = "پرطرفدارترین";
                    for (Game game : originalGames) {
                        if (game.isNew()) {
                            filteredList.add(game);
                        }
                    }
                } else {
                    // اگر روی دسته‌بندی خاص (مثل اکشن) کلیک شده بود
                    filterTitle = categoryName;
                    for (Game game : originalGames) {
                        // Matching is an exact, case-sensitive List.contains. For example,
                        // "Action" matches a game whose categories are ["Action", "RPG"], but not
                        // one with ["action"].
                        if (game.getCategories() != null && game.getCategories().contains(categoryName)) {
                            filteredList.add(game);
                        }
                    }
                }
            } else {
                // حالت پیش‌فرض: نمایش همه
                filteredList.addAll(originalGames);
            }
        }

        // تنظیم عنوان هدر
        if (tvTitle != null) tvTitle.setText(filterTitle);

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> onBackPressed());
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view_all_games);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        
        recyclerView.setHasFixedSize(true);
        // With item animations off and 24 off-screen item views kept ready, memory is traded for
        // fewer rebinds while scrolling.
        recyclerView.setItemAnimator(null);
        recyclerView.setItemViewCacheSize(24);
        
        GamesGridAdapter adapter = new GamesGridAdapter(this, filteredList);
        // The UUID is passed through unchanged and is null when the intent lacks the extra.
        adapter.setServerUuid(serverUuid);
        recyclerView.setAdapter(adapter);
    }
}
