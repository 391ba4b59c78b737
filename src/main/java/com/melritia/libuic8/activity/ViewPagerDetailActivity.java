/*
 * Shows a swipeable pager of zoomable images taken from an object held by the application, which
 * is either one node image or a list of node images. onCreate picks one of three modes: a single
 * page for a node image whose key lookup did not run, one page per image of a node image, or one
 * page per list entry. Whether startIndex is null is the flag that getImageName, getViewableUrl
 * and the adapter's getCount all read to tell the modes apart. The pager is built only after the
 * toolbar's first layout, because the image area is the screen height minus the toolbar height.
 * Each page builds its URL through the web service and loads it with Glide in two passes while a
 * progress bar is shown.
 */
package com.melritia.libuic8.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.C8Images;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.TouchImageView;
import com.google.android.material.snackbar.Snackbar;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Displays the images of an {@link IC8NodeImage}, or a list of {@link IC8NodeImage}, in a pager
 */
public class ViewPagerDetailActivity extends AppCompatActivity {

    private static final String TAG = "ViewPagerDetailActivity";
    /**
     * Bundle key for the current pager position; it is written only when startIndex is non-null,
     * so a restored single-page screen stays single-page.
     */
    private static final String START_POSITION = "START_POSITION";

    ViewPager mViewPager;
    IC8NodeImage nodeImage;
    ArrayList<IC8NodeImage> listNodeImage;
    String imageKey;
    /**
     * Boxed so that null can mean single-page mode for a node image; the other branches always
     * give it a value.
     */
    Integer startIndex;
    int toolbarHeight;
    TouchImageAdapter adapter;
    SmoothProgressBar mGoogleNow;
    boolean loading = false;
    private Toolbar toolbar;
    private TextView title;
    /**
     * Size of the area an image is zoomed to fit; both are zero until the toolbar's first layout
     * sets them.
     */
    int screenMaxImageWidth, screenMaxImageHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpager);

        // Forces software rendering for the whole window, matching the software layer each page's
        // image view sets.
        getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mGoogleNow = (SmoothProgressBar) findViewById(R.id.google_now);


        Intent intent = getIntent();
        // The payload comes from the application's stored data rather than the intent; only the
        // position or key comes from intent extras.
        Serializable o = App.getApplication().getFragmentData("com.melritia.libuic8.intent.image.pager");

        // not valid, restart application
        boolean loggedIn = PersistenceManager.getInstance().isLoggedIn();

        // On a missing payload or a logged-out user, setup is skipped and both data fields stay
        // null, which onResume checks again.
        if (o == null || !loggedIn) {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(ViewPagerDetailActivity.this);
        } else {

            if (o instanceof IC8NodeImage) {
                nodeImage = (IC8NodeImage) o;
                // The same extra name is read as a string key here and as an int index in list
                // mode.
                imageKey = intent.getStringExtra("com.melritia.libuic8.intent.nodeimage.itemkey");
            } else {
                listNodeImage =  (ArrayList) o;
                // Defaults to 0 when the extra is absent, so list mode always has a non-null
                // startIndex.
                startIndex = intent.getIntExtra("com.melritia.libuic8.intent.nodeimage.itemkey", 0);
            }

            if (savedInstanceState != null && savedInstanceState.containsKey(START_POSITION)) {
                // A restored position takes precedence over the key lookup. It is only stored
                // when startIndex was non-null, so single-page mode is kept.
                startIndex = savedInstanceState.getInt(START_POSITION);
            } else if (nodeImage != null) {
                // Example: keys [a, b, c] with imageKey b give startIndex 1, and imageKey z gives
                // 0. With a null imageKey or an empty array, startIndex stays null and a single
                // page shows the node image itself.
                C8Images[] images = nodeImage.getImages();
                if (imageKey != null && images != null && images.length > 0) {
                    // find the image matching the key
                    for (int idx = 0; idx < images.length; idx++) {
                        if (images[idx].getKey().equals(imageKey)) {
                            startIndex = idx;
                            break;
                        }
                    }
                    // did not get a match, start at beginning
                    if (startIndex == null) {
                        startIndex = 0;
                    }
                }
            }


            toolbar = (Toolbar) findViewById(R.id.toolbarDetail);

            setSupportActionBar(toolbar);

             title = (TextView) toolbar.findViewById(R.id.toolbar_title);

            // Runs before the pager exists; in single-page mode getImageName ignores the position
            // and returns the node image's own name.
            title.setText(getImageName(startIndex));
             getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // Toolbar height is only known after layout, so the image area and the pager are set
            // up in the first global layout callback.
            ViewTreeObserver vto = toolbar.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Removed on the first call so that the adapter and listener are created
                        // only once, even though later layouts fire this observer again.
                        toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        toolbarHeight = toolbar.getHeight();
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        screenMaxImageWidth = metrics.widthPixels;
                        // Example: a 1080x1920 screen with a 168 px toolbar gives an image area of
                        // 1080x1752.
                        screenMaxImageHeight = metrics.heightPixels - toolbarHeight;

                        mViewPager = (ViewPager) findViewById(R.id.view_pager);
                        adapter = new TouchImageAdapter();
                        mViewPager.setAdapter(adapter);
                        mViewPager.addOnPageChangeListener(
                                new ViewPager.OnPageChangeListener() {
                                    @Override
                                    public void onPageScrolled(int i, float v, int i1) {

                                    }

                                    @Override
                                    public void onPageSelected(int i) {
                                        // Keeps the toolbar title in step with the page the user
                                        // swipes to.
                                        title.setText(getImageName(i));
                                    }

                                    @Override
                                    public void onPageScrollStateChanged(int i) {

                                    }
                                }
                        );
                        // A null startIndex means single-page mode, whose only page is index 0.
                        mViewPager.setCurrentItem(startIndex == null ? 0 : startIndex);

                    }
                });
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (startIndex != null) {
            // If the pager has not been built yet, the position from the intent or an earlier
            // restore is saved instead.
            outState.putInt(START_POSITION, mViewPager != null ? mViewPager.getCurrentItem() : startIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Logs the back tap, then leaves through the normal back handling and finishes the
            // activity.
            FirebaseAnalyticsUtils.logButton(TAG,App.getApplication().getC8user(), "Back");
            onBackPressed();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // not valid, restart application
        if (nodeImage == null && listNodeImage == null) {
            Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(ViewPagerDetailActivity.this);
        } else {
            // Shows the swipe hint on every resume, not only on first display.
            App.getApplication().showMsg(R.string.swipe_viewpager);
        }
    }

    public void setProgressStatus(boolean progress) {
        loading = progress;
        // INVISIBLE keeps the bar's layout space, so the content does not shift when loading
        // toggles.
        int progressStatusIndex = (progress) ? View.VISIBLE : View.INVISIBLE;
       if (mGoogleNow!= null) {
           mGoogleNow.setVisibility(progressStatusIndex);
       }
    }

    /**
     * Initiates the image request
     *
     * @param imageUrl resolved image url
     */
    public RequestBuilder<Drawable> initGlideSizeReader(final String imageUrl) {
        // Both listener callbacks return false, so Glide still hands every result or failure on to
        // the target passed to into.
        return Glide.with(this)
                .load(Uri.parse(imageUrl))
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<Drawable> target, boolean isFirstResource) {
                        return false;

                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                                   Target<Drawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        return false;
                    }
                });
    }
    /**
     * Reads the image size from imageUrl, then loads the image into imageView asynchronously
     * and zooms it to fit the screen
     *
     * @param pagerContainer the pager container holding imageView
     * @param imageUrl       the image url to load from
     * @param imageView      target image view
     */
    void load(final ViewGroup pagerContainer, final ImageView imageView,
                         final String imageUrl)  {
        setProgressStatus(true);

        // first, retrieve the image size
        initGlideSizeReader(imageUrl).into(new SimpleTarget<Drawable>() {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
                setProgressStatus(false);
                String error = getString(R.string.image_load_failed);
                Snackbar.make(getWindow().getDecorView(), error, Snackbar.LENGTH_LONG).show();
            }

            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

                    Log.d("======SIZE", String.format(Locale.ROOT, "%dx%d", resource.getIntrinsicWidth(), resource.getIntrinsicHeight()));
                // Sizes the image view to the drawable's intrinsic pixels before the displayed
                // image is loaded into it.
                imageView.getLayoutParams().width = resource.getIntrinsicWidth();
                imageView.getLayoutParams().height = resource.getIntrinsicHeight();
                    // load the image
                    Glide.with(ViewPagerDetailActivity.this)
                            .load(imageUrl)
                            .error(R.drawable.rectangle)
                            .placeholder(R.drawable.rectangle_white)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .dontTransform()
                            .into(
                                    new DrawableImageViewTarget(imageView) {

                                        @Override
                                        public void onResourceReady(Drawable resource,
                                                                    Transition<? super Drawable> transition) {
                                            super.onResourceReady(resource, transition);
                                            // Example: an area of 1080x1752 and a 2160x1000 image
                                            // give min(0.5, 1.752) = 0.5, so the width fits and
                                            // the whole image is visible.
                                            setProgressStatus(false);
                                            // scale the image to fit the available screen area
                                            final float zoomScale = Math.min((float) screenMaxImageWidth / resource.getIntrinsicWidth(),
                                                (float) screenMaxImageHeight / resource.getIntrinsicHeight());
                                            ((TouchImageView) imageView).setZoom(zoomScale);
                                        }

                                        @Override
                                        public void onLoadFailed(Drawable errorDrawable) {
                                            super.onLoadFailed(errorDrawable);
                                            // Clears the progress bar on failure too, so a failed
                                            // page does not leave the indicator spinning.
                                            setProgressStatus(false);
                                            String error = getString(R.string.image_load_failed);
                                            Snackbar.make(getWindow().getDecorView(), R.string.image_load_failed, Snackbar.LENGTH_LONG).show();
                                        }
                                    }
                            );
            }
        });


    }

    /**
     * Picks the name source by mode: the node image's own name in single-page mode, one of its
     * images by position, or a list entry.
     */
    protected String getImageName(Integer pos) {
        String imageName = null;
        if (nodeImage != null) {
            if (startIndex == null) {
                imageName = nodeImage.getName();
            }
            else {
                imageName =  nodeImage.getImages()[pos].getName();
            }
        } else {
            imageName =  listNodeImage.get(pos).getName();
        }
        return imageName;
    }

    /**
     * Follows the same three modes as getImageName; single-page mode and list mode both use the
     * thumbnail's viewable path.
     */
    protected String getViewableUrl(final Integer pos) {
        String viewable = null;
        if (nodeImage != null) {
            if (startIndex == null) {
                viewable = nodeImage.getThumbnailUrl().getViewable();
            } else {
                viewable =  nodeImage.getImages()[pos].getViewable();
            }
        } else {
             viewable =  listNodeImage.get(pos).getThumbnailUrl().getViewable();
        }
        return viewable;
    }

    /**
     * Creates a new TouchImageView for each page the pager instantiates, starts its load, and
     * removes the view when the pager destroys that page.
     */
    class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page counts follow the modes: 1 for single-page mode, the image count otherwise, and
            // 0 when a node image has no image array.
            if (nodeImage != null) {
                if (startIndex == null) {
                    return 1;
                } else {
                    return (nodeImage.getImages() != null) ? nodeImage.getImages().length: 0;
                }
            } else if (listNodeImage != null) {
                return listNodeImage.size();
            } else {
                // not valid, restart application
                Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
                // Neither data source is set, so the app is restarted and the pager is shown as
                // empty.
                ActivityUtils.restartApplication(ViewPagerDetailActivity.this);

                return 0;
            }
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Asks for a garbage collection before each new page allocates another image.
            System.gc();
            setProgressStatus(true);
            String imageUrl = null;
            TouchImageView img = new TouchImageView(container.getContext());
                // CENTER shows the image at its own size; load applies the fitting zoom once the
                // image arrives.
                img.setScaleType(ImageView.ScaleType.CENTER);
            img.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            String viewable = getViewableUrl(position);

            // Called only for its side effect; the returned instance is not used.
            C8WebService.getInstance();

            // Combines the current user and the page's viewable path into the URL that load
            // fetches.
            imageUrl = C8WebService.buildFullImageUrl(App.getApplication().getC8user(), viewable);

            container.addView(img, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);

            load(container, img, imageUrl);
            // The view itself is the page's key object; isViewFromObject matches it by identity
            // and destroyItem removes it.
            return img;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
