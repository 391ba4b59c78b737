/*
 * Shows one document revision as a header with the document name and optional revision number,
 * above an image of the revision sized to fill the rest of the fragment, and offers a share action
 * that saves the full-size image as a JPEG temp file and hands it to other apps. onCreate reads
 * the name, revision number and revision node from the arguments, and onCreateView builds the
 * header, waits for the first layout pass to size the image view, then calls fetchImage.
 * fetchImage and loadViewFile both pick a URL through getImageUrl and expand it with the web
 * service before passing it to Glide. imagePath is written in loadViewFile's callback and read by
 * createShareIntent, so the intent is built only after a successful save.
 */
package com.melritia.libuic8.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FragmentRevisionDetails extends FragmentBase {
    private static final String TAG = "FragmentRevisionDetails";

    String name;
    String revision;
    ImageView imageView;
    TextSwitcher textView;
    IC8Node nodeRevision;
    IC8NodeImage nodeImage;

    /**
     * Buffer size in bytes for the stream that writes the shared JPEG.
     */
    public static final int BUFFER_SIZE = 8192;
    /**
     * Temp file from the latest share load; createShareIntent reads it, so it must be assigned
     * before that call.
     */
    File imagePath;

    public static FragmentRevisionDetails newInstance() {
        return new FragmentRevisionDetails();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an arguments bundle; getArguments() returns null when none was set, and this line
        // would then throw.
        name = getArguments().getString("com.melritia.preferences.libuic8.document");
        revision = getArguments().getString("com.melritia.preferences.libuic8.document.revisions.number");
        // getImageUrl dereferences this node without a null check, so the arguments must carry it.
        nodeRevision = (IC8Node)getArguments().getSerializable("com.melritia.preferences.libuic8.document.revisions");
    }

    boolean isValidImageUrl(String url) {
        return url != null && url.indexOf("cf://fv/") >= 0;
    }
    /**
     * Tries Viewable, then SmallImage, then Thumbnail, keeping the first value that passes
     * isValidImageUrl; if none passes it returns the Thumbnail value, which may be null or
     * invalid, so callers check it again.
     */
    String getImageUrl() {
        String viewable = nodeRevision.getChangeAttributes().get("Viewable") != null ? nodeRevision.getChangeAttributes().get("Viewable").getValue() : null;
        if(!isValidImageUrl(viewable)) {
            viewable = nodeRevision.getChangeAttributes().get("SmallImage") != null ? nodeRevision.getChangeAttributes().get("SmallImage").getValue() : null;
        }
        if(!isValidImageUrl(viewable)) {
            viewable = nodeRevision.getChangeAttributes().get("Thumbnail") != null ? nodeRevision.getChangeAttributes().get("Thumbnail").getValue() : null;
        }
        return viewable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG_REQUEST = this.getClass().getName();
        final View view = inflater.inflate(R.layout.style_details_revision_detail, container, false);

        String label = LocalizedData.getInstance().getGroupValueDef("DocumentRevision", "View", "Document",App.getApplication().getString(R.string.doc_label_doc))+":"+ name;

        if (revision != null && !revision.isEmpty()) {
            label += " " + LocalizedData.getInstance().getEmptyModuleValuDef("RevisionLabel",App.getApplication().getString(R.string.doc_label_revision)) +":"+  revision;
        }

        textView = view.findViewById(R.id.style_label);
        // The TextSwitcher needs this factory to create its header views before setText is called.
        textView.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                return ActivityUtils.getTextViewHeader(getActivity());
            }
        });
        textView.setInAnimation(getContext(), android.R.anim.slide_in_left);
        textView.setOutAnimation(getContext(), android.R.anim.slide_out_right);
        textView.setText(label);

        imageView = (ImageView) view.findViewById(R.id.image_view);

        // Width and height are zero until the view is laid out, so sizing waits for a global
        // layout callback.
        final ViewTreeObserver observer= view.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Removed on the first call so sizing and fetching run once; requestLayout
                    // below would otherwise trigger the listener again on each pass.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int fragWidth = view.getWidth();
                    int fragHeight = view.getHeight();
                    Log.d(TAG,"Fragment width:"+fragWidth + " height:"+fragHeight);
                    int headerHeight = textView.getHeight();
                    Log.d(TAG,"Fragment text width:"+textView.getWidth() + " height:"+headerHeight);
                    // Image height is what remains below the header, e.g. 1200 - 150 = 1050
                    // pixels.
                    int specificHeight = fragHeight-headerHeight;
                    Log.d(TAG,"Fragment image width:"+fragWidth + " height:"+specificHeight);
                    imageView.getLayoutParams().width = fragWidth;
                    imageView.getLayoutParams().height = specificHeight;
                    imageView.requestLayout();
                    // Started only after the image view has its explicit size, so fitCenter scales
                    // to the final area.
                    fetchImage();
                }
            });
        }

        // Lets onCreateOptionsMenu add the share item.
        setHasOptionsMenu(true);

        onMyViewCreated(view, savedInstanceState);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_revisions_share, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Logs the resource entry name of the chosen item's id.
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(id));
        if(id == R.id.action_share) {
            Log.d(TAG,"Choosen share");
            loadViewFile();
        }
        // Sharing does not consume the event; the superclass result is returned either way.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Does nothing unless the URL passes isValidImageUrl and the image view exists, the same guard
     * as fetchImage.
     */
    void loadViewFile() {
        String viewable = getImageUrl();
        if(viewable != null && isValidImageUrl(viewable) && imageView != null) {
            setProgressStatus(true);

            viewable = C8WebService.getInstance().buildFullImageUrl(App.getApplication().getC8user(),viewable);

            // SIZE_ORIGINAL asks for the full-resolution bitmap instead of one scaled to the view;
            // the cast to Bitmap below relies on asBitmap() in the request.
            SimpleTarget imageTarget = new SimpleTarget(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {
                @Override
                public void onResourceReady(Object object, Transition transition) {
                    setProgressStatus(false);
                    Bitmap bitmap = (Bitmap)object;
                    // Byte count divided by 1000, e.g. 4,000,000 bytes logs 4000.
                    Log.d(TAG,"Bitmap loaded. Height:"+bitmap.getHeight() + " Width:"+bitmap.getWidth() + " KBytes:"+bitmap.getByteCount()/1000);
                    try {
                        // A new temp file is made for each share and replaces the previous
                        // imagePath.
                        imagePath = ActivityUtils.generateTempFile();
                        Log.d(TAG,"Output file:"+imagePath.getAbsolutePath());
                        try (FileOutputStream fileOut = new FileOutputStream(imagePath);
                             BufferedOutputStream out = new BufferedOutputStream(fileOut, BUFFER_SIZE)) {
                            // JPEG at quality 100; try-with-resources closes both streams even if
                            // compress throws.
                            bitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
                            out.flush();
                        }

                    }
                    catch(Throwable t) {
                        t.printStackTrace();
                        Toast.makeText(getActivity(),R.string.doc_share_error_no_file,Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Failures building or starting the chooser are only printed.
                    try {
                        Intent sendIntent = createShareIntent();
                        startActivity(Intent.createChooser(sendIntent, App.getApplication().getString(R.string.share_chooser_question)));
                    }
                    catch(Throwable t) {
                        t.printStackTrace();
                    }
                }
                @Override
                public void onLoadFailed(Drawable object) {
                    setProgressStatus(false);
                    Toast.makeText(getActivity(),R.string.doc_share_error_no_file,Toast.LENGTH_LONG).show();
                }
            };

            // Passes the Activity to Glide.with rather than the Context used by fetchImage.
            Glide.with(getActivity()).asBitmap().load(viewable).into(imageTarget);
            // Shown as soon as the load is queued, before the bitmap arrives.
            Toast.makeText(getActivity(),R.string.share_wait, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Builds a share intent for the saved image file
     *
     * @return Sharing intent
     */
    private Intent createShareIntent() {
        // The read-URI flag lets the receiving app open the content URI without storage
        // permission.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setType("image/*");

        // Must match a FileProvider authority declared for the app, and imagePath must sit under a
        // path it exposes, or getUriForFile throws IllegalArgumentException.
        String authority = App.getApplication().getPackageName() +".fileprovider";
        Uri attachment = FileProvider.getUriForFile(App.getApplication(),authority,
                imagePath);
        intent.putExtra(Intent.EXTRA_STREAM, attachment);

        return intent;
    }

    @Override
    public void onResume() {
        super.onResume();


        // We get the node image
        nodeImage = getActivityInterface().getNodeImage();
    }
    /**
     * Loads the preview into imageView; the white rectangle covers both loading and error, and
     * DiskCacheStrategy.ALL caches the source and the transformed image.
     */
    void fetchImage() {
        String viewable = getImageUrl();
        if(viewable != null && isValidImageUrl(viewable) && imageView != null) {
            setProgressStatus(true);

            viewable = C8WebService.getInstance().buildFullImageUrl(App.getApplication().getC8user(),viewable);
            Glide.with(getContext())
                    .load(viewable)
                    .error(R.drawable.rectangle_white)
                    .placeholder(R.drawable.rectangle_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .into(new DrawableImageViewTarget(imageView) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // The superclass sets the drawable first; the layout is then requested
                            // again for the new content.
                            super.onResourceReady(resource, transition);
                            setProgressStatus(false);

                            imageView.requestLayout();
                        }
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            // The superclass shows the error drawable; here only the progress
                            // indicator is cleared.
                            super.onLoadFailed(errorDrawable);
                            setProgressStatus(false);
                        }
                    });
        }
    }
}
