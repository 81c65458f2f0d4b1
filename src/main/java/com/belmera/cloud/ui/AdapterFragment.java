/*
 * Shows a list whose layout is chosen by the host activity: the host supplies the layout id, and
 * once that layout is inflated, the list view inside it is handed back to the host to fill.
 */
package com.belmera.cloud.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import com.belmera.cloud.R;

public class AdapterFragment extends Fragment {
	
	private AdapterFragmentCallbacks callbacks;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The host must implement the callbacks, so attaching fails at once rather than later when
		// the layout id or list is requested.
		if (!(context instanceof AdapterFragmentCallbacks)) {
			throw new RuntimeException(context.toString() + " must implement AdapterFragmentCallbacks");
		}
		
		callbacks = (AdapterFragmentCallbacks) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(callbacks.getAdapterFragmentLayoutId(), container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The view with this id is cast to AbsListView, so the layout must use a list or grid type
		// for it.
		callbacks.receiveAbsListView((AbsListView) view.findViewById(R.id.fragmentView));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		callbacks = null;
	}

}
