/*
 * Shows the snapshot images of a review revision's data-sheet pages in a swipeable pager, one
 * zoomable image per page, and lets the user share the visible page as a JPEG or open that page's
 * comments. onCreate takes the image and review nodes from the application's shared fragment data
 * and restarts the app if the image node is missing or the user is not logged in. It attaches the
 * pager only after the toolbar's first layout, so the fit area is known. onResume rebuilds
 * revisionPages, which the adapter, URL builder, comments dialog and comment query all index by
 * pager position or startIndex. Each page loads in two image passes: the first reads the image
 * size, the second fills the view and zooms it to fit.
 */
package com.melritia.libuic8.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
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
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8NodeTypeComment;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentComments;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.melritia.libuic8.util.TouchImageView;
import com.google.android.material.snackbar.Snackbar;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewSvgPagerActivity extends  AppCompatActivity implements ICommentChanged{

    private static final String TAG = "ViewSvgPagerActivity";


    /**
     * Tag passed to searchNodeByUrl with the comment query, kept apart from the logging TAG.
     */
    private static final String TAG_REQUEST="ViewPagerDetailActivity";
    /**
     * Only checked for null; if it is present and the user is logged in, the pager is built,
     * otherwise the app restarts.
     */
    IC8NodeImage nodeImage;
    /**
     * Rebuilt on every onResume by getRevisionPages, in the order given by the revision's Pages
     * attribute; pager positions index straight into it.
     */
    List<IC8Node> revisionPages;
    /**
     * Review node taken from shared fragment data; getRevisionPages reads its first
     * ReviewStyleRevision child and needs it non-null.
     */
    IC8Node reviewNode;
    /**
     * Width and height of the area a page is fitted into, set in the toolbar layout listener; the
     * height leaves out the toolbar.
     */
    int screenMaxImageWidth;
    int screenMaxImageHeight;
    /**
     * Comment strings of the current page, filled by queryCurrSvg and passed to FragmentComments;
     * null until a query returns a Comments array.
     */
    String[] comments;
    private static final String START_POSITION = "START_POSITION";
    /**
     * Zero-based index of the page being shown; it drives the title, the comments dialog, the
     * comment query and the saved state.
     */
    int startIndex;
    List<C8NodeTypeComment> listComments;
    private Toolbar toolbar;
    private TextView title;
    int toolbarHeight;


    /**
     * Progress bar shown and hidden only through setProgressStatus.
     */
    SmoothProgressBar mGoogleNow;

    /**
     * Keeps track of the progress status
     */
    boolean loading =false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpager);


        getWindow().getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        mGoogleNow = findViewById(R.id.google_now);

        Intent intent=getIntent();
        // The node comes from the application's shared store rather than from intent extras.
        nodeImage=(IC8NodeImage)App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        boolean isLoggedIn= PersistenceManager.getInstance().isLoggedIn();

        if(nodeImage!=null && isLoggedIn) {
            reviewNode = (IC8Node) App.getApplication().getFragmentData( "com.melritia.libuic8.selected.review");
            // The starting page comes from the intent, defaulting to the first page.
            startIndex=intent.getIntExtra( "com.melritia.libuic8.selected.page", 0);

            // A saved bundle overrides the intent, using the same key onSaveInstanceState writes,
            // so recreation keeps the page.
            if(savedInstanceState!=null){
                startIndex=savedInstanceState.getInt("com.melritia.libuic8.selected.page", 0);
            }

            Log.d(TAG,"Start index:"+startIndex);

            // This read falls back to the value already set, so it only changes startIndex when
            // the bundle holds this separate key.
            if (savedInstanceState != null) {
                startIndex = savedInstanceState.getInt(START_POSITION, startIndex);
            }

            toolbar = findViewById(R.id.toolbarDetail);
            setSupportActionBar(toolbar);

            title = toolbar.findViewById(R.id.toolbar_title);
            // The title shows a one-based number; startIndex 0 is shown as page 1.
            title.setText( App.getApplication().getString(R.string.page_number, (startIndex + 1)));


            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // Screen sizes depend on the toolbar height, which is zero until the first layout, so
            // setup waits for that layout.
            final ViewTreeObserver observer= toolbar.getViewTreeObserver();

            if(observer.isAlive()){
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself at once, so the adapter is created and
                        // attached only once.
                        toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        toolbarHeight=toolbar.getHeight();

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                        screenMaxImageWidth=  displaymetrics.widthPixels;
                        // For example, a 1080x1920 display with a 168-pixel toolbar gives a
                        // 1080x1752 fit area.
                        screenMaxImageHeight=  displaymetrics.heightPixels-toolbarHeight;
                        mViewPager = findViewById(R.id.view_pager);
                        adapter= new TouchImageAdapter();
                        // The adapter is set only here, so no page loads before the fit sizes that
                        // the zoom step divides by are known.
                        mViewPager.setAdapter(adapter);

                        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }

                            @Override
                            public void onPageSelected(int position) {

                                // Keeping startIndex in step with the pager makes share, comments,
                                // the title and the saved state act on the visible page.
                                ViewSvgPagerActivity.this.startIndex = position;
                                title.setText( App.getApplication().getString(R.string.page_number, (startIndex + 1)));


                            }
                        });

                        // Moves to the requested page once the adapter is attached; any earlier
                        // call would have no pages to select.
                        mViewPager.setCurrentItem(startIndex);
                    }
                });
            }
        }else{
            Log.e(TAG,"!!!!!!!!!!!!Error nodeImage is null");
            // With no image node, or no login, nothing is set up and the app restarts.
            ActivityUtils.restartApplication(this);

        }


    }

    ViewPager mViewPager;
    TouchImageAdapter adapter;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu");

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_page_read_only, menu);

        return true;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the key onCreate reads first, so the current page survives recreation.
        outState.putInt("com.melritia.libuic8.selected.page", startIndex);

        super.onSaveInstanceState(outState);
    }


    /**
     * Builds the page list from the review's first ReviewStyleRevision child, with no revision
     * giving an empty list. Its DataSheetPage children are ordered by the URL values of its Pages
     * attribute. URLs with no matching child are skipped, and a repeated URL adds the same node
     * twice. Without a Pages attribute the result is empty even when page children exist. For
     * example, Pages [u2, u1] with children u1, u2, u3 gives [u2, u1].
     */
    protected List<IC8Node> getRevisionPages(){

        List<IC8Node> reviewRevisions= reviewNode.findChildren("ReviewStyleRevision");

        //The pages are taken from the review revision's Pages attribute


        IC8Node reviewRevisionNode;
        if(reviewRevisions!=null && reviewRevisions.size()>0){
            reviewRevisionNode=reviewRevisions.get(0);

            Map<String, C8ChangeNodeAttribute> attrMap =reviewRevisionNode.getChangeAttributes();

            C8ChangeNodeAttribute pagesAttr=attrMap.get( "Pages");

            List<IC8Node> revPages= reviewRevisionNode.findChildren( "DataSheetPage");
            // Sized by the child count, though only pages named in the attribute are added.
            List<IC8Node> reviewRevisionPages= new ArrayList<>( revPages.size());

            if(pagesAttr!=null) {

                //Keep the pages in the order listed by the attribute
                String alternativeRevImages[] = pagesAttr.getValues();

                for (String nodeUrl : alternativeRevImages) {
                    for (IC8Node iter : revPages) {
                        if (iter.getUrl().equals(nodeUrl)) {
                            // Each matched page's revision links are replaced by this revision
                            // node, so the shared page node ends up pointing at the revision it
                            // was listed under.
                            iter.removeChildsByType( "ReviewStyleRevision");
                            iter.putChild(reviewRevisionNode);
                            reviewRevisionPages.add(iter);
                            // Stops at the first child with this URL, so one attribute value adds
                            // at most one page.
                            break;
                        }
                    }
                }
            }


            return reviewRevisionPages;
        }else {
            //Just return empty list
            return new ArrayList<>( 0);
        }

    }




    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // While OnClickSafeListener reports a block, every menu item is consumed without acting; a
        // busy message is shown and logged to analytics.
        if(OnClickSafeListener.isBlocked()){
            Log.e(TAG, "System busy");
            App.getApplication().showMsg(R.string.warning_busy);
            FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(),"Toast",null,App.getApplication().getResources().getString(R.string.warning_busy));
            return true;
        }

        int id = item.getItemId();


        // Logs the item's resource entry name before dispatch, so each menu press is recorded even
        // if no branch below matches.
        FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(),getResources().getResourceEntryName( id));

        if (id ==  android.R.id.home) {
            FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), "Back");
            // Home runs the back handling and then finishes the activity.
            onBackPressed();
            finish();
        } else if (id == R.id.action_svg_share) {
            Log.i(TAG, "SVG cmd share");
            onShare();
        }else if (id == R.id.svg_comment) {
            openComments();
        }

        // Every item, handled or not, is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    FragmentComments frComments;
    /**
     * Only one comments dialog is kept: any open one is dismissed before a new one is shown for
     * the current page.
     */
    private void openComments() {

        if(frComments !=null)
            frComments.dismiss();

        // Guards against an index past the list, for example when getRevisionPages returned an
        // empty list.
        if (startIndex >= revisionPages.size())
            return;

        IC8Node node= revisionPages.get(startIndex);

        // The cast holds because the list is built from DataSheetPage children; comments may still
        // be null if no query has run.
        frComments = FragmentComments.newInstance(comments, (C8NodeTypeDataSheetPage)node);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // On the back stack, so Back closes the dialog before leaving the activity.
        fragmentTransaction.addToBackStack(null);

        frComments.show(fragmentTransaction, FragmentComments.class.getName());
    }


    /**
     * Buffer size for writing the JPEG file.
     */
    public static final int BUFFER_SIZE = 8192;

    /**
     * Shares the currently displayed page as a JPEG image
     */
    void onShare() {

        // Shares the bitmap of imgView, so it needs the current page to hold a BitmapDrawable.
        BufferedOutputStream out = null;
        File outputFile = null;

        try {
            outputFile = ActivityUtils.generateTempFile();

            Log.d(TAG,"Output file:"+outputFile.getAbsolutePath());

            Bitmap bitmap;
            try {
                // A null view or a drawable that is not a BitmapDrawable throws here; the inner
                // catch logs it and shares nothing.
                bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
                Canvas canvas = new android.graphics.Canvas(bitmap);

                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                Matrix matrix = new Matrix();
                canvas.drawBitmap(bitmap, matrix, paint);
            } catch (Throwable e) {
                Log.e(TAG,"Failed share pic",e);
                return;
            }

            out = new BufferedOutputStream(new FileOutputStream( outputFile), BUFFER_SIZE);
            // Quality 100 is the top of the JPEG scale; the stream is flushed and closed before
            // the file is handed to other apps.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();

            out.close();
        } catch (Throwable e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
            return;
        }

        try {
            // The chooser opens only after the file is fully written.
            startActivity(Intent.createChooser(createShareIntent( outputFile),
                    App.getApplication().getString(R.string.share_chooser_question)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The view of the page the pager currently shows.
     */
    TouchImageView imgView;

    /**
     * Creates the intent used to share the image
     *
     * @return The intent object
     */
    private Intent createShareIntent( File outputFile) {
        // Builds an ACTION_SEND intent with the file as a content URI from FileProvider. The
        // authority is the package name plus ".fileprovider", which must match a provider declared
        // by the app. The read-grant flag lets the chosen app open that URI.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        final String authority = App.getApplication().getPackageName() + ".fileprovider";
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(App.getApplication(), authority, outputFile));

        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(nodeImage==null ) {
            Log.e(TAG,"!!!!!!!!!!!!Error nodeImage is null");
            ActivityUtils.restartApplication(this);
            return;
        }

        // Rebuilt on every resume, so changes to the review nodes show after returning, and the
        // page nodes are linked to the revision again.
        revisionPages= getRevisionPages();

        // The swipe hint is shown on every resume, not just the first.
        Toast.makeText(this, R.string.swipe_viewpager, Toast.LENGTH_LONG).show();
    }


    /**
     * Records the loading state and shows or hides the progress bar; the bar may be null, so it is
     * checked.
     */
    public void setProgressStatus(boolean loading) {
        this.loading = loading;

        int progressVisibility = loading ?  View.VISIBLE : View.GONE;

        if(mGoogleNow!=null) {
            mGoogleNow.setVisibility(progressVisibility);
        }

    }

    /**
     * Pager adapter whose page objects are the TouchImageView instances themselves.
     */
    class TouchImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // A null page list means onResume has not built it; the app restarts and the pager
            // gets zero pages.
            if(revisionPages!=null)
                return revisionPages.size();
            else {
                Log.e(TAG,"!!!!!!!!!!!!Error nodeImage is null");
                ActivityUtils.restartApplication(ViewSvgPagerActivity.this);
                return 0;
            }
        }

        @Override
        public View instantiateItem(final ViewGroup container, final int position) {

            // Requests a garbage collection before each page's image load.
            System.gc();

            setProgressStatus(true);

            TouchImageView img = new TouchImageView(container.getContext());
            // Points imgView at the newest page; setPrimaryItem later points it back to the
            // visible one.
            imgView = img;
            img.setScaleType(ImageView.ScaleType.CENTER);
            img.setLayerType(View.LAYER_TYPE_SOFTWARE,null);

            String imageUrl= getImageUrl(position);

            // The view must be added before load, because load's size callback changes the layout
            // params that addView assigns.
            container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The image loads asynchronously, and the view is returned at once.
            load(container,img,imageUrl);

            return img;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager reports its current page here, so onShare reads the visible page's bitmap.
            imgView = (TouchImageView) object;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // The object from instantiateItem is the view itself, so identity is the match test.
            return view == object;
        }

    }
    /**
     * Builds the image request for a page from its Snapshot attribute, asking for the Viewable
     * attribute as JSON. C8WebService turns this path into a full URL for the current user. It
     * returns null when the page has no attributes or no Snapshot, and load then shows the failure
     * message.
     */
    protected String getImageUrl(final int position) {
        IC8Node node= revisionPages.get(position);

        Map<String, C8ChangeNodeAttribute> attrMap =node.getChangeAttributes();
        if(attrMap==null){
            Log.e(TAG,"!!!!!!!!!!!Error.No Attributes found");
            return null;

        }

        C8ChangeNodeAttribute snapshotAttr=attrMap.get( "Snapshot");

        if(snapshotAttr==null){
            Log.e(TAG,"!!!!!!!!!!!Error.No Snapshot found for page "+startIndex);
            return null;
        }


        String requestlementURL="/csi-requesthandler/RequestHandler?URL="+ snapshotAttr.getValue()
                + "&Attribute=Viewable&Module=Publisher&Operation=GetFromNode&OutputJSON=1";

        String fullUrl = C8WebService.buildFullImageUrlByURL(App.getApplication().getC8user(),requestlementURL);

        return fullUrl;
    }

    /**
     * First-pass request for the model as a Uri; both listener methods return false, so Glide
     * still delivers results and failures to the target.
     */
    public RequestBuilder<Drawable> initGlideSizeReader(@NonNull String model) {

        return Glide.with(this)
                .load(Uri.parse(model))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                });
    }


    /**
     * Loads a page image in two passes. A null model ends loading at once with a failure message.
     */
    void load(ViewGroup parent, final ImageView imageView, final String model) {

        if (model == null) {
            setProgressStatus(false);
            Snackbar.make(getWindow().getDecorView(), R.string.image_load_failed, Snackbar.LENGTH_LONG).show();
            return;
        }

        setProgressStatus(true);
        // This first load only reads the intrinsic size.
        initGlideSizeReader(model).into(new SimpleTarget<Drawable>() {
            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);

                setProgressStatus(false);

                String msg= getString(R.string.image_load_failed);
                Snackbar.make(getWindow().getDecorView(), msg, Snackbar.LENGTH_LONG).show();

            }

            @Override
            public void onResourceReady(@NonNull Drawable resource,  Transition<? super Drawable> transition) {

                final ViewGroup.LayoutParams imageViewLayoutParams = imageView.getLayoutParams();
                Log.d("======SIZE", String.format(Locale.ROOT, "%dx%d", resource.getIntrinsicWidth(), resource.getIntrinsicHeight()));
                imageViewLayoutParams.width = resource.getIntrinsicWidth();
                imageViewLayoutParams.height = resource.getIntrinsicHeight();


                // The second load fills the view; the ALL disk cache strategy lets later loads of
                // this model reuse cached data, and dontTransform keeps the image unscaled, so its
                // intrinsic size is the one used below.
                Glide.with(ViewSvgPagerActivity.this)
                        .load(model)
                        .error(R.drawable.rectangle)
                        .placeholder(R.drawable.rectangle_white)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .dontTransform()
                        .into(new DrawableImageViewTarget(imageView) {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                super.onResourceReady(resource, transition);
                                setProgressStatus(false);

                                float scalex= (float)screenMaxImageWidth/resource.getIntrinsicWidth();
                                float scaleY= (float)screenMaxImageHeight/resource.getIntrinsicHeight();

                                // Uses the smaller ratio so the whole image fits; a 2000x3000
                                // image in a 1080x1752 area gives 0.54 against 0.584, so zoom
                                // 0.54.
                                float scale= Math.min(scalex,scaleY);

                                ((TouchImageView)imageView).setZoom(scale);

                            }

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                // Either pass failing turns the progress bar off and shows the
                                // same failure message.
                                setProgressStatus(false);
                                String msg= getString(R.string.image_load_failed);
                                Snackbar.make(getWindow().getDecorView(), R.string.image_load_failed, Snackbar.LENGTH_LONG).show();
                            }

                        });
            }

        });


    }

    @Override
    public void commentChanged() {
        if(frComments !=null)
            frComments.openComments();
    }

    @Override
    public void commentAdded() {

        if(frComments !=null)
            frComments.dismiss();

        queryCurrSvg(true);
    }

    @Override
    public void commentStopped() {
        // Drops the reference, so later comment callbacks skip the closed dialog.
        frComments=null;
    }



    /**
     * Fetches the current page node by URL and refreshes comments from the response. The response
     * must hold NODES with a ResultNode array. Each result with a Comments array replaces the
     * field, so the last such result wins. A result without one keeps the previous comments. If
     * openComments is true, the dialog opens afterwards.
     */
    void queryCurrSvg(final boolean openComments){

        setProgressStatus(true);

        //Get Current URL
        String urls[] = new String[1];
        urls[0]=revisionPages.get(startIndex).getUrl();

        C8WebService.getInstance().searchNodeByUrl(TAG_REQUEST,App.getApplication().getC8user(), urls, null, null,null, new DefaultHttpResponseListener() {
            @Override
            public void requestDidFinishWithResponse(final C8Response response) {

                try {
                    JSONObject objRoot=response.getJsonObject();

                    // A response without a JSON root or without success shows its error string, or
                    // a generic one, as a toast.
                    if (objRoot != null && response.isSuccessed()) {
                        JSONObject nodes = objRoot.optJSONObject("NODES");
                        if (nodes == null) {
                            onEmptyResponse();
                            return;
                        }

                        JSONArray attrSelectedNode = nodes.optJSONArray("ResultNode");

                        if (attrSelectedNode == null) {
                            onEmptyResponse();
                            return;
                        }

                        int len = attrSelectedNode.length();

                        for (int index = 0; index < len; index++) {
                            //comments
                            JSONObject nodeObj=attrSelectedNode.getJSONObject(index);
                            JSONArray commentsArray   = nodeObj.optJSONArray("Comments");

                            if (commentsArray != null) {
                                Log.d(TAG, commentsArray.length() + " Comments found here");

                                int count = commentsArray.length();
                                comments = new String[count];

                                for (int j = 0; j < count; j++) {
                                    comments[j] = commentsArray.optString(j);
                                    Log.d(TAG,"Comment#"+j+":"+comments[j]);
                                }
                            } else {
                                Log.d(TAG, " No Comments found here");
                            }
                        }

                        if(openComments)
                            ViewSvgPagerActivity.this.openComments();

                    } else {
                        String errorString = response.getErrorString() != null ? response.getErrorString()
                                : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
                        Toast.makeText(App.getApplication(), errorString, Toast.LENGTH_LONG).show();
                        Log.e(TAG, errorString);
                    }

                } catch (Throwable e) {
                    // Parse errors are only logged; finally still hides the progress bar on every
                    // path through the response.
                    Log.e(TAG, "Fail", e);
                }finally {
                    setProgressStatus(false);
                }
            }


            @Override
            public void requestDidFailWithError(C8Response response) {
                // On a failed request, the progress bar is hidden before the listener's own
                // handling and the error message.
                setProgressStatus(false);

                super.requestDidFailWithError(response);
                String errMsg = response.getErrorString() != null ? response.getErrorString() : App.getApplication().getString( com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
                showError(App.getApplication(), errMsg);

            }
        });
    }






    /**
     * Called when the response contains no result nodes
     */
    void onEmptyResponse() {
    }
}
