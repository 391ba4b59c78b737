/*
 * Shows a dialog with an image thumbnail, an editable name and a list of label/text rows, and
 * turns Save, Link and Unlink taps into calls on a caller-supplied listener, each carrying the row
 * index. Only one dialog is kept in a static field: newInstance returns it while it exists, and
 * dismiss clears it. newInstance packs every input into the argument Bundle, and onCreateView
 * reads most of them back. onCreate reads the image node from app-wide fragment data. onResume
 * then places the window and loads the picture with Glide.
 */
package com.melritia.libuic8.fragment;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.ICmdChartDetails;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.OnClickSafeListener;
import com.melritia.libuic8.util.RecycleAdapterPropertyItems;

import java.io.Serializable;
import java.util.ArrayList;

public class FragmentDialogImage extends DialogFragment {
  /**
   * Set by newInstance and reset to null by dismiss. onPause calls dismiss, so the field is
   * cleared whenever the dialog leaves the foreground.
   */
  static public FragmentDialogImage instance = null;
  static public final boolean isInstanceExists(){return (instance != null);}

  /**
   * Serializable so that an ArrayList of these can be stored in the argument Bundle with
   * putSerializable.
   */
  public static class LabelText implements Serializable {
    public String label = "";
    public String text  = "";
    public LabelText()                            {}
    public LabelText(String l, String t) {
      label = l;
      text  = t;
    }
  }

  private static final String TAG = "FragmentDialogImage";
  private static final String BUNDLE_KEY_LIST       = "FragmentDialogImage.List";
  private static final String BUNDLE_KEY_IMAGE_KEY  = "FragmentDialogImage.Image.Key";
  private static final String BUNDLE_KEY_POSITION   = "FragmentDialogImage.Position.Key";
  private static final String BUNDLE_KEY_INDEX      = "FragmentDialogImage.Position.Index";
  private static final String BUNDLE_KEY_LINKED     = "FragmentDialogImage.Linked";
  private static final String BUNDLE_KEY_NAME       = "FragmentDialogImage.Name";
  private static final String BUNDLE_KEY_LISTENER   = "FragmentDialogImage.Listener";

  ArrayList<LabelText>          arrayEntries    = null;
  RecyclerView                  recyclerView    = null;
  ImageView                     imageView       = null;
  RecycleAdapterPropertyItems   adapterPropertyItems   = null;
  EditText                      textViewName    = null;
  /**
   * Top-left screen position in pixels. setDialogPosition reads indexes 0 and 1, so the array
   * needs at least two entries.
   */
  int[]                         pos             = null;
  /**
   * Row index that is handed back unchanged to every listener call.
   */
  int                           position        = 0;
  /**
   * Decides which buttons are visible and whether the name can be edited.
   */
  boolean                       isLinked        = false;
  ICmdChartDetails              listener = null;
  IC8NodeImage                  nodeImage       = null;

