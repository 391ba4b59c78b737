/*
 * Shows one text row per key of the map given at construction, in the order the key set yielded
 * when the keys were copied into actionItems. Clicking a row moves the highlight to it and logs
 * the menu name. Unless clearBackStack is off, it then clears the back stack through IStyleDetail.
 * Finally it opens the fragment bundle mapped to that name. selectedPos is shared by binding,
 * clicks and setSelectedPos.
 */
package com.melritia.libuic8.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentTabFragmentKlassBundle;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.Map;

/**
 * Adapter for the tab menu.
 */
public class RecycleAdapterTabMenu extends RecyclerView.Adapter<RecycleAdapterTabMenu.StyleViewHolder> {
	private static final String TAG = "RecycleAdapterTabMenu";
	/**
	 * The keys are the row labels and the values are the fragments those rows open.
	 */
	Map<String, FragmentTabFragmentKlassBundle> mapFragmentBase;
	IStyleDetail styleDetailInterface;
	final Object lock = new Object();
	int selectedPos = RecyclerView.NO_POSITION;
	boolean clearBackStack;
	/**
	 * Stays null when the map is null. getItemCount then returns 0, so no row is bound.
	 */
	String[] actionItems;

	public RecycleAdapterTabMenu(IStyleDetail styleDetailInterface, Map<String, FragmentTabFragmentKlassBundle> mapFragmentBase) {
		this.mapFragmentBase = mapFragmentBase;
		this.styleDetailInterface = styleDetailInterface;
		// By default, each menu click clears the back stack before opening a fragment.
		clearBackStack = true;
		if (mapFragmentBase != null) {
			actionItems = mapFragmentBase.keySet().toArray(new String[0]);
		}
	}

	public boolean isClearBackStack() {
		return clearBackStack;
	}

	public void setClearBackStack(boolean clearBackStack) {
		this.clearBackStack = clearBackStack;
	}

	/**
	 * The old and the new position are both notified, so the old row loses its highlight and the
	 * new row gains it.
	 */
	public void setSelectedPos(int selectedPos) {
		notifyItemChanged(this.selectedPos);
		this.selectedPos = selectedPos;
		notifyItemChanged(selectedPos);
	}

	@Override
	public StyleViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.text_item, null, false);
		return new StyleViewHolder(view);
	}

	@Override
	public int getItemCount() {
		synchronized(lock) {
			return mapFragmentBase != null ? mapFragmentBase.size() : 0;
		}
	}

	@Override
	public void onBindViewHolder(StyleViewHolder viewHolder, final int i) {
		final String item = actionItems[i];
		viewHolder.itemView.setSelected(selectedPos == i);
		// Resetting the color to 0 makes sure a recycled row does not keep the primary color.
		if (selectedPos == i) {
			viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(App.getApplication(), R.color.colorPrimary));
		} else {
			viewHolder.itemView.setBackgroundColor(0);
		}
		final OnClickSafeListener clickSafeListener = new OnClickSafeListener();
		Runnable clickRunnable = new Runnable() {
			@Override
			public void run() {
				// The holder comes from the tag that the bind sets on actionName, and its layout
				// position is read at click time, not from the bound index.
				StyleViewHolder viewHolder = (StyleViewHolder) clickSafeListener.getView().getTag();
				int position = viewHolder.getLayoutPosition();
				// The previously selected row is rebound before selectedPos changes, then the new
				// row is rebound, which moves the highlight.
				notifyItemChanged(selectedPos);
				selectedPos = viewHolder.getLayoutPosition();
				notifyItemChanged(selectedPos);
				String menuName = actionItems[position];
				// Log button click
				FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), menuName);
				FragmentTabFragmentKlassBundle fragClass = mapFragmentBase.get(menuName);
				// The back stack is cleared before openFragment, so the new fragment is not
				// removed along with the old entries.
				if (clearBackStack) {
					styleDetailInterface.clearBackStack();
				}
				styleDetailInterface.openFragment(fragClass);
			}
		};
		clickSafeListener.setRunnable(clickRunnable);
		viewHolder.actionName.setOnClickListener(clickSafeListener);
		viewHolder.actionName.setText(item);
		viewHolder.actionName.setTag(viewHolder);
	}

	public class StyleViewHolder extends RecyclerView.ViewHolder {
		protected TextView actionName;
		public StyleViewHolder(View itemView) {
			super(itemView);
			actionName = itemView.findViewById(R.id.item);
		}
	}
}
