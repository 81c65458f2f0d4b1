/*
 * Two callbacks: one supplies a layout resource id, the other receives an AbsListView.
 */
package com.belmera.cloud.ui;

import android.widget.AbsListView;

public interface AdapterFragmentCallbacks {
    int getAdapterFragmentLayoutId();

    void receiveAbsListView(AbsListView listView);
}
