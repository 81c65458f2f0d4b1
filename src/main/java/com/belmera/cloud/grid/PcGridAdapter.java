package com.belmera.cloud.grid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belmera.cloud.PcView;
import com.belmera.cloud.preferences.PreferenceConfiguration;

import java.util.ArrayList;
import java.util.List;

public class PcGridAdapter extends BaseAdapter {
    // filled by the computer-grid work
    private final List<PcView.ComputerObject> itemList = new ArrayList<>();

    public PcGridAdapter(Context context, PreferenceConfiguration prefs) {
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
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        return convertView;
    }
}
