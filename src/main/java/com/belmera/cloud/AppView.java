/*
 * Shows one host's apps in a grid and lets the user start, resume, quit or hide them. onCreate
 * binds the computer manager service. Once it connects, the worker thread waits for it and looks
 * up the computer by uuid, and the UI thread then shows any cached raw list, reloads the list and
 * box art from the host, and starts polling. Polling replaces the computer details so the
 * running-app overlay and menu stay current; onPause stops it and onResume restarts it.
 */
package com.belmera.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belmera.cloud.binding.PlatformBinding;
import com.belmera.cloud.computers.ComputerManagerService;
import com.belmera.cloud.grid.assets.DiskAssetLoader;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.NvApp;
import com.belmera.cloud.nvstream.http.NvHTTP;
import com.belmera.cloud.ui.AdapterFragment;
import com.belmera.cloud.ui.AdapterFragmentCallbacks;
import com.belmera.cloud.utils.ServerHelper;
import com.belmera.cloud.utils.UiHelper;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A computer's app list (extras from PcView: Name, UUID, NewPair, ShowHiddenApps). A tap starts the
 * app; the running app can be resumed or quit from its menu; apps hidden per computer (prefs
 * "HiddenApps", key = computer uuid, a set of app ids) are listed only with ShowHiddenApps.
 */
public class AppView extends AppCompatActivity implements AdapterFragmentCallbacks {
    private static final String TAG = "AppView";
    /**
     * Context menu item ids that onContextItemSelected dispatches on; resume and quit are added
     * only for the app the host reports running.
     */
    private static final int RESUME_ID = 1, QUIT_ID = 2, HIDE_ID = 3;

