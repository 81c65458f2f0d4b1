package com.belmera.cloud;

import android.app.Activity;
import android.widget.AbsListView;

import com.belmera.cloud.ui.AdapterFragmentCallbacks;

public class AppView extends Activity implements AdapterFragmentCallbacks {
    // filled by the app-list work
    @Override
    public int getAdapterFragmentLayoutId() {
        return 0;
    }

    @Override
    public void receiveAbsListView(AbsListView listView) {
    }
}
