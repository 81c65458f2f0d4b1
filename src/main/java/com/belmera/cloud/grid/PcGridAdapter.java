/*
 * Feeds a grid view from a list of PcView.ComputerObject entries, building each cell from that
 * entry's ComputerDetails. Callers change the list through add, remove and clear, and must call
 * notifyDataSetChanged themselves because none of these does. getView fills a recycled or new cell
 * and sets every part of it on each call.
 */
package com.belmera.cloud.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmera.cloud.PcView;
import com.belmera.cloud.R;
import com.belmera.cloud.nvstream.http.ComputerDetails;
import com.belmera.cloud.nvstream.http.PairingManager;
import com.belmera.cloud.preferences.PreferenceConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The computer grid: one pc_grid_item per computer, showing its name and its state as an icon
 * (offline, not paired, ready) with a spinner while the state is still unknown.
 */
public class PcGridAdapter extends BaseAdapter {
    private final Context context;
    private final PreferenceConfiguration prefs;
    /**
     * Kept in insertion order; an entry's position in this list is its grid position.
     */
    private final List<PcView.ComputerObject> itemList = new ArrayList<>();

    public PcGridAdapter(Context context, PreferenceConfiguration prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    public void addComputer(PcView.ComputerObject computer) {
        itemList.add(computer);
    }

    public boolean removeComputer(PcView.ComputerObject computer) {
        return itemList.remove(computer);
    }

    public void clear() {
        itemList.clear();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids shift when an earlier item is removed.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        // A recycled view still shows its previous item, which is why every field below is set on
        // each call.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.pc_grid_item, parent, false);
        ComputerDetails details = itemList.get(i).details;
        ImageView image = view.findViewById(R.id.grid_image);
        ImageView overlay = view.findViewById(R.id.grid_overlay);
        ProgressBar spinner = view.findViewById(R.id.grid_spinner);
        TextView text = view.findViewById(R.id.grid_text);

        // Icon side in dp, scaled to pixels: 96 dp at density 2.0 gives 192 px, and 64 dp in
        // small-icon mode gives 128 px. A null prefs counts as normal size.
        int sizePx = (int) ((prefs != null && prefs.smallIconMode ? 64 : 96) * context.getResources().getDisplayMetrics().density);
        image.getLayoutParams().width = sizePx;
        image.getLayoutParams().height = sizePx;

        text.setText(itemList.get(i).toString());
        // OFFLINE shows the offline icon and ONLINE without pairing shows the lock. Everything
        // else, including UNKNOWN, shows the plain computer icon.
        if (details.state == ComputerDetails.State.OFFLINE) {
            image.setImageResource(R.drawable.ic_pc_offline);
        } else if (details.state == ComputerDetails.State.ONLINE && details.pairState != PairingManager.PairState.PAIRED) {
            image.setImageResource(R.drawable.ic_lock);
        } else {
            image.setImageResource(R.drawable.ic_computer);
        }
        spinner.setVisibility(details.state == ComputerDetails.State.UNKNOWN ? View.VISIBLE : View.GONE);
        // A running game is marked with the play icon over the computer.
        if (details.state == ComputerDetails.State.ONLINE && details.runningGameId != 0) {
            overlay.setImageResource(R.drawable.ic_play);
            overlay.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly so a recycled cell does not keep another item's play marker.
            overlay.setVisibility(View.GONE);
        }
        return view;
    }
}