    /**
     * One worker thread runs the service wait and each list load in submission order, off the UI
     * thread; onDestroy shuts it down with interrupts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<NvApp> allApps = new ArrayList<>();
    /**
     * The filtered list the grid shows. Adapter, click and menu positions all index it, and it
     * changes only on the UI thread.
     */
    private final List<NvApp> shownApps = new ArrayList<>();
    /**
     * Keyed by app id. The worker thread fills it and getView reads it on the UI thread, so it is
     * a concurrent map.
     */
    private final Map<Integer, Bitmap> boxArt = new ConcurrentHashMap<>();
    private final AppGridAdapter adapter = new AppGridAdapter();
    /**
     * Null until the service is connected and the computer is found; start, quit, polling and list
     * loading all go through it.
     */
    private ComputerManagerService.ComputerManagerBinder managerBinder;
    private ComputerDetails computer;
    private DiskAssetLoader assetLoader;
    private SharedPreferences hiddenPrefs;
    private String uuid;
    /**
     * polling records whether this activity registered a poll, so onPause stops only its own poll
     * and repeated onResume calls register once.
     */
    private boolean showHiddenApps, newPair, polling;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // waitForReady blocks, so the lookup runs on the worker thread and only its results
            // are handed to the UI thread.
            final ComputerManagerService.ComputerManagerBinder localBinder = (ComputerManagerService.ComputerManagerBinder) binder;
            executor.execute(() -> {
                localBinder.waitForReady();
                ComputerDetails details = localBinder.getComputer(uuid);
                runOnUiThread(() -> {
                    if (details == null) {
                        finish();
                        return;
                    }
                    // Both fields must be set before loadAppList, which reads both of them.
                    managerBinder = localBinder;
                    computer = details;
                    // Right after pairing there is no list worth showing from before.
                    if (!newPair && details.rawAppList != null) showApps(parseAppList(details.rawAppList));
                    loadAppList();
                    // onResume usually runs before binding completes, when startPolling returns
                    // early on a null binder, so polling starts here.
                    startPolling();
                });
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            managerBinder = null;
            polling = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uuid = getIntent().getStringExtra("UUID");
        newPair = getIntent().getBooleanExtra("NewPair", false);
        showHiddenApps = getIntent().getBooleanExtra("ShowHiddenApps", false);
        setTitle(getIntent().getStringExtra("Name"));
        assetLoader = new DiskAssetLoader(this);
        hiddenPrefs = getSharedPreferences("HiddenApps", MODE_PRIVATE);

        setContentView(R.layout.activity_app_view);
        UiHelper.notifyNewRootView(this);
        // After recreation the fragment manager restores the existing AdapterFragment, so one is
        // added only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.appFragmentContainer, new AdapterFragment()).commit();
        }
        // Binding is asynchronous; the rest of setup happens in onServiceConnected.
        bindService(new Intent(this, ComputerManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPolling();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (managerBinder != null && polling) {
            managerBinder.stopPolling();
            polling = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
        unbindService(serviceConnection);
    }

    /** Keeps the running game (and so the resume / quit menu) current while the list is shown. */
    private void startPolling() {
        // Skips when there is no binder yet, a poll is already running, or the activity is
        // closing.
        if (managerBinder == null || polling || isFinishing()) return;
        polling = true;
        managerBinder.startPolling(details -> {
            // Updates for other computers are ignored. A match replaces computer on the UI thread,
            // and the redraw refreshes the overlay and the menu.
            if (details != null && uuid.equals(details.uuid)) {
                runOnUiThread(() -> {
                    computer = details;
                    adapter.notifyDataSetChanged();
                });
            }
        });
    }

    /** Reads the app list from the host, then fetches the box art not cached yet. */
    private void loadAppList() {
        // The worker keeps this snapshot's address, port and certificate even if polling replaces
        // the field meanwhile.
        final ComputerDetails details = computer;
        final String uniqueId = managerBinder.getUniqueId();
        executor.execute(() -> {
            try {
                NvHTTP http = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(details), details.httpsPort,
                        uniqueId, details.serverCert, PlatformBinding.getCryptoProvider(this));
                String raw = http.getAppListRaw();
                List<NvApp> apps = parseAppList(raw);
                // Kept on the details object, which onServiceConnected reads to show a list before
                // the host answers.
                details.rawAppList = raw;
                // Names appear first with placeholder images; the loop below fills in the art.
                runOnUiThread(() -> showApps(apps));
                for (NvApp app : apps) {
                    // The cache is keyed by computer uuid and app id. Only misses are fetched from
                    // the host, written to the cache and read back from it.
                    Bitmap bitmap = assetLoader.loadBitmapFromCache(uuid, app.getAppId());
                    if (bitmap == null) {
                        try (InputStream in = http.getBoxArt(app)) {
                            assetLoader.populateCacheWithStream(uuid, app.getAppId(), in);
                        }
                        bitmap = assetLoader.loadBitmapFromCache(uuid, app.getAppId());
                    }
                    // A null bitmap leaves the placeholder for that app. An exception from any
                    // fetch ends the loop and leads to the offline toast below.
                    if (bitmap != null) boxArt.put(app.getAppId(), bitmap);
                }
                runOnUiThread(adapter::notifyDataSetChanged);
            } catch (Exception e) {
                Log.e(TAG, "App list error", e);
                runOnUiThread(() -> Toast.makeText(this, getString(R.string.error_pc_offline), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * A list that fails to parse becomes an empty list, so the screen shows no apps.
     */
    private static List<NvApp> parseAppList(String raw) {
        try {
            return NvHTTP.getAppListByReader(new StringReader(raw));
        } catch (Exception e) {
            Log.e(TAG, "App list parse error", e);
            return new ArrayList<>();
        }
    }

    private Set<String> hiddenAppIds() {
        // Returns a copy, because the set from getStringSet must not be modified and the hide
        // toggle edits the result.
        return new HashSet<>(hiddenPrefs.getStringSet(uuid, new HashSet<>()));
    }

    /**
     * allApps is cleared before it is refilled, so callers must not pass allApps itself; the hide
     * toggle passes a copy.
     */
    private void showApps(List<NvApp> apps) {
        allApps.clear();
        allApps.addAll(apps);
        Set<String> hidden = hiddenAppIds();
        shownApps.clear();
        for (NvApp app : apps) {
            // Ids are stored as strings: app id 42 is hidden when the set holds "42".
            if (showHiddenApps || !hidden.contains(String.valueOf(app.getAppId()))) shownApps.add(app);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public int getAdapterFragmentLayoutId() {
        return R.layout.app_grid_view;
    }

    @Override
    public void receiveAbsListView(AbsListView listView) {
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, pos, id) -> {
            if (managerBinder == null || computer == null) return;
            // Taps made before the computer is loaded are ignored.
            ServerHelper.doStart(AppView.this, shownApps.get(pos), computer, managerBinder);
        });
        UiHelper.applyStatusBarPadding(listView);
        registerForContextMenu(listView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        int pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        NvApp app = shownApps.get(pos);
        menu.setHeaderTitle(app.getAppName());
        // Resume and quit appear only when the host's running game id equals this app's id.
        if (computer != null && computer.runningGameId == app.getAppId()) {
            menu.add(0, RESUME_ID, 1, R.string.applist_menu_resume);
            menu.add(0, QUIT_ID, 2, R.string.applist_menu_quit);
        }
        menu.add(0, HIDE_ID, 3, R.string.applist_menu_hide_app).setCheckable(true)
                .setChecked(hiddenAppIds().contains(String.valueOf(app.getAppId())));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        NvApp app = shownApps.get(pos);
        switch (item.getItemId()) {
            case RESUME_ID:
                if (managerBinder != null) ServerHelper.doStart(this, app, computer, managerBinder);
                return true;
            case QUIT_ID:
                // After confirmation the app is quit on the host. The callback then stops this
                // computer's billing, reading IS_SPECIAL_USER from this activity's intent with
                // false as the default, and clears the saved active session.
                UiHelper.displayQuitConfirmationDialog(this, () -> {
                    if (managerBinder != null) ServerHelper.doQuit(this, computer, app, managerBinder, () -> {
                        if (managerBinder != null) managerBinder.stopGameSessionBilling(uuid, getIntent().getBooleanExtra("IS_SPECIAL_USER", false), true);
                        ActiveSessionManager.clearActiveSession(this);
                    });
                }, null);
                return true;
            case HIDE_ID:
                Set<String> hidden = hiddenAppIds();
                String id = String.valueOf(app.getAppId());
                // remove returns false when the id was absent, so this one line toggles: with
                // {"7"}, id 7 gives {} and id 9 gives {"7", "9"}.
                if (!hidden.remove(id)) hidden.add(id);
                hiddenPrefs.edit().putStringSet(uuid, hidden).apply();
                // Passes a copy, since showApps clears allApps before adding its argument.
                showApps(new ArrayList<>(allApps));
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Draws shownApps on the UI thread, taking images from boxArt and the running overlay from
     * computer; item ids are app ids.
     */
    private class AppGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownApps.size();
        }

        @Override
        public Object getItem(int i) {
            return shownApps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return shownApps.get(i).getAppId();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // A recycled view is reused, so every field below is set each time, including the
            // placeholder and full alpha.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(AppView.this).inflate(R.layout.app_grid_item, parent, false);
            NvApp app = shownApps.get(i);
            ((TextView) view.findViewById(R.id.grid_text)).setText(app.getAppName());
            ImageView image = view.findViewById(R.id.grid_image);
            Bitmap bitmap = boxArt.get(app.getAppId());
            if (bitmap != null) image.setImageBitmap(bitmap);
            else image.setImageResource(R.drawable.no_app_image);
            // A hidden app (listed only with ShowHiddenApps) is dimmed.
            image.setAlpha(hiddenAppIds().contains(String.valueOf(app.getAppId())) ? 0.4f : 1f);
            // The overlay marks only the app the host reports running.
            view.findViewById(R.id.grid_overlay).setVisibility(
                    computer != null && computer.runningGameId == app.getAppId() ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
