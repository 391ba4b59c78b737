/*
 * Shows one row per season, and each row holds a nested staggered grid of that season's Style
 * children. The caller sets the list with setListSeasons. addStyles replaces a season's styles
 * with a capped subset, and setStylesCounter stores the total count shown in the row. Each change
 * refreshes only the affected row. Clicking a row puts the season into App fragment data and
 * starts MainStructuredSeasonActivity. addStyles and removeStyle hold lock while they change the
 * seasons.
 */
package com.melritia.libuic8.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.TabFragment;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter showing seasons, each one with a grid of its styles.
 */
public class RecycleAdapterStructuredStyle extends RecyclerView.Adapter<RecycleAdapterStructuredStyle.StyleViewHolder> {
	private static final String TAG = "RecycleAdapterStrStyle";
	/**
	 * Starts as NO_POSITION, so no row is highlighted until setSelectedPos is called.
	 */
	int selectedPos = RecyclerView.NO_POSITION;
	List<IC8NodeImage> listSeasons;

	final Object lock = new Object();
	final TabFragment tabFragment;
	/**
	 * Given to every nested grid adapter as its HTTP tag.
	 */
	final String TAG_REQUEST;
	private String labelStyles;
	private String labelStyle;
	private String HTTP_TAG;

	/**
	 * The singular and plural labels for Style are looked up once here, then reused for every
	 * row's counter text.
	 */
	public RecycleAdapterStructuredStyle(TabFragment fragment, String TAG_REQUEST) {
		this.tabFragment = fragment;
		this.TAG_REQUEST = TAG_REQUEST;
		C8WebService c8WebService = C8WebService.getInstance();
		labelStyles = c8WebService.getLocalizedPlural("Style");
		labelStyle = c8WebService.getLocalizedName("Style");
	}

	/**
	 * Called from the holder's constructor, so each holder owns one nested grid adapter and reuses
	 * it across binds. The column count comes from the grid_span resource. setNoButton gets
	 * isShowAll(), which returns false in this class.
	 */
	void setupGrid(StyleViewHolder customViewHolder) {
		StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(App.getApplication().getResources().getInteger(R.integer.grid_span), StaggeredGridLayoutManager.VERTICAL);
		customViewHolder.recyclerView.setLayoutManager(staggeredGridLayoutManager);
		customViewHolder.recyclerAdapter = new RecyclerAdapterGridMore(tabFragment.getActivity(), null);
		customViewHolder.recyclerAdapter.setNoButton(isShowAll());
		customViewHolder.recyclerView.setAdapter(customViewHolder.recyclerAdapter);
		customViewHolder.recyclerView.setItemAnimator(new DefaultItemAnimator());
		customViewHolder.recyclerAdapter.setFragmentHelper(tabFragment);
		customViewHolder.recyclerAdapter.setHTTPTag(TAG_REQUEST);
	}

