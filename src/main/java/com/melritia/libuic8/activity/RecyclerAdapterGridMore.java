/*
 * Shows a grid of IC8NodeImage items in a RecyclerView, with an optional extra last cell that
 * holds only a "more" button. Binding picks a thumbnail URL, loads it with Glide and fills the
 * labels. Clicks either open a details screen or, in checker mode, toggle each item's favorite
 * flag locally. In normal mode the star sends favorite add or delete requests through
 * C8WebService, updates the current user's favorites map, then refreshes the row. The parent node
 * (nodeImage) is read by the "more" button and as a fallback for codes, so set it before those
 * run; reads of the item list go through a shared lock.
 */
package com.melritia.libuic8.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.IHelper;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * getItemCount adds one trailing position for the "more" button unless isNoButton is set, so
 * adapter positions can run one past the last list index.
 */
public class RecyclerAdapterGridMore extends RecyclerView.Adapter<RecyclerAdapterGridMore.StyleViewHolder> {

	/**
	 * Used as the log tag and as the screen name in the analytics click logged by showOpStatus.
	 */
	private static final String TAG = "RecyclerAdapter";
	private FragmentActivity mContext;
	/**
	 * Looks up the child views once per inflated layout; recycled holders keep earlier visibility
	 * and listeners, so onBindViewHolder resets them on each bind.
	 */
	public class StyleViewHolder extends RecyclerView.ViewHolder {
        protected ImageView thumbnail;
        protected ImageView star;
        protected LinearLayout styleLayout;
        protected LinearLayout codeLayout;
        protected TextView styleLabel;
        protected TextView codeLabel;
        protected TextView styleName;
        protected TextView codeName;
        protected Button btnMore;
		protected CardView			cardView;

        public StyleViewHolder(View view) {
            super(view);

            this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            this.star =  (ImageView) view.findViewById(R.id.starred);
            this.styleLayout = (LinearLayout) view.findViewById(R.id.style_layout);
            this.codeLayout = (LinearLayout) view.findViewById(R.id.code_layout);
            this.styleLabel = (TextView) view.findViewById(R.id.style_label);
            this.codeLabel = (TextView) view.findViewById(R.id.code_label);
            this.styleName = (TextView) view.findViewById(R.id.style_name);
            this.codeName = (TextView) view.findViewById(R.id.code_name);
            this.btnMore = (Button) view.findViewById(R.id.button_more);
            this.cardView = (CardView) view.findViewById(R.id.card_view);
        }
    }
	
    /**
     * Becomes null after clearNodes; getItemCount then reports 0 and getNodeImage returns null.
     */
    private List<IC8NodeImage> nodeImageList;
	private IHelper fragmentHelper;
	/**
	 * Passed as the first argument to doFavorite and deleteFavoriteUrl; null until setHTTPTag is
	 * called.
	 */
	private String HTTP_TAG;
	private boolean isHideColor;
	private boolean isHideStar;
	boolean isNoButton;
	/**
	 * When true, getNodeCode and getSeasonName fall back to the parent nodeImage's values if the
	 * item has none.
	 */
	private boolean isUseParentAttrs;
	/**
	 * The parent node: opened by the "more" button and used as the fallback source when
	 * isUseParentAttrs is set.
	 */
	private IC8NodeImage nodeImage;
	