  public static FragmentDialogImage newInstance(ArrayList<LabelText> entries,
                                                String key,
                                                int[] xy,
                                                int row,
                                                boolean linked,
                                                String name,
                                                ICmdChartDetails iListener ) {
    // While a dialog exists, the new arguments are ignored and the existing dialog is returned as
    // it is.
    if (isInstanceExists()) return instance;
    Log.d(TAG, "=========newInstance");
    instance = new FragmentDialogImage();
    Bundle args = new Bundle();
    args.putSerializable(BUNDLE_KEY_LIST, entries);
    args.putString(BUNDLE_KEY_IMAGE_KEY, key);
    args.putIntArray(BUNDLE_KEY_POSITION, xy);
    args.putInt(BUNDLE_KEY_INDEX, row);
    args.putBoolean(BUNDLE_KEY_LINKED, linked);
    args.putString(BUNDLE_KEY_NAME, name);
    // The listener is stored as Serializable, so it is restored from the arguments along with
    // everything else.
    args.putSerializable(BUNDLE_KEY_LISTENER, iListener);
    instance.setArguments(args);
    return instance;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setStyle has to run here, before the dialog and its view are created, or the theme does not
    // apply.
    setStyle(DialogFragment.STYLE_NORMAL, R.style.MyPreferences);
    boolean isLoggedIn = PersistenceManager.getInstance().isLoggedIn();
    // The image node is read from app-wide fragment data under the key the arguments name. If it
    // is missing or the user is logged out, the app restarts and creation stops here.
    nodeImage= (IC8NodeImage) App.getApplication().getFragmentData(getArguments().getString(BUNDLE_KEY_IMAGE_KEY));
    if(nodeImage == null || !isLoggedIn) {
      Log.e(TAG, "!!!!!!!!!!!!Error nodeImage is null");
      ActivityUtils.restartApplication(getActivity());
      return;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getArguments().getString(BUNDLE_KEY_IMAGE_KEY);
    arrayEntries   = (ArrayList<LabelText>)getArguments().getSerializable(BUNDLE_KEY_LIST);
    pos  = getArguments().getIntArray(BUNDLE_KEY_POSITION);
    View rootView = inflater.inflate(R.layout.image_properties_view, container, false);
    isLinked = getArguments().getBoolean(BUNDLE_KEY_LINKED, false);
    recyclerView  = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    imageView     = (ImageView)rootView.findViewById(R.id.thumbnail);
    textViewName  = (EditText) rootView.findViewById(R.id.textView);
    String name   = getArguments().getString(BUNDLE_KEY_NAME);
    textViewName.setText(name);
    // A linked item keeps its name read-only.
    textViewName.setEnabled(!isLinked);
    adapterPropertyItems = new  RecycleAdapterPropertyItems(arrayEntries, null);
    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(mLayoutManager);
    recyclerView.setAdapter(adapterPropertyItems);
    position      = getArguments().getInt(BUNDLE_KEY_INDEX);
    listener      = (ICmdChartDetails) getArguments().getSerializable(BUNDLE_KEY_LISTENER);

    Button btn    = (Button)rootView.findViewById(R.id.save);
    btn.setOnClickListener(new OnClickSafeListener(new Runnable() {
        @Override
        public void run() {
          // Passes the row and the name as currently edited, then closes the dialog.
          if (listener != null) listener.save(position, textViewName.getText().toString());
          dismiss();
        }
      })
    );
    // Visibility rule: when linked, only Unlink is shown; otherwise Save and Link are shown and
    // Unlink is hidden.
    btn.setVisibility(isLinked? View.GONE : View.VISIBLE);
    btn = (Button)rootView.findViewById(R.id.link);
    btn.setOnClickListener(new OnClickSafeListener(new Runnable() {
                             @Override
                             public void run() {
                               if (listener != null) listener.link(position);
                               dismiss();
                             }
                           }
      )
    );
    btn.setVisibility(isLinked? View.GONE : View.VISIBLE);

    btn = (Button)rootView.findViewById(R.id.unlink);
    btn.setOnClickListener(new OnClickSafeListener(new Runnable() {
                             @Override
                             public void run() {
                               if (listener != null) listener.unlink(position);
                               dismiss();
                             }
                           }
      )
    );
    btn.setVisibility(isLinked? View.VISIBLE : View.GONE);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs after the dialog window exists, so its layout params can be changed here.
    setDialogPosition();
    loadImage();
  }

  void loadImage() {
    // Fallback order is thumbnail, small image, viewable, and then durl, which is taken only when
    // it starts with "cf". For example, with a blank thumbnail, a whitespace-only small image, a
    // null viewable and a durl starting with "cf", the durl is used. A null or blank value is
    // skipped.
    String imageUrl = nodeImage.getThumbnailUrl().getThumbnail();
    if (imageUrl == null || imageUrl.trim().isEmpty()) {
      imageUrl = nodeImage.getThumbnailUrl().getSmallImage();
      if (imageUrl == null || imageUrl.trim().isEmpty()) {
        imageUrl = nodeImage.getThumbnailUrl().getViewable();
        if (imageUrl == null || imageUrl.trim().isEmpty()) {
          String durlKey = nodeImage.getThumbnailUrl().getDurl();
          if (durlKey != null && durlKey.startsWith("cf")) { imageUrl = durlKey; }
        }
      }
    }
    // Whatever value the fallbacks left, even null or blank, goes through buildFullImageUrl with
    // the current user.
    imageUrl = C8WebService.getInstance().buildFullImageUrl(App.getApplication().getC8user(), imageUrl);
    // The white rectangle shows while loading and also on failure. DiskCacheStrategy.ALL caches
    // both the source and the transformed image.
    Glide.with(getActivity())
      .load(imageUrl)
      .error(R.drawable.rectangle_white)
      .placeholder(R.drawable.rectangle_white)
      .diskCacheStrategy(DiskCacheStrategy.ALL)
      .fitCenter()
      .into(new DrawableImageViewTarget(imageView) {
        @Override
        public void onResourceReady(Drawable drawable, @Nullable Transition<? super Drawable> transition) {
          super.onResourceReady(drawable, transition);
          // Re-measures the view once the drawable is set, so the layout fits the image's real
          // size.
          imageView.requestLayout();
        }
    });
    // Refreshes the property rows from arrayEntries each time the dialog resumes.
    adapterPropertyItems.notifyDataSetChanged();
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // Clearing the field lets the next newInstance call build a fresh dialog.
    instance = null;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Any pause closes the dialog, so it never survives in the background.
    dismiss();
  }

  // places the popup, sized by popup_size, at the given top-left position
  private void setDialogPosition() {
    // Uses the screen size in pixels from the default display.
    Display display   = getActivity().getWindowManager().getDefaultDisplay();
    Point size        = new Point();
    display.getSize(size);
    int cx      = size.x;
    int cy      = size.y;
    int wcx     = cx/2;
    int wcy     = cy/3;

    Window wind = getDialog().getWindow();
    // getDimension returns pixels as a float, which is cast to int here. The same value is used
    // for both width and height, so the popup is square.
    int cxpopup = (int) App.getApplication().getResources().getDimension(R.dimen.popup_size);
    int cypopup = cxpopup;
    int x = pos[0];
    int y = pos[1];
    WindowManager.LayoutParams params = wind.getAttributes();
    // With LEFT|TOP gravity, x and y are offsets from the top-left corner, so pos is used
    // directly. For example, pos {100, 250} puts the left edge at 100 px and the top at 250 px.
    params.gravity = (Gravity.LEFT|Gravity.TOP);
    params.width   = cxpopup;
    params.height  = cypopup;
    params.x       = x;
    params.y       = y;
    wind.setAttributes(params);
  }
}