	@Override
	public RecycleAdapterStructuredStyle.StyleViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.season_structured_item, null, false);
		return new RecycleAdapterStructuredStyle.StyleViewHolder(view);
	}

	@Override
	public int getItemCount() {
		// When no list has been set yet, the adapter shows zero rows.
		return listSeasons != null ? listSeasons.size() : 0;
	}

	@Override
	public void onBindViewHolder(StyleViewHolder viewHolder, int position) {
		IC8NodeImage node = listSeasons.get(position);
		if (node == null) return;
		viewHolder.containerView.setTag(viewHolder);
		// The background is reset with resource 0 for rows that are not selected, so a recycled
		// row does not keep the blue highlight.
		viewHolder.itemView.setSelected(selectedPos == position);
		if (viewHolder.itemView.isSelected()) {
			viewHolder.itemView.setBackgroundResource(R.drawable.left_blue_box);
		} else {
			viewHolder.itemView.setBackgroundResource(0);
		}

		viewHolder.seasonName.setText(getTitle(position));
		int counter = getCounter(position);
		// The plural label is used for any count other than 0 or 1. For example, 1 gives
		// labelStyle, while 0 and 5 give labelStyles.
		viewHolder.actionCounter.setText(App.getApplication().getString(R.string.tab_search_found, counter, counter > 1 ? labelStyles : labelStyle));
		// The nested adapter is emptied before this season's styles are added, so a recycled row
		// never shows the previous season's styles.
		viewHolder.recyclerAdapter.clearNodes();
		List<IC8Node> children = node.findChildren("Style");
		List<IC8NodeImage> lstChildren = new ArrayList<>(children.size());
		for (IC8Node child: children) {
			// Each Style child must be an IC8NodeImage, otherwise this cast throws.
			IC8NodeImage nodeImage = (IC8NodeImage)child;
			lstChildren.add(nodeImage);
		}
		viewHolder.recyclerAdapter.addNodes(lstChildren);
		if (lstChildren.size() > 0) {
			// For any valid position this is the same season read above, and it is handed to the
			// grid adapter together with its styles.
			IC8NodeImage nodeImage = getNode(position);
			if (nodeImage == null) {
				Log.e(TAG, "!!!!!!!!!!!!!onBindViewHolder nodeImage is null!!!!!!!!");
			}
			viewHolder.recyclerAdapter.setNodeImage(nodeImage);
			viewHolder.recyclerView.setVisibility(View.VISIBLE);
			viewHolder.recyclerAdapter.notifyDataSetChanged();
		} else {
			// A season with no Style children hides the nested grid completely.
			viewHolder.recyclerView.setVisibility(View.GONE);
		}
		View.OnClickListener clickListener = getClickListenerForItem(viewHolder.containerView, position);
		viewHolder.containerView.setOnClickListener(clickListener);
	}

	/**
	 * The position is read from the holder at click time. The season reaches the new activity through
	 * App.addFragmentData under this key, not through Intent extras.
	 */
	View.OnClickListener getClickListenerForItem(final View view, final int position) {
		// A new safe listener is built on every bind.
		final OnClickSafeListener clickSafeListener = new OnClickSafeListener();
		Runnable clickRunnable = new Runnable() {
			@Override
			public void run() {
				StyleViewHolder holder = (StyleViewHolder) view.getTag();
				// The adapter position at click time is used because rows can shift after binding,
				// for example after removeStyle. The bound position is used only when the view has
				// no holder tag. An adapter position of NO_POSITION makes getNode return null, and
				// the click is then ignored.
				int clickPos = holder != null ? holder.getAdapterPosition() : position;
				IC8NodeImage clickNodeImage = getNode(clickPos);
				if (clickNodeImage == null) {
					Log.d(TAG, "Clicked on null season node");
					return;
				}
				Log.d(TAG, "Clicked on node " + clickNodeImage.getName() + " class:" + clickNodeImage.getClass());
				final Intent intent = new Intent(clickSafeListener.getView().getContext(), MainStructuredSeasonActivity.class);
				App.getApplication().addFragmentData("com.melritia.libuic8.intent.nodeimage.season", clickNodeImage);
				tabFragment.startActivity(intent);
			}
		};
		clickSafeListener.setRunnable(clickRunnable);
		return clickSafeListener;
	}

	/**
	 * A null node or an empty name gives the no_name string wrapped in angle brackets.
	 */
	String getTitle(int position) {
		String nonEmpty = "<"+App.getApplication().getString(R.string.no_name)+">";
		IC8NodeImage node = listSeasons.get(position);
		if (node == null) return nonEmpty;
		String season = node.getName();
		if (!TextUtils.isEmpty(season)) {
			nonEmpty = season;
		}
		return nonEmpty;
	}

	/**
	 * Returns the count stored by setStylesCounter, or 0 for a null season.
	 */
	int getCounter(int position) {
		IC8NodeImage node = listSeasons.get(position);
		if (node == null) return 0;
		return node.getCntStyleCounter();
	}

	public int getSelectedPos() {
		return selectedPos;
	}

	/**
	 * Any position outside the list, NO_POSITION included, gives null instead of throwing.
	 */
	public IC8NodeImage getNode(int position) {
		if (position >= 0 && position < listSeasons.size()) {
			return listSeasons.get(position);
		}
		return null;
	}

	public void setSelectedPos(int selectedPos) {
		this.selectedPos = selectedPos;
	}

	/**
	 * setListSeasons keeps the caller's list rather than a copy, so this empties the caller's list
	 * as well.
	 */
	public void clear() {
		if (listSeasons != null) {
			listSeasons.clear();
			notifyDataSetChanged();
		}
	}

	public List<IC8NodeImage> getListSeasons() {
		return listSeasons;
	}

	/**
	 * Stores the reference without notifying the adapter, so the caller must refresh the view.
	 */
	public void setListSeasons(List<IC8NodeImage> listSeasons) {
		this.listSeasons = listSeasons;
	}

	/**
	 * Only the first season whose URL matches is updated, and only its row is rebound.
	 */
	public void setStylesCounter(String seasonUrl, int counter) {
		for (int i = 0; i < listSeasons.size(); i++) {
			IC8NodeImage nodeImage = listSeasons.get(i);
			if (nodeImage != null && nodeImage.getUrl().equals(seasonUrl)) {
				nodeImage.setCntStyleCounter(counter);
				notifyItemChanged(i);
				break;
			}
		}
	}

	/**
	 * Pairs a season with its index so addStyles can refresh just that row.
	 */
	public static class C8NodeImageContainer {
		int position;
		IC8NodeImage nodeImage;
	}
	/**
	 * Returns the first season whose URL matches, or null when none does.
	 */
	public C8NodeImageContainer getSeason(String seasonUrl) {
		for (int i = 0; i < listSeasons.size(); i++) {
			IC8NodeImage nodeImage = listSeasons.get(i);
			if (nodeImage != null && nodeImage.getUrl().equals(seasonUrl)) {
				C8NodeImageContainer c8NodeImageContainer = new C8NodeImageContainer();
				c8NodeImageContainer.nodeImage = nodeImage;
				c8NodeImageContainer.position = i;
				return c8NodeImageContainer;
			}
		}
		return null;
	}

	public void addStyles(String seasonUrl, Map<String, IC8NodeImage> newStyles) {
		if (newStyles == null) {
			Log.d(TAG, "!!!!!!!!!!NULL styles row season URL:" + seasonUrl);
			return;
		}
    	synchronized(lock) {
			C8NodeImageContainer c8NodeImageContainer = getSeason(seasonUrl);
			if (c8NodeImageContainer == null || c8NodeImageContainer.nodeImage == null) {
				Log.d(TAG, "No styles row season URL:" + seasonUrl);
				return;
			}
			Log.d(TAG, "Added styles for season URL:" + seasonUrl + " Position:" + c8NodeImageContainer.position);
			Set<String> set = newStyles.keySet();
			Iterator<String> ite = set.iterator();
			// Existing Style children are removed first, so repeated calls replace the styles
			// instead of piling them up.
			c8NodeImageContainer.nodeImage.removeChildsByType("Style");
			// Limits the styles put into the season row: two grid rows less one cell,
			// or one less than the total when the styles fill complete rows, capped at two rows.
			int cntTotalStyles = newStyles.size();
			// With a span of 3: 7 styles give rest 1 and extra 1, so the cap is 5. 6 styles fill
			// complete rows, so the cap is min(5, 5), which is 5. 3 styles give min(2, 5), which
			// is 2. Because the count drops after each put, at least one style is added whenever
			// the map is not empty. Styles are added in the map's iteration order.
			int rest = cntTotalStyles % App.getApplication().getResources().getInteger(R.integer.grid_span);
			int cntCompleteLinesStyles = cntTotalStyles / App.getApplication().getResources().getInteger(R.integer.grid_span) * App.getApplication().getResources().getInteger(R.integer.grid_span);
			int extra = rest == 0 ? 2 : 1;
			int cntMaxStyles = (App.getApplication().getResources().getInteger(R.integer.grid_span) * 2) - extra;
			if (cntCompleteLinesStyles == cntTotalStyles) {
				// We have a complete grid
				cntMaxStyles = Math.min(cntTotalStyles - 1, (App.getApplication().getResources().getInteger(R.integer.grid_span) * 2) - 1); // Show one less
			}
			while (ite.hasNext()) {
				String styleKey = ite.next();
				IC8NodeImage node = newStyles.get(styleKey);
				c8NodeImageContainer.nodeImage.putChild(node);
				cntMaxStyles--;
				if (cntMaxStyles <= 0) break;
			}
			notifyItemChanged(c8NodeImageContainer.position);
		}
	}

	/**
	 * Removes the first season row whose URL equals fullURL. The loop must stop after the removal
	 * because the list has shrunk. notifyItemRemoved lets the list animate the removal of that
	 * single row.
	 */
	public void removeStyle(String fullURL) {
		synchronized(lock) {
			int size = listSeasons.size();
			for (int i = 0; i < size; i++) {
				IC8NodeImage nodeImage = listSeasons.get(i);
				if (nodeImage.getUrl().equals(fullURL)) {
					listSeasons.remove(nodeImage);
					notifyItemRemoved(i);
					break;
				}
			}
		}
	}

	/**
	 * Its constructor calls setupGrid, so the nested RecyclerView and its adapter are created once
	 * per holder.
	 */
	public class StyleViewHolder extends RecyclerView.ViewHolder {
		protected TextView seasonName;
		protected TextView actionCounter;
		protected View containerView;
		RecyclerView recyclerView;
		RecyclerAdapterGridMore recyclerAdapter;

		public StyleViewHolder(View itemView) {
			super(itemView);
			seasonName = itemView.findViewById(R.id.item);
			actionCounter = itemView.findViewById(R.id.item_counter);
			recyclerView = itemView.findViewById(R.id.recycler_view);
			containerView = itemView.findViewById(R.id.item_season_view);
			setupGrid(StyleViewHolder.this);
		}
	}

	boolean isShowAll() {
		return false;
	}
}