	/**
	 * Held by getNodeImage, getItemCount, updateEntry, clearNodes and isFull while they touch the
	 * list.
	 */
	final Object lock = new Object();
	/**
	 * In checker mode a click toggles the item's favorite flag as a selection mark with no server
	 * call, the star shows a checkbox, and the code row shows tags.
	 */
	boolean isChecker = false;
	public RecyclerAdapterGridMore(FragmentActivity context, List<IC8NodeImage> nodeImageList) {
		this(context, nodeImageList, false);
	}
    public RecyclerAdapterGridMore(FragmentActivity context, List<IC8NodeImage> nodeImageList, boolean isHideColor ) {
    		this(context, nodeImageList, isHideColor, null, false, false); 
    }
    /**
     * The list is stored by reference, so later removals and replacements made here also change
     * the caller's list.
     */
    public RecyclerAdapterGridMore(FragmentActivity context, List<IC8NodeImage> nodeImageList, boolean isHideColor, IC8NodeImage nodeImage, boolean isHideStar, boolean isUseParentAttr ) {
        this.nodeImageList = nodeImageList;
        this.mContext = context;
        this.isHideColor = isHideColor;
        this.isHideStar = isHideStar;
        this.nodeImage = nodeImage;
        this.isUseParentAttrs = isUseParentAttr;
    }


    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	    View v = null;
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.style_view_grid_more, null);
        return new StyleViewHolder(v);
    }

    /**
     * Returns null for a null list or any out-of-range position, including the trailing button
     * position (which equals the list size), so every caller checks for null.
     */
    public IC8NodeImage getNodeImage(int position) {
		synchronized (lock) {
	        if (this.nodeImageList == null) return null;
	        if (position >= this.nodeImageList.size() || position < 0) return null;
	        return this.nodeImageList.get(position);
		}
    }

	@Override
	public void onBindViewHolder(final StyleViewHolder customViewHolder, int position) {
		// Reads this.nodeImage when clicked rather than when bound, so setNodeImage must have been
		// called first. It saves the parent plus three empty nodes as the last filter, passes the
		// parent through the app's fragment data, then starts MainStructuredSeasonActivity.
		OnClickSafeListener onClickSafeListener = new OnClickSafeListener(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "100 Clicked on node "+RecyclerAdapterGridMore.this.nodeImage.getName() + " class:" + RecyclerAdapterGridMore.this.nodeImage.getClass());

				ActivityUtils.saveLastSelectedStyleFilterNodes(new IC8NodeImage[] {RecyclerAdapterGridMore.this.nodeImage,
						ActivityUtils.getEmptyNodeImage(), ActivityUtils.getEmptyNodeImage(), ActivityUtils.getEmptyNodeImage() }, "com.melritia.libuic8.key.filter");

				Intent intent = new Intent(mContext, MainStructuredSeasonActivity.class);
				App.getApplication().addFragmentData("com.melritia.libuic8.intent.nodeimage.season", RecyclerAdapterGridMore.this.nodeImage);
				mContext.startActivity(intent);
			}
		});
		// With 5 items and the button shown, getItemCount is 6: position 5 equals the size, so
		// that cell hides the card and shows only the button, while positions 0 to 4 bind items.
		// The else branch restores visibility because a recycled holder may have been the button
		// cell before.
		if ( !isNoButton && position == nodeImageList.size()) {
			customViewHolder.cardView.setVisibility(View.INVISIBLE); // Show only the "more" button
			customViewHolder.btnMore.setVisibility(View.VISIBLE);
			customViewHolder.btnMore.setOnClickListener(onClickSafeListener);
			return;
		} else {
			customViewHolder.cardView.setVisibility(View.VISIBLE);
			customViewHolder.btnMore.setVisibility(View.INVISIBLE);
		}
		// Null if the list shrank before this bind; the cell is then left as it was.
		IC8NodeImage nodeImage = getNodeImage(position);
		if ( nodeImage == null ) {
			Log.e(TAG, "Position "+position+ " wrong. List size:"+nodeImageList.size());
			return;
		}
		String code;

		// URL fallback chain: thumbnail, then small image, then viewable, and durl only if it
		// starts with "cf". If all are blank, the blank value goes on to buildFullImageUrl.
		String url = nodeImage.getThumbnailUrl().getThumbnail();
		if ( url == null || url.trim().isEmpty() ) {

			url = nodeImage.getThumbnailUrl().getSmallImage();
			if ( url == null || url.trim().isEmpty() ) {

				url = nodeImage.getThumbnailUrl().getViewable();

				if ( url == null || url.trim().isEmpty() ) {
					String durl = nodeImage.getThumbnailUrl().getDurl();

					if ( durl != null && durl.startsWith("cf") ) url = durl;
				}
			}
		}

		String cUrl = C8WebService.getInstance().buildFullImageUrl(App.getApplication().getC8user(), url);

		// A white rectangle serves as both the placeholder and the error image, so failed loads
		// look the same as pending ones.
		RequestOptions requestOptions = new RequestOptions()
				.error(R.drawable.rectangle_white)
				.placeholder(R.drawable.rectangle_white)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.fitCenter();
		// Calls requestLayout once the drawable arrives so the thumbnail is measured again for the
		// loaded image's size.
		Glide.with(mContext).load(cUrl).apply(requestOptions).into(new DrawableImageViewTarget(customViewHolder.thumbnail){
			@Override
			public void onResourceReady(Drawable resource, Transition<? super Drawable> transition){
				super.onResourceReady(resource, transition);
				customViewHolder.thumbnail.requestLayout(); // refresh layout to call
			}
		});
		// Replaces the "more" listener as the card click handler. The adapter position is read at
		// click time because the item may have moved since binding. Outside checker mode it calls
		// blockUser and then opens StyleDetailsHumberto with that item.
		onClickSafeListener = new OnClickSafeListener( new Runnable(){
			@Override
			public void run() {
				int adapterPosition = customViewHolder.getAdapterPosition();
				if ( isChecker ) changeFavStatus(adapterPosition);
				else {
					IC8NodeImage nodeImagetm = getNodeImage(adapterPosition);
					ActivityUtils.blockUser(mContext, true);
					Intent intent = new Intent(mContext, StyleDetailsHumberto.class);
					App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImagetm);
					mContext.startActivity(intent);
				}
		}
		});
		// The star always goes through changeFavStatus: a local toggle in checker mode, otherwise
		// a server request.
		View.OnClickListener onClickSelectedFavriote =  new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int adapterPosition = customViewHolder.getAdapterPosition();
				changeFavStatus(adapterPosition);
				view.requestLayout();
			}};


		// The thumbnail gets a plain listener that acts like the card's, but without blockUser or
		// the OnClickSafeListener wrapper.
		customViewHolder.thumbnail.setOnClickListener(getOnClickListener(customViewHolder));
		if ( isHideStar ) customViewHolder.star.setVisibility(View.INVISIBLE);
		// Favorite icons in normal mode, checkbox icons in checker mode; both follow isFavorite.
		if ( !isChecker) {
			customViewHolder.star.setImageResource(nodeImage.isFavorite() ? R.drawable.favorites :R.drawable.favempty);
		} else customViewHolder.star.setImageResource(nodeImage.isFavorite() ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp);
		customViewHolder.star.setOnClickListener(onClickSelectedFavriote );

		customViewHolder.styleLabel.setText(nodeImage.getType());

		customViewHolder.styleName.setText(ActivityUtils.getNonEmptyName(nodeImage.getName()));

		customViewHolder.cardView.setOnClickListener(onClickSafeListener);

		// The second row shows the code (with parent fallback) normally, or the item's Tags
		// attribute in checker mode; getNonEmptyName is applied to either result.
		if (  isChecker == false  ) {
			code = getNodeCode(nodeImage);
		}else {
			code = getNodeTags( nodeImage );
		}
		customViewHolder.codeName.setText(ActivityUtils.getNonEmptyName(code));
		// Runs last, so its label texts replace the type text set on styleLabel above.
		localizeLabels(customViewHolder);
	}

	<T extends RecyclerView.ViewHolder>  void localizeLabels(T holder) {
		StyleViewHolder viewHolder = (StyleViewHolder)holder;
		if (  isChecker == false  ) {
			viewHolder.styleLabel.setText(C8WebService.getInstance().getLocalizedName("Style"));
			viewHolder.codeLabel.setText(C8WebService.getInstance().getLocalizedEntry("Style", "Attr", "Code"));
		} else {
			viewHolder.styleLabel.setText(App.getApplication().getString(R.string.svg_img_name));  // Image name
        	viewHolder.codeLabel.setText(App.getApplication().getString(R.string.svg_img_tags));    // Image tags
		}
	}

	/**
	 * The first condition guards only the next assignment; the checks after it run in every case.
	 * The item's non-empty season name wins, then the parent's when isUseParentAttrs, and
	 * otherwise getNonEmptyName(null).
	 */
	String getSeasonName(IC8NodeImage nodeImage) {
		String str = null;
		if ( nodeImage != null && nodeImage.getSeasonNode() != null && nodeImage.getSeasonNode().getName() != null && !nodeImage.getSeasonNode().getName().equals("") )
			str = nodeImage.getSeasonNode().getName();
			if ( str == null ) {
				if ( this.isUseParentAttrs) {// if no season name check if in use parent
					if ( this.nodeImage != null && this.nodeImage.getSeasonNode() != null && this.nodeImage.getSeasonNode().getName() != null )
						str = this.nodeImage.getSeasonNode().getName();
				}
				if ( str == null ) {
					str = ActivityUtils.getNonEmptyName(str);
				}
			}
        return str;
    }
    // get Node Code
	public String getNodeCode(IC8NodeImage nodeImage){
		String str = null;
			if ( nodeImage != null ) {
				if ( nodeImage.getCode() != null )
					str = nodeImage.getCode();
			}
			if ( str == null ) {
				if ( this.isUseParentAttrs) {// if no code check if in use parent
					if ( this.nodeImage != null ) {
						if ( this.nodeImage.getCode() != null )
							str = this.nodeImage.getCode();
					}
				}
				if ( str == null ) {
					str = ActivityUtils.getNonEmptyName(str);
				}
		}
		return str;
	}
	// Get Node tags
	public String getNodeTags( IC8NodeImage theNodeImage){
    	if (  theNodeImage == null ) return null;
		C8ChangeNodeAttribute attribute = theNodeImage.getChangeAttributes().get("Tags");
		if ( attribute != null ) {
			return attribute.getValue();
		}
		return null;
	}

	// Get on click listener for each of cardview list parts
	private View.OnClickListener getOnClickListener(final RecyclerView.ViewHolder holder) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = holder.getAdapterPosition();
				IC8NodeImage nodeImagetm = getNodeImage(position);
				if ( isChecker ) changeFavStatus(position);
				else {
					Intent intent = new Intent(v.getContext(), StyleDetailsHumberto.class);
					App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImagetm);
					mContext.startActivity(intent);
				}
			}
		};
	}
	// Items in list
	@Override
    public int getItemCount() {
		synchronized (lock) {
	        if (this.nodeImageList == null) return 0;
	        // For example, 3 items give 4 positions when the button is shown and 3 when isNoButton
	        // is true.
	        return nodeImageList.size() + (isNoButton() ? 0 : 1);
		}
    }
	// Set node list
    public void addNodes(List<IC8NodeImage> nodeImages) {
		// Swaps in the caller's list by reference and redraws every row.
		this.nodeImageList = nodeImages;
    	this.notifyDataSetChanged();
    }
	// Update one item
	public void updateEntry(IC8NodeImage entry) {
		int entryPos = entry.getPos();
		synchronized (lock) {
			int length = nodeImageList.size();
			for ( int i=0; i < length; i++ ) {
				IC8NodeImage currentNodeImage = getNodeImage(i);
				if ( currentNodeImage != null && currentNodeImage.getPos() == entryPos ) {
					nodeImageList.set(i, entry);
					this.notifyDataSetChanged();
					Log.d(TAG, "Item changed at pos:"+entryPos);
					return;
				}
			}
		}
    }
    public void clearNodes() {
    	synchronized (lock) {
        	if (this.nodeImageList == null) return;
	        // Clears the list itself before dropping the reference, so a caller still holding that
	        // list sees it empty.
	        this.nodeImageList.clear();
	        this.nodeImageList = null;
	    }
        this.notifyDataSetChanged();
    }
	public boolean isFull() {
		synchronized (lock) {
        	// True once the item count reaches the limit from ActivityUtils.getMaxListSizeInt.
        	return (this.nodeImageList.size() >= ActivityUtils.getMaxListSizeInt());
    	}
	}
    public List<IC8NodeImage> getNodeImageList() {
		return nodeImageList;
	}    
    public IHelper getFragmentHelper() {
		return fragmentHelper;
	}
    public String getHTTTag() {
		return HTTP_TAG;
	}
	public void setHTTPTag(String HTTP_TAG) {
		this.HTTP_TAG = HTTP_TAG;
	}
	public void setFragmentHelper(IHelper fragmentHelper) {
		this.fragmentHelper = fragmentHelper;
	}
    	


	/**
	 * Logs an analytics click on every call, even when only hiding progress. Exceptions from the
	 * helper's progress call are swallowed so a missing UI cannot break the favorite flow.
	 */
	void showOpStatus(boolean isShow) {
		FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(), null, "Favorites", String.valueOf(isShow));

		if ( fragmentHelper != null ) { 
			try { fragmentHelper.setProgressStatus(isShow); } catch (Throwable tm) {}
		}
	}

	// Favorites processings
	public void changeFavStatus(final int chosenPosition) {
		final IC8NodeImage nodeImageItemNode = getNodeImage(chosenPosition);
		if ( nodeImageItemNode == null ) {
			Log.e(TAG, "Can't find node at position:"+chosenPosition);
			return;
		}
		// Selection mode changes only the local flag and redraws; nothing is sent to the server.
		if ( isChecker ) {
			nodeImageItemNode.setFavorite(!nodeImageItemNode.isFavorite());
			this.notifyDataSetChanged();
			return;
		}

		showOpStatus(true);
		// Not yet a favorite: on success the flag flips and the user's favorites map gets the item
		// URL mapped to its season node. The user is marked as changed, then findFavoriteDeep
		// reloads the favorites, and listenerFavorite ends the progress.
		if ( !nodeImageItemNode.isFavorite() ) {
			C8WebService.getInstance().doFavorite(HTTP_TAG, App.getApplication().getC8user(), nodeImageItemNode.getUrl(), new IOperationResult() {
				@Override
				public void onOpOk(IRequestInfo requestInfo) {
					showOpStatus(true);
					nodeImageItemNode.setFavorite(!nodeImageItemNode.isFavorite());
					if ( nodeImageItemNode.isFavorite() ) {
						App.getApplication().getC8user().getFavorites().put(nodeImageItemNode.getUrl(), nodeImageItemNode.getSeasonNode());

					} else {
						App.getApplication().getC8user().getFavorites().remove(nodeImageItemNode.getUrl());
					}
					App.getApplication().getC8user().setIsFavChanged(true);

					C8User user = App.getApplication().getC8user();
					C8WebService.getInstance().findFavoriteDeep(user.getUserName(), user, listenerFavorite);

					notifyItemChanged(chosenPosition);
				}

				@Override
				public void onOpFailed(String errMessage) {
					showOpStatus(false);
				}

				// Does nothing
				@Override
				public void onOpParsedNodesOk(Map<String, IC8Node> nodeMap) {
				}

				@Override
				public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> nodeImageMap) {
				}
			});

		} else { // Already a favorite: delete it
			// Already a favorite: the delete call needs the stored favorite node's own favorite
			// URL. If the map has no entry for this item's URL, progress stops and no request is
			// sent.
			String nodeImageItemUrl = nodeImageItemNode.getUrl();
			IC8Node favoriteNode = App.getApplication().getC8user().getFavorites().get(nodeImageItemUrl);
			if ( favoriteNode == null ) {
				Log.d(TAG, "Can't find Favorite URL for node:"+nodeImageItemNode.toString());
				showOpStatus(false);
				return;
			}
			Log.d(TAG, "Remove favorites from URL:"+nodeImageItemUrl);
			Log.d(TAG, "Node which helds __FavoriteItem__ url:"+favoriteNode.toString());
			C8WebService.getInstance().deleteFavoriteUrl(HTTP_TAG, App.getApplication().getC8user(), favoriteNode.getFavUrl(), new IOperationResult() {
				@Override
				public void onOpOk(IRequestInfo requestInfo) {
					showOpStatus(false);
					nodeImageItemNode.setFavorite(!nodeImageItemNode.isFavorite());
					String url = nodeImageItemNode.getUrl();
					if ( url != null ) App.getApplication().getC8user().getFavorites().remove(url);
					// In a favorites-only view the row is removed, found by object identity rather
					// than by the original position, since positions may have shifted during the
					// request.
					if ( getFragmentHelper() != null &&  getFragmentHelper().isFavOnly() ) {
						int currentPos = nodeImageList.indexOf(nodeImageItemNode);
						if ( currentPos >= 0 ) {
							nodeImageList.remove(currentPos);
							notifyItemRemoved(currentPos);
						}
					} else notifyItemChanged(chosenPosition);
				}

				@Override
				public void onOpFailed(String errMessage) {
					showOpStatus(false);
				}

				@Override
				public void onOpParsedNodesOk(Map<String, IC8Node> nodeMap) {
				}

				@Override
				public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> nodeImageMap) {
				}
			});
		}
	}
	/**
	 * Handles the findFavoriteDeep reply: it parses the favorites, hides progress and redraws all
	 * rows. A parse error only hides progress; a failed request hides progress and shows an error.
	 */
	ICustomCallbackSelectors listenerFavorite = new DefaultHttpResponseListener() {

		@Override
		public void requestDidFinishWithResponse(C8Response jsonString) {
			Log.d(TAG, "Favorite success");

			try {
				ActivityUtils.parseFavoriteDeep(jsonString);
				showOpStatus(false);

				notifyDataSetChanged();

			} catch (JSONException e) {
				e.printStackTrace();
				showOpStatus(false);
			}

		}

		@Override
		public void requestDidFailWithError(C8Response jsonError) {
			if ( fragmentHelper != null) fragmentHelper.setProgressStatus(false);
			super.requestDidFailWithError(jsonError);
			String errorString = jsonError.getErrorString();
			// Uses the library's generic unknown-error text when the response has no error string.
			if ( errorString == null ) errorString = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
			showError(App.getApplication(), errorString);
		}
	};

	public boolean isChecker() {
		return isChecker;
	}
	/**
	 * Sends no notify, so the new mode only shows once rows are bound again.
	 */
	public void setIsChecker(boolean checker) {
		this.isChecker = checker;
	}
	public boolean isNoButton() {
		return isNoButton;
	}
	/**
	 * Changes getItemCount's result without notifying, so the caller must refresh the adapter
	 * afterwards.
	 */
	public void setNoButton(boolean isNoButton) {
		this.isNoButton = isNoButton;
	}
	public IC8NodeImage getNodeImage() {
		return nodeImage;
	}
	public void setNodeImage(IC8NodeImage nodeImage) {
		// A null parent is stored anyway, only logged; the "more" button click reads it later.
		this.nodeImage = nodeImage;
		if ( nodeImage == null ) Log.e(TAG, "!!!!!!!!!!!!!setNodeImage nodeImage is null!!!!!!!!");
	}
}
