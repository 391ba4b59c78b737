/*
 * Shows the images of one style node in a grid and keeps that list in step with the server: admins
 * can select and delete images, and new images come from the camera, the gallery or an
 * image-selection screen. The node comes from the application's fragment data. Its image array is
 * the shared state that the grid adapter reads on every call, and the search, delete, insert and
 * upload callbacks each replace or patch that array and then notify the adapter. A camera or
 * gallery result becomes a local placeholder entry while a background thread scales the file and
 * hands it to the upload service. The upload receiver then either fills the placeholder from the
 * server reply and re-runs the search, or removes it. Actions that need storage permission set a
 * pending flag that onResume consumes once the activity reports permission, and a counter keeps
 * the progress indicator up while a delete, insert or upload is outstanding.
 */
package com.melritia.libuic8.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.loader.content.CursorLoader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.C8ChangeNode;
import com.melritia.libcentric8.model.C8ChangeNodeAttributeValueOp;
import com.melritia.libcentric8.model.C8Images;
import com.melritia.libcentric8.model.C8NodeImage;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.operations.Module;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libcentric8.util.LocalizedData;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.IPermission;
import com.melritia.libuic8.activity.IUploadStyleImage;
import com.melritia.libuic8.activity.ImageSelectActivity;
import com.melritia.libuic8.activity.ViewPagerDetailActivity;
import com.melritia.libuic8.uploadservice.AbstractUploadServiceReceiver;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.OnClickSafeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetailedImages extends FragmentBase implements IUploadStyleImage
{
    /**
     * Request code for ImageSelectActivity. It differs from the camera and gallery codes, so
     * onActivityResult can send this result to the returned-nodes branch instead of the
     * file-insert branch.
     */
    private static final int CODE_IMAGE_SELECT = 1000;

    /**
     * Search template matching nodes of type Style whose URL equals the placeholder. getSearchXml
     * substitutes the current node's URL for ____PAR1____ before search sends it.
     */
    public static final String SEARCH_STYLE_NODE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY><AND><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Style\" /><Node Parameter=\"URL\" Op=\"EQ\" Value=\"____PAR1____\" /></AND></QUERY>";
    private static final String TAG = "FDetailedImages";

    /**
     * Bundle key for imagePath. It is prefixed with the class name so it cannot collide with keys
     * saved by the base fragment or the activity.
     */
    private final static String KEY_IMAGE_DIR = FragmentDetailedImages.class.getName() + ".key"; //$NON-NLS-1$

    /**
     * Request codes passed to startActivityForResult for camera capture and gallery pick.
     * onActivityResult compares against them to decide whether the photo file or the returned
     * intent holds the image.
     */
    public static final int RESULT_CODE_PHOTO   = 100;
    public static final int RESULT_CODE_GALLERY = 101;
    /**
     * Temp file the camera app writes into. It is saved in onSaveInstanceState and read back in
     * onCreateView, so a capture still resolves if the fragment is recreated while the camera is
     * open. It is cleared once onActivityResult has handed it to processImageInsert.
     */
    File imagePath;
    /**
     * Folder set by generateTempFolder. onSelectImage opens the selection screen only when this is
     * non-null.
     */
    File imagePathFolder;
    /**
     * Tag attached to the search and add-images requests, so that onPause can cancel them through
     * stopRequests.
     */
    String TAG_REQUEST = getClass().getName();
    private Toolbar toolbar;
    private Handler handler = new Handler();
    GridViewAdapter adapter;
    private GridView gridView;
    Menu menu;
    View editPanel;
    Button btnEdit;
    Button btnDelete;
    /**
     * Selection mode flag. While true, non-thumbnail tiles show their checkbox and a tile tap
     * toggles selection instead of opening the pager.
     */
    boolean isEditing = false;

    /**
     * The node whose images are shown. Its image array is replaced wholesale by search, delete and
     * insert, and is written back to fragment data so other screens and a recreated fragment see
     * the current list.
     */
    IC8NodeImage nodeImage;
        public static FragmentDetailedImages newInstance()
        {
            return new FragmentDetailedImages();
        }

        public FragmentDetailedImages()
        {
            // Required empty public constructor
        }

        Button btnCancel;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            Log.d(TAG, "onCreate");

            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);

            // Same fragment-data key that onSelectImage, processImageInsert and the search
            // listener write the node back to, so a recreated fragment resumes with the latest
            // image list.
            nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

            boolean isLoggedIn = PersistenceManager.getInstance().isLoggedIn();
            // Without a node or a logged-in session the screen has nothing to show or query, so
            // the application is restarted.
            if (nodeImage == null || !isLoggedIn)
            {
                Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
                ActivityUtils.restartApplication(getActivity());
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState)
        {
            TAG_REQUEST = getClass().getName();
            Log.d(TAG, "onCreateView");

            // Read again so that a node stored under the key after onCreate, for example by the
            // search listener, replaces the reference taken there.
            nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

            // Restores the camera output path saved in onSaveInstanceState, so a result arriving
            // after recreation still finds the photo file.
            if(savedInstanceState != null)
            {
                imagePath = (File)savedInstanceState.get(KEY_IMAGE_DIR);
            }

            View v = inflater.inflate(R.layout.activity_detail_images, container, false);

            // Wires the grid and buttons before the view is returned. setIsEditing and
            // setEditDeleteThumnailVisibility need btnEdit, btnCancel, btnDelete, editPanel and
            // the adapter to be assigned.
            onMyViewCreated(v, savedInstanceState);

            return v;
        }
        /**
         * Switches selection mode and the buttons that go with it. Leaving the mode clears the
         * selected flag of every image, so a later edit session starts empty. Entering it swaps
         * Edit for Delete. It dereferences the buttons, editPanel and adapter, so it may run only
         * after onMyViewCreated.
         */
        void setIsEditing(boolean isEditing)
        {
            this.isEditing = isEditing;
            btnEdit.setEnabled(!isEditing);
            btnCancel.setEnabled(isEditing);
            if (!isEditing)
            {
                btnEdit.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.GONE);
                // The Cancel button keeps its space but is dimmed outside selection mode; it is
                // shown at full opacity only while editing.
                btnCancel.setAlpha(.7f);

                C8Images[] imgs = nodeImage.getImages();
                for (C8Images img : imgs)
                    img.setIsSelected(false);
            }
            else
            {
                btnEdit.setVisibility(View.GONE);
                btnDelete.setVisibility(View.VISIBLE);
                btnCancel.setAlpha(1f);
            }
            // Relayout picks up the visibility swap between Edit and Delete, and the adapter
            // refresh shows or hides the tile checkboxes for the new mode.
            editPanel.requestLayout();
            adapter.notifyDataSetChanged();
        }
        @Override
        public void onMyViewCreated(View view, Bundle savedInstanceState)
        {
            super.onMyViewCreated(view, savedInstanceState);

            toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

            gridView   = (GridView) view.findViewById(R.id.imageGrid);
            // The column count comes from the grid_span integer resource, so it can vary by
            // configuration without code changes.
            gridView.setNumColumns(App.getApplication().getResources().getInteger(R.integer.grid_span));
            adapter = new GridViewAdapter(getActivity());
            gridView.setAdapter(adapter);

            // Buttons
            editPanel = view.findViewById(R.id.edit_panel);
            //
            boolean hasRightsAdmin = nodeImage.hasRightsAdmin();
            btnEdit = (Button) view.findViewById(R.id.edit);
            btnEdit.setEnabled(hasRightsAdmin);
            C8Util.localizeFromC8EmptyModule(btnEdit, "Edit");
            // OnClickSafeListener runs the Runnable on click. After entering selection mode, the
            // visibility check runs again, because setIsEditing shows Delete even when only
            // thumbnails exist.
            btnEdit.setOnClickListener(new OnClickSafeListener(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setIsEditing(true);
                            setEditDeleteThumnailVisibility();
                        }
                    }
            ));
            btnCancel = (Button) view.findViewById(R.id.cancel);
            C8Util.localizeFromC8EmptyModule(btnCancel, "Cancel");
            btnCancel.setOnClickListener(new OnClickSafeListener(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setIsEditing(false);
                            setEditDeleteThumnailVisibility();
                        }
                    }
            ));
            btnDelete = (Button) view.findViewById(R.id.delete);
            btnDelete.setEnabled(hasRightsAdmin);
            C8Util.localizeFromC8EmptyModule(btnDelete, "Delete");
            btnDelete.setOnClickListener(new OnClickSafeListener(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Delete is disabled before the request is sent, so repeated taps
                            // cannot send several deletes. onDeleteFinished re-enables it after
                            // success or failure. When nothing is selected no request is sent and
                            // the button stays disabled until the next tile tap runs
                            // updateEditButtons.
                            btnDelete.setEnabled(false);
                            deleteSelected();
                        }
                    }
            ));

            // Starts outside selection mode, which also clears any selection flags left on the
            // shared images from an earlier visit.
            setIsEditing(false);
            setEditDeleteThumnailVisibility();
        }
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            Log.d(TAG, "onCreateOptionsMenu");

            // Kept so later code can reach the inflated action items. Titles are then replaced by
            // localized server-side values.
            this.menu = menu;
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.menu_detail_image, menu);
            //
            String refreshText = LocalizedData.getInstance().getEmptyModuleValue("BUTTON_Refresh");
            // The refresh item's title comes from the empty-module value BUTTON_Refresh.
            C8Util.updateMenuTitles(menu,R.id.action_refresh, refreshText);
            //
            String svgImage = LocalizedData.getInstance().getGroupValue("ImageContainer", "Attr", "Images");
            // The add-image item's title comes from the ImageContainer group's Images attribute
            // label.
            C8Util.updateMenuTitles(menu,R.id.action_svg_image, svgImage);

        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int itemId = item.getItemId();
            //
            FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), getResources().getResourceEntryName(itemId));

            if (itemId == R.id.action_settings)
            {
                return true;
            }
            else if(itemId == R.id.action_camera)
            {
                // The camera action item does not capture directly. It opens the image-source
                // popup anchored to the item's view in the toolbar, and that popup's choices come
                // back into this method.
                View anchor = toolbar.findViewById(item.getItemId());
                openImageOperationsMenu(anchor);
                return true;
            }
            else if(itemId == R.id.action_svg_image_source_camera)
            {
                try
                {
                        /*
                         * Check permission and save flag for action.
                         */
                    ((IPermission)getActivity()).setPermission(false);
                    // onResume falls through to loadCamera when the activity reports permission
                    // and neither gallery nor selection is pending. This flag marks that a capture
                    // was asked for.
                    loadCamera = true;
                    boolean permission = ActivityUtils.checkAndAskMediaWritePermission(getActivity());

                    // The capture starts now if either source says permission is granted. Setting
                    // the flag to null afterwards keeps onResume from starting a second capture.
                    if(((IPermission)getActivity()).getPermission() ||
                            permission)
                    {
                        /*
                         * Actual permission granted.
                         */
                        loadCamera();
                        ((IPermission)getActivity()).setPermission(null);
                    }
                }
                catch(Throwable t)
                {
                    //
                    String errorTitle = App.getApplication().getString(R.string.detail_image_fail_photo);

                    Log.e(TAG, errorTitle, t);

                    Toast.makeText(getActivity(), errorTitle, Toast.LENGTH_LONG).show();
                }
            }
            else if(itemId == R.id.action_svg_image_source_gallery)
            {
                //
                ((IPermission) getActivity()).setPermission(false);
                // Marks the gallery as pending for onResume. If permission is not yet granted, a
                // message explains why nothing opens, and onResume or onRequestPermissionsResult
                // start the gallery once it is granted.
                loadGallery = true;
                //
                boolean permission = ActivityUtils.checkAndAskMediaWritePermission(getActivity());
                if(permission)
                {
                    /*
                     * Actual permission granted.
                     * Add actual operation.
                     */
                    startGalleryViewer();
                }
                else
                {
                    App.getApplication().showMsg(R.string.gallery_permission_need);
                }
            }
            else if(itemId == R.id.action_svg_image)
            {
                /*
                 * Load new image.
                 */
                /*
                 * Check permission and save flag for action.
                 */
                ((IPermission)getActivity()).setPermission(false);
                // Same permission pattern as the camera branch, but the pending action is the
                // image-selection screen, which onResume runs through onSelectImage.
                loadImages = true;
                //
                boolean permission = ActivityUtils.checkAndAskMediaWritePermission(getActivity());

                if(((IPermission)getActivity()).getPermission() ||
                        permission)
                {
                    /*
                     * Actual permission granted.
                     */
                    onSelectImage();
                    ((IPermission)getActivity()).setPermission(null);
                }
            }
            else if(itemId == R.id.action_refresh)
            {
                // Manual refresh cancels outstanding requests and searches the node again,
                // replacing the shown list with the server's.
                onSwipeRefreshTriggered();
                return true;
            }

            return super.onOptionsItemSelected(item);
        }
        //===========================================
        void openImageOperationsMenu(View view)
        {
            //Creating the instance of PopupMenu
            IconizedMenu popup = new IconizedMenu(getActivity(), view);
            //Inflating the Popup using xml file
            popup.getMenuInflater()
                    .inflate(R.menu.menu_popup_for_activity_image_source, popup.getMenu());

            //registering popup with OnMenuItemClickListener
            final OnClickSafeListener menuHandler = new OnClickSafeListener();
            menuHandler.setRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MenuItem menuItem = menuHandler.getMenuItem();
                        onOptionsItemSelected(menuItem);
                    }
                }
            );
            popup.setOnMenuItemClickListener(menuHandler);
            popup.show();
        }

        /**
         * Reference-counts outstanding operations so the indicator stays visible until the last
         * one ends. Example: a delete (1) and an upload (2) overlap; the delete finishing leaves 1
         * and the indicator stays, and the upload finishing reaches 0 and hides it. The clamp
         * keeps an unmatched release from pushing the count below zero, which would delay showing
         * the indicator for the next operation.
         */
        void setProgress(boolean iProgress)
        {
            counter = iProgress ? counter + 1 : counter - 1;
            if (counter < 0)
                counter = 0;

            mGoogleNow.setVisibility(counter > 0 ? View.VISIBLE : View.INVISIBLE);

        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            // Persists the camera output path across recreation; onCreateView reads it back under
            // the same key.
            outState.putSerializable(KEY_IMAGE_DIR, imagePath);
            //
            super.onSaveInstanceState(outState);
        }

    /**
     * Grid adapter that reads the node's image array on every call instead of keeping a copy.
     * Replacing the array with setImages followed by notifyDataSetChanged is therefore the only
     * update step needed. Item ids and items are not used, because taps are handled by listeners
     * on each card.
     */
    private class GridViewAdapter extends BaseAdapter
    {
        private final int length;
        private Context context;

        public GridViewAdapter(Context context)
        {
            length = 32;
            this.context = context;
        }

        @Override
        public int getCount()
        {
            C8Images[] imgs = nodeImage.getImages();
            // A null image array counts as an empty grid.
            int size = imgs != null ? imgs.length : 0;

            Log.d(TAG, "Number of images to show:" + size);
            return size;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Indexes the current array directly. The array must not shrink between getCount and
            // getView without a notifyDataSetChanged.
            final C8Images c8image = nodeImage.getImages()[position];

            Log.d(TAG, "Adapter getView. Position:" + position + " IsLocal:" + c8image.isLocal());


            ViewHolder holder = null;
            // View-holder pattern: a fresh tile inflates the layout and caches its subviews in the
            // tag, and a recycled tile reuses them.
            if (convertView == null)
            {
                holder = new ViewHolder(); // UI are dynamically built items.
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.checked_image, null);


                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.thumbnail);
                holder.checkBox = (ImageView) convertView
                        .findViewById(R.id.grid_item_checkbox);

                holder.textDate = (TextView) convertView.findViewById(R.id.image_select_date);
                holder.textTime = (TextView) convertView.findViewById(R.id.image_select_time);
                holder.textName = (TextView) convertView.findViewById(R.id.image_select_name);
                holder.cardView = (CardView) convertView.findViewById(R.id.card_view);

                convertView.setTag(holder);
            }
            else
            {
                View found = convertView;
                holder = (ViewHolder) found.getTag();
            }

            final ViewHolder holder2 = holder;
            // The listener is set on every bind, so a recycled card acts on the image now at this
            // position and not the one it showed before.
            holder.cardView.setOnClickListener(new OnClickSafeListener(new Runnable()
            {
                @Override
                public void run()
                {
                    processClick(holder2, c8image);
                }
                }
            ));

            boolean isSelected = c8image.isSelected();
            boolean thumbnail = c8image.isThumbnail();
            // Thumbnail is always shown checked
            if (thumbnail)
            {
                holder.checkBox.setBackgroundColor(getResources().getColor(R.color.md_green_400));
                holder.checkBox.setImageResource(R.drawable.ic_check_box_white_24dp);
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.checkBox.setBackgroundColor(getResources().getColor(R.color.md_white_1000));
                holder.checkBox.setSelected(isSelected);
                int resId = isSelected ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_check_box_outline_blank_black_24dp;
                holder.checkBox.setImageResource(resId);
                holder.checkBox.setVisibility(isEditing ? View.VISIBLE : View.INVISIBLE);
            }

            // Publish time arrives in seconds and is multiplied to milliseconds for formatting;
            // for example 1,500 becomes 1,500,000. Zero or a negative value shows the unknown-time
            // text for both date and time.
            long publishTime = c8image.getPublishTime();
            String outputDate = "";
            String outputTime = "";
            if (publishTime > 0)
            {
                publishTime *= 1000; // in millis
                outputTime = ActivityUtils.getLocalFormattedTime(publishTime);
                outputDate = ActivityUtils.getLocalFormattedDate(publishTime);
            }
            else
            {
                outputTime = getResources().getString(R.string.image_time_unknown);
                outputDate = outputTime;
            }


            holder.textDate.setText(outputDate);
            holder.textTime.setText(outputTime);
            holder.textName.setText(ActivityUtils.getNonEmptyName(c8image.getName()));


            // Server images load through Glide from the full URL built from the small-image path,
            // with rectangle drawables as placeholder and error image. Local entries, added by
            // processImageInsert while their upload runs, hold a file path in the thumbnail field
            // and are decoded from disk.
            if (!c8image.isLocal())
            {
                String url = C8WebService.getInstance().buildFullImageUrl(App.getApplication().getC8user(), c8image.getSmallImage());

                Glide.with(context) //Activity instance of fragment
                    .load(url)
                    .error(R.drawable.rectangle)
                    .placeholder(R.drawable.rectangle_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()

                    .into(new DrawableImageViewTarget(holder.imageView) {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            super.onResourceReady(resource, transition);
                        }
                    });
            }
            else
            {
                // Load from local file
                String fname = c8image.getThumbnail();
                try
                {
                    Log.d(TAG, "Bulding local bitmap from path:" + fname);

                    // BitmapFactory.decodeFile returns null instead of throwing for an unreadable
                    // file, so such a file shows an empty tile without reaching the catch.
                    Bitmap bmImg = BitmapFactory.decodeFile(fname);
                    holder.imageView.setImageBitmap(bmImg);
                }
                catch (Throwable e)
                {
                    Log.e(TAG, "Failed to load local file to show:" + c8image.getThumbnail(), e);

                    Toast.makeText(getActivity(), R.string.detail_fail_pick_picture, Toast.LENGTH_LONG).show();
                }
            }

            return convertView;
        }
    }

    /**
     * Outside selection mode a tap opens the pager. The whole node goes through fragment data
     * under the pager key, and the tapped image's key goes as an intent extra. In selection mode
     * the tap toggles the image, except that the thumbnail is forced unselected so it can never
     * reach the delete list.
     */
    void processClick(ViewHolder holder, C8Images c8image)
    {
        // Toggle Select
        if (!isEditing)
        {
            Intent intent = new Intent(getActivity(), ViewPagerDetailActivity.class);
            // Add the style
            App.getApplication().addFragmentData("com.melritia.libuic8.intent.image.pager", nodeImage);
            // Add key of the clicked image
            intent.putExtra("com.melritia.libuic8.intent.nodeimage.itemkey", c8image.getKey());
            startActivity(intent);
        }
        else
        {
            // Keep Thumbnail Un Selected
            if (c8image.isThumbnail())
                c8image.setIsSelected(false);
            else
                c8image.setIsSelected(!c8image.isSelected());

            // Re-enables Delete after each toggle. This undoes the disabling done by a Delete tap
            // that found nothing selected.
            updateEditButtons();

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the Edit and Delete visibility for the current mode and enables Delete only while
     * editing. Unlike setIsEditing, it leaves selection flags and the grid alone.
     */
    void updateEditButtons()
    {
        if (isEditing)
        {
            btnEdit.setVisibility(View.GONE);
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setEnabled(true);
        }
        else
        {
            btnEdit.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);
            btnDelete.setEnabled(false);
        }
    }
    /**
     * True as soon as one image carries the selected flag. Thumbnails can't be selected through
     * processClick, so the selected set holds only deletable images.
     */
    boolean anySelected()
    {
        for (C8Images img : nodeImage.getImages())
            if (img.isSelected())
                return true;

        return false;
    }
    /**
     * Sends one delete request for the stored URLs (durl) of the selected non-thumbnail images.
     * The local list is changed only when parseResponseDelete applies the server's answer. With
     * nothing selected, a help toast is shown instead.
     */
    void deleteSelected()
    {
        Log.i(TAG, "Delete selected files");
        if (anySelected())
        {
            C8Images[] imgs = nodeImage.getImages();

            // Collect selected image to be deleted
            ArrayList<String> selectedDURL = new ArrayList<String>(imgs.length);

            for (C8Images img : imgs)
            {
                if (img.isSelected())
                {
                    // DOn't DELETE THUMBNAIL : NOT ALLOWED
                    if (!img.isThumbnail())
                        selectedDURL.add(img.getDurl());
                }
            }

            // Execute the delete
            setProgress(true);
            // The progress count taken just before is released by listenerDelete on both success
            // and failure.
            C8WebService.getInstance().deleteImages(null, App.getApplication().getC8user(), selectedDURL, listenerDelete);

        }
        else
        {
            Toast.makeText(getActivity(), R.string.detail_edit_help, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Delete callbacks. Both paths release the progress count and call onDeleteFinished, so the
     * buttons recover even when the response can't be parsed. The failure path also shows the
     * server's error string.
     */
    ICustomCallbackSelectors listenerDelete = new DefaultHttpResponseListener()
    {
        @Override
        public void requestDidFinishWithResponse(C8Response response)
        {
            Log.d(TAG, "Delete success");
            setProgress(false);
            try
            {
                parseResponseDelete(response);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            onDeleteFinished();
        }
        @Override
        public void requestDidFailWithError(C8Response response)
        {
            setProgress(false);
            super.requestDidFailWithError(response);
            onDeleteFinished();
            showError(App.getApplication(), response.getErrorString());
        }

    };

    /**
     * Restores Delete, which was disabled on tap, then leaves selection mode. That clears every
     * selection and refreshes the grid, even when the response changed nothing.
     */
    void onDeleteFinished()
    {
        btnDelete.setEnabled(true);
        setIsEditing(false);
        setEditDeleteThumnailVisibility();
    }
    /**
     * Removes from the node the images the server reports under URLS.Deleted, keeping the order of
     * the rest. Example: images with durls a, b, c and Deleted ["b"] leave a, c. An error response
     * only shows a toast, and an empty Deleted array leaves the list as is.
     */
    void parseResponseDelete(C8Response response) throws JSONException
    {
        JSONObject jsob = response.getJsonObject();
        if (jsob != null)
            Log.d(TAG, jsob.toString(2));
        String msg = "";
        if (jsob == null || !response.isSuccessed())
        {
            // Show Error
            msg = response.getErrorString();
            Toast.makeText(App.getApplication(), msg, Toast.LENGTH_LONG).show();

            return;
        }

        JSONArray jsaDel = null;
        String deleted = null;
        try
        {
            jsaDel = jsob.getJSONObject("URLS").getJSONArray("Deleted");
        }
        catch(Throwable t)
        {
            // Fallback for a Deleted value that is not an array: it is read as one string and that
            // single URL is removed.
            deleted = jsob.getJSONObject("URLS").getString("Deleted");
        }

        // Get Current images
        C8Images[] images = nodeImage.getImages();

        //
        LinkedHashMap<String, C8Images> mapIds = new LinkedHashMap<String, C8Images>();
        for (C8Images img : images)
            mapIds.put(img.getDurl(), img);

        // Delete List
        if (jsaDel != null)
        {
            int len = jsaDel.length();
            if (len == 0)
            {
                Log.i(TAG, "No images been deleted");
                return;
            }

            for (int i = 0; i < len; i++)
            {
                // Remove From Array
                mapIds.remove(jsaDel.getString(i));
            }
        }
        else
            mapIds.remove(deleted);

        // Now rebuild ImageArray
        C8Images[] result = new C8Images[mapIds.size()];
        // Copies the surviving images, one for one, into an array sized to the number left.
        images = mapIds.values().toArray(new C8Images[0]);
        int posResult=0;
        for (int posImage=0; posImage < result.length; posResult++, posImage++)
            result[posResult] = images[posImage];


        // The adapter reads the node directly, so replacing the array and notifying is enough to
        // redraw, and updateEditButtons keeps Delete enabled while editing.
        nodeImage.setImages(result);

        adapter.notifyDataSetChanged();
        updateEditButtons();
    }
    //============================
    @Override
    public void upload(final String fname, final boolean isMakeDefault)
    {
        setProgress(true);

        App.getApplication().showMsg(App.getApplication().getString(R.string.upload_images_left, 1));
        FirebaseAnalyticsUtils.logPopup(TAG, App.getApplication().getC8user(), "Toast", null, App.getApplication().getResources().getString(R.string.upload_images_left));

        /*
         * Start new thread job
         */
        Runnable job = new Runnable()
                {
                    public void run()
                    {
                        /*
                         * Prepare to scale image if required
                         */
                        String actualFileName = getScaledImage(fname);

                        /*
                         * Any errors?
                         */
                        if (actualFileName == null)
                        {
                            // A null result means the source could not be decoded. The error is
                            // shown and the progress count taken by upload is released, because no
                            // receiver callback will follow.
                            App.getApplication().showError(R.string.error_failed_scale_image);
                            setProgress(false);
                        }
                        else
                        {
                            ActivityUtils.uploadImage(actualFileName, nodeImage.getUrl(), isMakeDefault);
                        }
                    }
                };

        Thread t = new Thread(job, fname);
        t.start();
    }

    /**
     * Scales image if required by application configured scale size parameter
     *
     * @return path name of scaled image file of original file
     */
    String getScaledImage(String fPath)
    {
        /*
         * Check actual image scaling required
         */
        int max = App.getApplication().getResources().getStringArray(R.array.imageSizeArray).length;
        String actualVal = App.getApplication().getString(R.string.image_actual_val);
        String imgSizeKey = App.getApplication().getString(R.string.pref_key_image_size);
        String actualVals = PersistenceManager.getInstance().getPreferences().getString(imgSizeKey, null);
        // Set Default Value
        if (actualVals == null)
            actualVals = actualVal;
        // The preference value must be numeric; parseInt fails on anything else.
        int iSelected = Integer.parseInt(actualVals);
        if (iSelected == max)
        { /*
             * No scale required
             */

            return fPath;
        }

        /*
         * Scale here
         */

        // Calculate Scale dimensions maximum dimension should be the desired width.
        int[] wh = ActivityUtils.getPreferredImageSize();

        /*
         * Adjust to horizontal/vertical position
         */
        Log.d(TAG, "Building preferred image size for path:" + fPath);
        // An undecodable source gives a null bitmap, and returning null makes upload report a
        // scale failure.
        Bitmap bmImg = BitmapFactory.decodeFile(fPath);
        if (bmImg == null)
            return null;
        // The longer side is set to wh[1] and the other side keeps the aspect ratio. With
        // 1024, 4000x3000 becomes 1024x768 and 3000x4000 becomes 768x1024. A square image takes
        // the height branch and becomes 1024x1024.
        float ratio = (float) bmImg.getWidth() / bmImg.getHeight();
        int newWidth;
        int newHeight;
        if (ratio > 1)
        {
            // Width = desired
            newWidth = wh[1];
            newHeight = (int) (newWidth / ratio);
        }
        else
        {
            // Height = desired
            newHeight = wh[1];
            newWidth = (int) (newHeight * ratio);
        }

        Bitmap newBitmap = Bitmap.createScaledBitmap(bmImg, newWidth, newHeight, true);

        /*
         * Save image
         */

        FileOutputStream out = null;

        try
        {
            // The scaled bitmap is written as PNG into a new temporary file; the quality argument
            // has no effect for PNG. The returned absolute path is what upload sends.
            File file = File.createTempFile("image", ".jpg");
            file.setWritable(true, false);

            out = new FileOutputStream(file);

            newBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

            out.flush();
            out.close();

            /*
             * Use actual file name for the receiver.
             */
            return file.getAbsolutePath();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Failed scale image", t);
            if (out != null)
            {
                try { out.close(); } catch (Throwable t2) { }
            }
            return fPath;
        }
    }

    /*
     * -----------------------------------------------------------------------
     */
    public class Action
    {

        public static final String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";
        public static final String ACTION_PICK          = "luminous.ACTION_PICK";

    }

    /**
     * Clears the pending-camera flag, creates the temp output file and starts capture through a
     * FileProvider URI. The authority is the package name plus .fileprovider. The read and write
     * grant flags let the camera app write through that URI. If the temp file can't be created,
     * only a log entry is written.
     */
    void loadCamera()
    {
        loadCamera = false;
        try
        {
            imagePath = ActivityUtils.generateTempFile();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "Failed to generate temp file", t);
            return;
        }

        try
        {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Uri fileUri = FileProvider.getUriForFile(getActivity(),
                    getActivity().getApplication().getPackageName() + ".fileprovider",
                    imagePath);

            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // The result arrives in onActivityResult with RESULT_CODE_PHOTO, and the photo is read
            // from imagePath, not from the returned intent.
            startActivityForResult(intent, RESULT_CODE_PHOTO);
        }
        catch (Throwable t)
        {
            //
            String errorTitle = App.getApplication().getString(R.string.detail_image_fail_photo);

            Log.e(TAG, errorTitle, t);

            Toast.makeText(getActivity(), errorTitle, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the pending-gallery flag and opens a picker over external-storage images. The chosen
     * image's URI comes back as the data of the result intent.
     */
    void startGalleryViewer()
    {
        loadGallery = false;
        Intent pickGalleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        /*
         * Start the Intent
         */
        startActivityForResult(pickGalleryIntent, RESULT_CODE_GALLERY);
    }

    /**
     * Handles successful results only. isImageAdded tells the following onResume to check first
     * for nodes returned by the selection screen; without them it still refreshes.
     */
    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent intent)
    {
        Log.d(TAG, "onActivityResult.requestCode:" + requestCode + " resultCode:" + resultCode);

        if (resultCode == Activity.RESULT_OK)
        {
            isImageAdded = true;

            // The selection screen returns whole nodes, not files. They are parked in fragment
            // data, where isMyUploadImagesStarted picks them up on resume and sends one insert
            // request.
            if (requestCode == CODE_IMAGE_SELECT && intent != null)
            {
                selectedImageNodes = (ArrayList<IC8NodeImage>)intent.getSerializableExtra("com.melritia.libuic8.returned_nodes");
                if (selectedImageNodes != null)
                {
                    App.getApplication().addFragmentData("com.melritia.libuic8.returned_nodes", selectedImageNodes);
                    for (IC8NodeImage img : selectedImageNodes)
                        Log.d(TAG, "== Image frpm MyUploads added " + img.toString());
                }

            }
            else
            {
                // Camera and gallery results take a progress count that every return path of
                // processImageInsert releases.
                setProgress(true);
                //
                if (requestCode == RESULT_CODE_PHOTO && imagePath != null)
                {
                    Log.i(TAG, "Picture taken");

                    String fPath = imagePath.getAbsolutePath();
                }

                /*
                 * Insert image into style
                 */
                processImageInsert(requestCode == RESULT_CODE_PHOTO ? imagePath : null, intent, null);
                // Cleared after use, so a later gallery result can't be mistaken for this photo.
                imagePath = null;
            }
        }
        else
        {
            Log.i(TAG, "Failed to take picture");
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
    String getImageUrlQuery(IC8NodeImage groupNode)
    {
        return C8Util.getImageUrlQuery(groupNode);
    }

    /**
     * Turns a camera file or a gallery intent into a local file path. The file is corrected for
     * EXIF rotation and uploaded, and a local placeholder image is appended to the node for the
     * grid to show until the upload callback fills it in or removes it. Each failing branch
     * releases progress and returns before the placeholder is added.
     */
    void processImageInsert(File fPhoto, Intent data, String path)
    {
        if (fPhoto != null)
        { /*
            From Camere
            */
            Log.i(TAG, "Picture taken");
            //
            path = fPhoto.getAbsolutePath();

            File rotated = ActivityUtils.rotateExifImage(path, false);
            if (rotated == null)
            {
                Log.e(TAG, "Fail to convert Exif image file ");
                setProgress(false);
                return;
            }

            upload(path, false);
            // The upload now holds its own count, so the one taken in onActivityResult is released.
            setProgress(false);

            // When the save-to-gallery setting is on, the camera file is also added to the device
            // gallery.
            if (ActivityUtils.isSaveGallery())
            {
                ActivityUtils.galleryAddPic(getActivity(), path);
            }

        }
        else if(path == null)
        { /*
             * From Gallery selected
             */
            Log.i(TAG, "Gallery choosen");

            // No intent from the gallery means nothing was picked, so a cancellation toast is
            // shown.
            if (data == null && path == null)
            {
                setProgress(false);
                //
                Toast.makeText(getActivity(), R.string.detail_camera_pic_cancelled, Toast.LENGTH_LONG).show();
                //
                return;
            }

            if (path != null || data == null)
            {
                Log.e(TAG, "!!!!!!!!!!!! Error processing upload request");
                setProgress(false);
                return;
            }

            // First tries to map the document URI to a file path through its MediaStore id. A
            // failure is only logged and falls through to the content-resolver query below.
            Uri selectedImageUri = data.getData();
            try
            {
                path = uriToFilename(selectedImageUri);
            }
            catch (Throwable e)
            {
                Log.e(TAG, "Failed to get file access", e);
            }
            try
            {
                // Fallback for content URIs: queries the DATA column directly. A null cursor means
                // the provider can't be queried, and the URI's own path is used instead.
                if (path == null || path.trim().isEmpty())
                {
                    // Only content Uris are resolved through the content resolver
                    if(selectedImageUri != null && selectedImageUri.getScheme().toString().equals("content"))
                    {
                        String[] projection = { MediaStore.Images.Media.DATA };
                        Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null, null);
                        // ================================
                        if(cursor == null)
                        {
                            Log.d(TAG, "Image in the Dropbox or other local storage");
                            path = selectedImageUri.getPath();
                        }
                        else if (cursor.moveToFirst())
                        {

                            // Looks up the DATA column and retries it once; if both fail,
                            // BUCKET_DISPLAY_NAME is used.
                            int column_index = -1;
                            try
                            {
                                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            }
                            catch(Throwable t){
                                try
                                {
                                    column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                }
                                catch(Throwable t2){
                                    column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                                }
                            }
                            {
                                if (cursor.getString(column_index)==null) {
                                    cursor.close();
                                    setProgress(false);
                                    return;
                                }

                                // The column value is parsed as a Uri and its path taken. A null
                                // value or an empty path closes the cursor, releases progress and
                                // gives up.
                                Uri parse = Uri.parse( cursor.getString(column_index) );
                                if (parse==null){
                                    cursor.close();
                                    setProgress(false);
                                    return;
                                }

                                path = parse.getPath();
                                if(path == null || path.trim().isEmpty())
                                {
                                    Toast.makeText(getActivity(), R.string.detail_fail_pick_picture, Toast.LENGTH_LONG).show();

                                    cursor.close();
                                    setProgress(false);
                                    return;
                                }
                            }
                        }
                        //===
                        //
                        if (cursor != null)
                        {
                            try
                            {
                                cursor.close();
                            }
                            catch (Throwable t)
                            {
                            }
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Failed to pick up image", t);
            }

            // Any path left null or blank at this point, including one after a thrown lookup, ends
            // with a toast and the progress count released.
            if (path == null || path.trim().isEmpty())
            {
                setProgress(false);
                Toast.makeText(getActivity(), R.string.detail_fail_pick_picture, Toast.LENGTH_LONG).show();
                return;

            }
            File rotated = ActivityUtils.rotateExifImage(path, false);
            if (rotated == null)
            {
                Log.e(TAG, "Fail to convert Exif image file ");
                setProgress(false);
                return;
            }

            // Unlike the camera branch, the gallery branch uploads the rotated copy returned by
            // rotateExifImage.
            path = rotated.getAbsolutePath();


            upload(path, false);
            setProgress(false);
        }

        /*
         * Add image into style
         */
        C8Images[] images = nodeImage.getImages();
        // New pos must elways be at the end of the list
        // But there are two possible
        //	a) IMAGE ADDED in containter
        //	b) Creating new Image container
        // need to calculte new pos index
        int im = 0;
        // The new entry's key is one past the last image's numeric key. Example: last key "7"
        // gives "8"; a non-numeric last key with three images gives "3"; an empty list gives "0".
        if(images.length > 0)
        {
            String key = images[images.length-1].getKey();
            try{im = Integer.parseInt(key) + 1;}catch (Throwable t){ im = images.length; }
        }
        images = Arrays.copyOf(images, images.length+1);
        C8Images c8Images = new C8Images();

        // Marked local for camera and gallery additions; findC8LocalImage and deleteLocal act only on
        // local entries.
        c8Images.setIsLocal(true);
        // For local entries the thumbnail field holds the file path that getView decodes from
        // disk.
        c8Images.setThumbnail(path); // Local image
        c8Images.setKey(im + "");

        images[images.length-1] = c8Images;

        nodeImage.setImages(images);

        // Written back so a recreated fragment and other screens see the placeholder entry.
        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);


        // Need to force refresh of current item fields
        adapter.notifyDataSetChanged();
    }





    /**
     * Resolves only document URIs, through the MediaStore id lookup; the caller catches its
     * failures.
     */
    private String uriToFilename(Uri ur)
    {
        return RealPathUtil.getRealPathFromURI_API19(getActivity(), ur);
    }

    /**
     * Pending actions waiting for storage permission. Each menu branch sets its flag, onResume
     * runs the matching action, and all flags are reset at the end of every onResume.
     */
    boolean loadCamera = false;
    boolean loadGallery = false;
    boolean loadImages = false;
    /**
     * Set by onActivityResult so the next onResume first tries to send images returned by the
     * selection screen.
     */
    boolean isImageAdded = false;

    private static int count = 100000;
    /**
     * Number of outstanding operations started through setProgress; see that method for the
     * counting rules.
     */
    int counter = 0;

    /*
     * -----------------------------------------------------------------------
     */
    private final AbstractUploadServiceReceiver uploadReceiver = new AbstractUploadServiceReceiver() {
        @Override
        public void onProgress(String uploadId, int progress) {
            // Each progress event repeats the single-image-left message; the percentage is only
            // logged.
            Log.i("UploadServiceReceiver", "The progress of the upload with ID "
                    + uploadId + " is: " + progress);

            App.getApplication().showMsg(App.getApplication().getString(R.string.upload_images_left, 1));
        }

        // A failed upload releases the count taken by upload, removes the local placeholder so the
        // grid no longer shows it, and updates the Edit and Delete visibility before showing the
        // error.
        @Override
        public void onError(String uploadId, Throwable exception) {

            // One updload failed
            setProgress(false);

            deleteLocal();
            setEditDeleteThumnailVisibility();

            App.getApplication().showError(exception.getMessage());

            Log.e("UploadServiceReceiver", "Error in upload with ID: " + uploadId + ". "
                    + exception.getLocalizedMessage(), exception);
        }

        // A negative response code is treated as failure and undone like onError. Otherwise the
        // server JSON fills the placeholder, parse errors are ignored, and a search replaces the
        // whole list with the server's.
        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {

            setProgress(false);

            Log.i("UploadServiceReceiver", "Upload with ID " + uploadId
                    + " has been completed with HTTP " + serverResponseCode + "."
                    + " Response from server: " + serverResponseMessage);

            if (serverResponseCode < 0)
            {
                Toast.makeText(App.getApplication(), serverResponseMessage, Toast.LENGTH_LONG).show();

                deleteLocal();
                setEditDeleteThumnailVisibility();

                return;
            }

            /*
             * JSON Response expected
             */
            try {
                JSONObject jsnResponse = new JSONObject(serverResponseMessage);
                parseUploadResponse(jsnResponse);
            }
            catch (Throwable t) {}

            onSwipeRefreshTriggered(); // Search for new added Image
        }
    };

    /*
     * -----------------------------------------------------------------------
     * Upload parser of response media data
     * -----------------------------------------------------------------------
     */
    final Object lock = new Object();

    /**
     * Only a Status of Successful, in any letter case, is applied. Each ResultNode is passed to
     * update on the first local entry findC8LocalImage returns.
     */
    void parseUploadResponse(JSONObject jsob) throws JSONException
    {
        String status = jsob.optString("Status").toString();
        if(!status.equalsIgnoreCase("Successful"))
        {
            return;
        }

        JSONArray nodes = jsob.getJSONObject("NODES").getJSONArray("ResultNode");

        //
        int length = nodes.length();
        for (int index = 0; index < length; index++) {
            JSONObject jsonObject = nodes.getJSONObject(index);
            // Get Image Update
            C8Images bean = findC8LocalImage();
            // Fill up with Info
            if (bean != null)
                bean.update(jsonObject);
        }
    }

    /**
     * Returns the first image still marked local, or null when there is none.
     */
    C8Images findC8LocalImage() {
        for (C8Images img : nodeImage.getImages()) {
            if (img.isLocal())
                return img;
        }

        return null;
    }
    /**
     * Removes only the first local entry and shifts the rest down. Example: [A, L, B] finds L at
     * 1, copies A, then B, giving [A, B]. When L is last, the second copy is skipped. With no
     * local entry nothing changes.
     */
    void deleteLocal()
    {
        C8Images[] images = nodeImage.getImages();
        int pos = -1;
        for (int i= 0; i < images.length; i++)
            if (images[i].isLocal())
            {
                pos = i;
                break;
            }
        if (pos == -1)
            return;

        C8Images[] result = new C8Images[images.length - 1];
        System.arraycopy(images, 0, result, 0, pos);
        if (pos < images.length - 1)
            System.arraycopy(images, pos + 1, result, pos, images.length - 1 - pos);

        nodeImage.setImages(result);

        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads the node if needed and registers the upload receiver, which onPause unregisters. If
     * the activity reports permission just granted, it resumes the pending action: gallery,
     * selection, or camera by default. Otherwise it refreshes, unless returned selection nodes are
     * being inserted, whose listener refreshes instead. It always ends by clearing the permission
     * flag and every pending flag.
     */
    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");

        super.onResume();
        if (nodeImage == null)
            nodeImage = (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");

        //=
        uploadReceiver.register(getActivity());

        Boolean value = ((IPermission)getActivity()).getPermission();

        if(value != null && value)
        {
            /*
             * Do Camera/Gallery actions when application got permission.
             * Else Image refresh can be pending till next resume cycle.
             */
            if(loadGallery)
            {
                startGalleryViewer();
            }
            else if(loadImages)
            {
                onSelectImage();
            }
            else
            {
                // Image should be added from Camera
                loadCamera();
            }
        }
        else
        {
            // With no new image the list is simply reloaded from the server.
            if (!isImageAdded)
            {
                onSwipeRefreshTriggered();
            }
            else
            {
                if(!isMyUploadImagesStarted())
                {
                    onSwipeRefreshTriggered();
                }
                // otherwise refresh is done from the onAddImages callback
            }
        }

        //
        isImageAdded = false;
        ((IPermission)getActivity()).setPermission(null);
        loadCamera = false;
        loadGallery = false;
        loadImages = false;
    }
    /**
     * Consumes nodes parked by onActivityResult. When there are some, it sends one insert request,
     * clears the fragment-data entry so they are sent only once, and returns true so onResume
     * skips its own refresh. Success refreshes the list; failure only clears the progress status.
     */
    protected boolean isMyUploadImagesStarted()
    {
        selectedImageNodes = (ArrayList<IC8NodeImage>) App.getApplication().getFragmentData("com.melritia.libuic8.returned_nodes");
        if (selectedImageNodes != null && selectedImageNodes.size() > 0)
        {
            //
            ICustomCallbackSelectors listener = new DefaultHttpResponseListener()
            {
                @Override
                public void requestDidFinishWithResponse(C8Response response)
                {
                    onSwipeRefreshTriggered();
                }
                @Override
                public void requestDidFailWithError(C8Response response)
                {
                    super.requestDidFailWithError(response);
                    setProgressStatus(false);
                }
            };
            setProgressStatus(true);
            onAddImages(nodeImage, selectedImageNodes, listener);

            // Consume
            App.getApplication().clearFragmentDataEntry("com.melritia.libuic8.returned_nodes");

            return true;
        }
        return false;
    }
    //
    void onAddImages(IC8NodeImage iStyle, final ArrayList<IC8NodeImage> mediaNodes, ICustomCallbackSelectors listener)
    {
        Log.i(TAG, "====Adding MyUpload Images");

        C8ChangeNode chgNode = new C8ChangeNode(iStyle.getUrl());

        /*
         * Check existing images
         */
        C8ChangeNodeAttributeValueOp changeAttrOp = new C8ChangeNodeAttributeValueOp("Images", "refmap", "Insert");

        C8Images[] images = iStyle.getImages();
        int im=0;
        if(images.length > 0)
        {
            String key = images[images.length-1].getKey();
            try{im = Integer.parseInt(key) + 1;}catch (Throwable t){ im = images.length; }
        }
        for (IC8NodeImage media : mediaNodes)
        {
            String URL = media.getUrl();

            String key = "";
            if(im > 0)
                key = im+"";
            else
                im = 1;
            im++;
            C8ChangeNodeAttributeValueOp.ValueEntry valueEntry = new C8ChangeNodeAttributeValueOp.ValueEntry("ref", URL, key);
            changeAttrOp.addValueEntry(valueEntry);

            // Special for NO Pos attribute
            if(key.equals(""))
            {
                valueEntry = new C8ChangeNodeAttributeValueOp.ValueEntry("ref", URL, "1");
                changeAttrOp.addValueEntry(valueEntry);
            }
        }

        C8ChangeNodeAttributeValueOp op = changeAttrOp;

        chgNode.addNode(op);

        //
        String xmlQuery = Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", chgNode.toXml());

        Log.d(TAG, "Add images operation:" + '\n' + xmlQuery);

        // Sent with TAG_REQUEST, so leaving the screen through onPause cancels it.
        C8WebService.getInstance().opExecute(TAG_REQUEST, App.getApplication().getC8user(), xmlQuery, listener);
    }
    ArrayList<IC8NodeImage> selectedImageNodes;

    /**
     * Clears the pending-selection flag, makes sure the temp folder exists and stores the node for
     * ImageSelectActivity under the shared image key. The screen's result returns with
     * CODE_IMAGE_SELECT.
     */
    void onSelectImage()
    {
        loadImages = false;
        generateTempFolder();
        if (imagePathFolder != null)
        {
            Intent intent = new Intent(getActivity(), ImageSelectActivity.class);
            App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);
            startActivityForResult(intent, CODE_IMAGE_SELECT);
        }
        else
        {
            Log.e(TAG, "Failed to create temp folder for selected images");
        }
    }

    private void generateTempFolder()
    {
        // The folder sits under the external storage root. Creation errors are only logged, and
        // the field is assigned either way.
        imagePathFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "temp_image_selection");
        if (!imagePathFolder.exists())
        {
            try
            {
                imagePathFolder.mkdirs();
                imagePathFolder.setWritable(true, false);
            }
            catch (Throwable t)
            {
                Log.e(TAG, "!!!!!!!!!!!!!!! Failed to create temp folder", t);
            }
        }
    }


    @Override
    void onSwipeRefreshTriggered()
    {
        /*
         * Download data
         */
        // Search should cancel any previous request.
        stopHttpRequests();
        setProgressStatus(true);
        search();
    }
    //======================================================
    @Override
    public void onPause()
    {
        // Pairs with onResume: the receiver is unregistered, and requests tagged with TAG_REQUEST,
        // including searches and image inserts, are stopped.
        super.onPause();

        /*
         * Stop upload service receiver
         */
        uploadReceiver.unregister(getActivity());

        /*
         * Stop required requests in upload progress if any.
         */
        C8WebService.getInstance().stopRequests(TAG_REQUEST);
    }
    //======================================================

    String getSearchXml()
    {
        // The node URL is substituted into the URL attribute of the template as is.
        return SEARCH_STYLE_NODE.replace("____PAR1____", nodeImage.getUrl());
    }
    /**
     * Queries the server for this style node with its Images children and the listed Style and
     * Image attributes, rows 1 to 2000, in the JSON output format "2". On success the first style
     * returned supplies the image list, which is copied into the node, stored in fragment data and
     * redrawn. Either way the progress status is cleared and the button visibility is rechecked.
     */
    void search()
    {
        Map<String,String> query = new HashMap<String,String>(10);
        query.put("SessionURL", App.getApplication().getC8user().getSessionToken());
        query.put("OutputJSON", "2");
        query.put("Operation", "QueryByXML");

        /*
         * Set XML query
         */
        String generateXml = getSearchXml();
        query.put("Qry.XML", generateXml);
        query.put("Module","Search");

        List<VolleyHttpClient.Pair> parameters = new ArrayList<VolleyHttpClient.Pair>(10);
        parameters.add(new VolleyHttpClient.Pair("Dep.Path", "Child:Images"));
        // Parameters are a list of pairs, not a map, so both Fmt.Attr.List entries are sent.
        parameters.add(new VolleyHttpClient.Pair("Fmt.Attr.List", "Style:Images;Code;ParentSeason;Active;"));
        parameters.add(new VolleyHttpClient.Pair("Fmt.Attr.List", "Image:Thumbnail;SmallImage;Viewable"));
        parameters.add(new VolleyHttpClient.Pair("Fmt.Complete", "Ref"));



        int begin  = 1;
        int end    = 2000;

        query.put("Qry.Limit.Begin", begin+"");
        query.put("Qry.Limit.End", end + "");

        /*
         * Start search
         */
        ICustomCallbackSelectors listener = new DefaultHttpResponseListener()
        {
            @Override
            public void requestDidFinishWithResponse(C8Response response)
            {
                Log.d(TAG, "Search success for Style:" + nodeImage.getName());
                try
                {
                    Map<String, IC8NodeImage> map = parseStyles(response);
                    if (map != null && map.size() >= 1)
                    {
                        IC8NodeImage item = map.values().iterator().next();
                        nodeImage.setImages(item.getImages());

                        App.getApplication().addFragmentData("com.melritia.libuic8.intent.image", nodeImage);

                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Log.e(TAG, "Style search returned nothing");
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
                finally
                {
                    setEditDeleteThumnailVisibility();
                    setProgressStatus(false);
                }
            }


            @Override
            public void requestDidFailWithError(C8Response response)
            {
                setProgressStatus(false);
                super.requestDidFailWithError(response);
                // The server's error string is used when present, otherwise the library's generic
                // unknown-error text.
                String msgError = response.getErrorString() != null ? response.getErrorString() : App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
                showError(App.getApplication(), msgError);
            }

        };

        setProgressStatus(true);
        VolleyHttpClient.getInstance().
                send(1,
                        TAG_REQUEST,
                        App.getApplication().getC8user().getServerURL(),
                        listener,
                        query,
                        parameters,
                        null,
                        C8WebService.REQUEST_TOKENS);

    }
    /**
     * Hides whichever of Edit or Delete is showing when the list is non-empty and every image is a
     * thumbnail, since nothing could be deleted. An empty list counts as visible. If neither
     * button is visible and a deletable image now exists, Edit is shown again. Errors, such as a
     * call before the buttons exist, are only logged.
     */
    void setEditDeleteThumnailVisibility()
    {
        try
        {
            if(nodeImage == null)
                return;

            // Hide the button when every image is a thumbnail
            int vis = View.VISIBLE;
            C8Images[] images = nodeImage.getImages();
            if (images.length > 0)
            {
                vis = View.GONE;
                for (C8Images img : images)
                    if (!img.isThumbnail())
                    {
                        vis = View.VISIBLE;
                        break;
                    }
            }

            if(btnEdit.getVisibility() == View.VISIBLE)
            {
                btnEdit.setVisibility(vis);
            }
            else if(btnDelete.getVisibility() == View.VISIBLE)
            {
                btnDelete.setVisibility(vis);
            }
            else if(vis == View.VISIBLE)
            {
                btnEdit.setVisibility(vis);
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "!!!!!!!!!Error failed setEditDeleteThumnailVisibility", t);
        }
    }



    /**
     * @param response
     */
    Map<String, IC8NodeImage> parseStyles(C8Response response) throws JSONException
    {
        /*
         * Parsing is locked
         */
        synchronized (lock)
        {

            // Parsing holds a lock, so overlapping responses are parsed one after the other.
            Map<String, IC8NodeImage> map = new LinkedHashMap<String, IC8NodeImage>(16);

            JSONObject jsob = response.getJsonObject();
            if (jsob == null || !response.isSuccessed())
            {
                // Show Error
                String msgError = response.getErrorString();
                if(msgError == null)
                    msgError = App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);

                Toast.makeText(App.getApplication(), msgError, Toast.LENGTH_LONG).show();

                Log.e(TAG, msgError);

                return map;
            }


            // HasMoreResults and TotalCount are only logged; no further pages are requested.
            boolean hasMoreResults = jsob.optBoolean("HasMoreResults");

            Log.d(TAG, "===TotalCount:"+jsob.optInt("TotalCount")+ " HasMore:"+hasMoreResults);

            JSONObject nodesRefs = jsob.optJSONObject("NODES");
            if(nodesRefs == null)
            {
                // Nodes are null
                String opt = jsob.optString("NODES");

                String text = App.getApplication().getString(R.string.nav_error_no_records_found, 1);
                if(opt != null && !opt.isEmpty())
                {
                    String	msgErr = App.getApplication().getString(R.string.nav_error_failed_get_nodes, opt);

                    // No data or failure
                    text = msgErr;
                }

                Log.e(TAG, text);

                return map;
            }
            JSONArray refs = nodesRefs.optJSONArray("Node");
            int lengthRefs = 0;
            if(refs != null)
            {
                lengthRefs = refs.length();
            }

            JSONObject jso;
            Map<String, JSONObject> refsIds = new LinkedHashMap<String, JSONObject>(lengthRefs);
            for (int index = 0; index < lengthRefs; index++)
            {

                jso = refs.getJSONObject(index);
                // Get refs ids for phace 2
                refsIds.put(jso.optString("$URL"), jso);
            }


            // After this phase we will have ref id's for actual resolution
            // ----------------------------------------------------------------------------


            JSONArray jsonArray = jsob.getJSONObject("NODES").getJSONArray("ResultNode");
            int length = jsonArray.length();
            for (int i = 0; i < length; i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                IC8NodeImage bean = C8NodeImage.generate(jsonObject,  refsIds, App.getApplication().getC8user().getFavorites());

                bean.setSeasonNode(nodeImage.getSeasonNode());
                bean.setPos(i + 1);
                map.put(bean.getUrl(), bean);
            }
            return map;
        }

    }
    /**
     * Only the write-storage request is handled; when the first result is a grant, the gallery
     * picker is opened.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case ActivityUtils.REQUEST_WRITE_EXTERNL_STORAGE: // Gallery
                if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startGalleryViewer();

                }
                break;
        }
    }

    /*
     * ##############################################
     */
    public static class RealPathUtil
    {

        /**
         * Takes the part of the document id after the colon as the MediaStore _ID, for example 42
         * from image:42; an id without exactly one colon is used whole. Returns an empty string
         * when no row matches.
         */
        @SuppressLint("NewApi") public static String getRealPathFromURI_API19(Context context, Uri uri)
        {
            Log.d(TAG, "URI:" + uri.getPath());

            String filePath = "";
            String wholeID = DocumentsContract.getDocumentId(uri);

            Log.d(TAG, "wholeID:" + wholeID);
            // Split at colon, use second item in the array
            String[] split = wholeID.split(":");
            String id = wholeID;
            // To handle case when GALLERY does not return any data in the image ID.
            if (split.length == 2)
            {
                id = split[1];
            }

            // from Gallery
            String[] column = { MediaStore.Images.Media.DATA };

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel,
                    new String[] { id }, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst())
                filePath = cursor.getString(columnIndex);

            cursor.close();
            return filePath;
        }

        /**
         * Runs the CursorLoader query on the calling thread and returns null when no cursor is
         * produced.
         */
        @SuppressLint("NewApi") public static String getRealPathFromURI_API11to18(Context context, Uri contentUri)
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            String result = null;

            CursorLoader cursorLoader = new CursorLoader(
                    context,
                    contentUri, proj, null, null, null);
            Cursor cursor = cursorLoader.loadInBackground();

            if (cursor != null)
            {
                int column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                result = cursor.getString(column_index);
                cursor.close();
            }
            return result;
        }

        /**
         * Queries the URI itself for the DATA column and reads the first row.
         */
        public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri)
        {
            String[] proj = { MediaStore.Images.Media.DATA };
            String result = null;

            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Throwable t)
                {
                }
            }
            return result;
        }

    }
    /**
     * Per-tile cache of subviews, stored as the recycled view's tag by GridViewAdapter.getView.
     */
    public static class ViewHolder
    {
        public int id;
        public ImageView imageView;
        public ImageView checkBox;
        public TextView textTime;
        public TextView textName;
        public TextView textDate;
        public CardView cardView;
    }
}
