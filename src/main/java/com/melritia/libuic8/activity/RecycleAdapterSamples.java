/*
 * Binds sample nodes into card rows. For each position it first clears any earlier image on the
 * recycled thumbnail. If the node's first Image child has a URL that passes isValidImageUrl, it
 * loads that image into the thumbnail through Glide. setup then fills the text fields and their
 * localized labels. Clicking a card reads the holder back from the card's tag, looks up the node
 * at the holder's current position and opens a revision details fragment for that node's first
 * Image child.
 */
package com.melritia.libuic8.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.C8User;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentBase;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentRevisionDetails;
import com.melritia.libuic8.util.ActivityUtils;

import java.util.List;

public class RecycleAdapterSamples extends RecyclerAdapterBase<RecycleAdapterSamples.StyleViewHolder> {
	private static final String TAG = "RecycleAdapterSamples";

	public RecycleAdapterSamples(FragmentBase fragmentHelper, IC8Node parent, String moduleName, int moduleID) {
		super(fragmentHelper, parent, moduleName, moduleID);
	}
	public RecycleAdapterSamples(FragmentBase fragmentHelper) {
		super(fragmentHelper);
	}

	/**
	 * Supplies the thumbnail that onBindViewHolder clears and then uses as the Glide target.
	 */
	@Override
	public ImageView getImageView(StyleViewHolder customViewHolder) {
		return customViewHolder.thumbnail;
	}

	/**
	 * Runs after each image arrives, so the thumbnail is measured again for the new drawable's
	 * size.
	 */
	@Override
	public void updateItemView(StyleViewHolder customViewHolder) {
		customViewHolder.thumbnail.requestLayout();
	}

	@Override
	public StyleViewHolder getHolder(View view) {
		return new StyleViewHolder(view);
	}

	/**
	 * Binding runs in a fixed order: clear the old image, start the new image load, then fill the
	 * text through setup.
	 */
	@Override
	public void onBindViewHolder(final StyleViewHolder customViewHolder, int i) {
		IC8Node node = getNode(i);
		// An out-of-range position is logged with the list bounds and the bind stops early, so the
		// holder keeps everything it showed before.
		if (node == null) {
			Log.e(TAG, "Position " + i + " wrong. List size:" + nodeList.size() + " firstPosition:" + firstRecord + " lastRecord:" + lastRecord);
			return;
		}
		ImageView recycledView = getImageView(customViewHolder);
		if (recycledView != null) {
			// Clearing the Glide request tied to this view cancels a load started for an earlier
			// item, so that load cannot land in the recycled row. Setting a null drawable blanks
			// the thumbnail until the new image arrives.
			Glide.with(fragmentBase.getContext()).clear(recycledView);
			recycledView.setImageDrawable(null);
		}
		// Only the first Image child is shown, even when a sample has several.
		List<IC8Node> images = node.findChildren("Image");
		if (images.size() > 0) {
			IC8Node img = images.get(0);
			String url = getImageUrl(img);
			ImageView imageView = getImageView(customViewHolder);
			// The image request runs only when there is a URL, it passes isValidImageUrl and the
			// holder has an image view. Otherwise the image view stays cleared.
			if (url != null && isValidImageUrl(url) && imageView != null) {
				C8WebService.getInstance();
				C8User urlAux = App.getApplication().getC8user();
				// Joins the current user's data with the node's image path to form the URL that
				// Glide loads.
				String fullURL = C8WebService.buildFullImageUrl(urlAux, url);

				// The white rectangle is shown while loading and on failure. DiskCacheStrategy.ALL
				// keeps both the source image and the resized result on disk, and fitCenter scales
				// the image to fit inside the view.
				RequestBuilder<Drawable> drawableRequestBuilder = Glide.with(fragmentBase.getContext())
						.load(fullURL)
						.error(R.drawable.rectangle_white)
						.placeholder(R.drawable.rectangle_white)
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.fitCenter();

				// The target calls super first so the drawable is set on the view, then calls
				// updateItemView for the layout pass.
				drawableRequestBuilder.into(new DrawableImageViewTarget(imageView) {
					@Override
					public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
						super.onResourceReady(drawable, transition);
						updateItemView(customViewHolder);
					}
				});
			}
		}
		// Runs even when there is no image, so the text of a recycled row is always replaced.
		setup(customViewHolder, node);
	}

	/**
	 * Each value comes from the first child of its type, or from an attribute. When that child or
	 * attribute is missing, the field gets an empty string, which also wipes text left over from a
	 * recycled row.
	 */
	@Override
	public void setup(StyleViewHolder customViewHolder, IC8Node node) {

		customViewHolder.viewItem.setOnClickListener(clickListener);
		// The holder is stored as the card's tag so clickListener can recover the position when
		// the card is clicked.
		customViewHolder.viewItem.setTag(customViewHolder);
		customViewHolder.txtName.setText(ActivityUtils.getNonEmptyName(node.getName()));
		C8Util.localizeFromC8(customViewHolder.txtNameLabel, "Sample", "Name");

		String colorwayName = "";
		List<IC8Node> lstColorway = node.findChildren("Colorway");
		if (lstColorway != null && lstColorway.size() > 0) {
			colorwayName = ActivityUtils.getNonEmptyName(lstColorway.get(0).getName());
		}
		customViewHolder.txtColorwayName.setText(colorwayName);
		C8Util.localizeFromC8(customViewHolder.txtColorwayNameLabel, "Colorway", "Name");

		String type = "";
		// The enum is localized only when the change attributes hold a non-null SampleType entry.
		if (node.getChangeAttributes() != null && node.getChangeAttributes().get("SampleType") != null) {
			type =  ActivityUtils.getEnumLocalized(node, "SampleType");
		}
		customViewHolder.txtType.setText(type);
		C8Util.localizeFromC8Module(customViewHolder.txtTypeLabel, "Sample", "Attr", "SampleType");

		String status = "";
		if (node.getChangeAttributes() != null && node.getChangeAttributes().get("SampleStatus") != null) {
			status =  ActivityUtils.getEnumLocalized(node, "SampleStatus");
		}
		customViewHolder.txtStatus.setText(status);
		// The value is read from SampleStatus, but the label is localized with the Status key.
		C8Util.localizeFromC8Module(customViewHolder.txtStatusLabel, "Sample", "Attr", "Status");

		String supplierName = "";
		List<IC8Node> lstSuplier = node.findChildren("Supplier");
		if (lstSuplier != null && lstSuplier.size() > 0) {
			supplierName = ActivityUtils.getNonEmptyName(lstSuplier.get(0).getName());
		}
		customViewHolder.txtSupplier.setText(supplierName);
		C8Util.localizeFromC8(customViewHolder.txtSupplierLabel, "Supplier", "Name");

		String size = "";
		List<IC8Node> lstSize = node.findChildren("ProductSize");
		if (lstSize != null && lstSize.size() > 0) {
			size = ActivityUtils.getNonEmptyName(lstSize.get(0).getName());
		}
		customViewHolder.txtSize.setText(size);
		C8Util.localizeFromC8Module(customViewHolder.txtSizeLabel, "Sample", "Attr", "ProductSize");


	}

	/**
	 * The name put in the bundle is the text already shown in txtName, so it is the
	 * getNonEmptyName form. The node is put in the bundle as a Serializable for
	 * FragmentRevisionDetails.
	 */
	void openDocumentFragment(StyleViewHolder customViewHolder, IC8Node node) {
		Bundle bundle = new Bundle();
		bundle.putString("com.melritia.preferences.libuic8.document", customViewHolder.txtName.getText().toString());
		bundle.putSerializable("com.melritia.preferences.libuic8.document.revisions", node);
		fragmentBase.getActivityInterface().openFragment(new FragmentBaseKlassBundle(bundle, FragmentRevisionDetails.class));
	}

	/**
	 * View click listener
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The position is read from the holder when the card is clicked. The node passed on is
			// the sample's first Image child, not the sample itself. When there is no Image child,
			// the click does nothing.
			StyleViewHolder customViewHolder = (StyleViewHolder)view.getTag();
			int i = customViewHolder.getPosition();
			IC8Node node = getNode(i);
			List<IC8Node> images = node.findChildren("Image");
			if (images.size() > 0) {
				IC8Node img = images.get(0);
				openDocumentFragment(customViewHolder, img);
			}
		}
	};

	/**
	 * View holder
	 */
	public class StyleViewHolder extends RecyclerView.ViewHolder {
		protected ImageView thumbnail;
		protected TextView txtColorwayName;
		protected TextView txtType;
		protected TextView txtStatus;
		protected TextView txtSupplier;
		protected TextView txtSize;
		protected TextView txtNameLabel;
		protected TextView txtName;
		protected TextView txtColorwayNameLabel;
		protected TextView txtTypeLabel;
		protected TextView txtStatusLabel;
		protected TextView txtSupplierLabel;
		protected TextView txtSizeLabel;
		protected View viewItem;

		/**
		 * The views are looked up once per holder and then reused on every bind. card_view_sample
		 * is the view that receives the click listener.
		 */
		public StyleViewHolder(View v) {
			super(v);
			thumbnail = v.findViewById(R.id.thumbnail);
			txtName = v.findViewById(R.id.sample_name);
			txtNameLabel = v.findViewById(R.id.sample_label);
			txtColorwayName = v.findViewById(R.id.colorway_name);
			txtColorwayNameLabel = v.findViewById(R.id.colorway_label);
			txtType = v.findViewById(R.id.type_name);
			txtTypeLabel = v.findViewById(R.id.type_label);
			txtStatus = v.findViewById(R.id.status_name);
			txtStatusLabel = v.findViewById(R.id.status_label);
			txtSupplier = v.findViewById(R.id.supplier_name);
			txtSupplierLabel = v.findViewById(R.id.supplier_label);
			txtSize = v.findViewById(R.id.size_name);
			txtSizeLabel = v.findViewById(R.id.size_label);

			viewItem = v.findViewById(R.id.card_view_sample);
		}
	}
}
