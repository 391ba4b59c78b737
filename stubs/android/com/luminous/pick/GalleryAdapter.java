// Stand-in for the luminous "MultipleImagePick" gallery picker (package com.luminous.pick),
// written for this project because no Maven repository here serves that library. It holds only
// what the app calls.
package com.luminous.pick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Rows of CustomGalleryActivity: one checkable line per image, showing the file name.
 */
public class GalleryAdapter extends BaseAdapter {

    private static final String TAG = "GalleryAdapter";

    private final Context context;
    private final List<CustomGallery> items;

    public GalleryAdapter(Context context, List<CustomGallery> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CustomGallery getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) convertView;
        if (view == null) {
            float density = context.getResources().getDisplayMetrics().density;
            int padding = (int) (16 * density);
            view = new CheckedTextView(context);
            view.setPadding(padding, padding / 2, padding, padding / 2);
            view.setMinHeight((int) (48 * density));
            view.setGravity(Gravity.CENTER_VERTICAL);
            TypedValue checkMark = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, checkMark, true)) {
                view.setCheckMarkDrawable(checkMark.resourceId);
            }
        }
        view.setText(new File(getItem(position).sdcardPath).getName());
        return view;
    }

    /**
     * Returns the image at path turned upright as its Exif orientation says. An upright image
     * comes back as its own file; a turned one is decoded, rotated and written as a JPEG into the
     * cache directory, so the picked original is never changed, and that copy is reused while the
     * original is unchanged. compressImage is accepted for the callers and not used here. Returns
     * null when the file is missing or cannot be read or written.
     */
    public static File rotateExifImage(String path, boolean compressImage, Context context) {
        if (path == null) {
            return null;
        }
        File source = new File(path);
        if (!source.isFile()) {
            return null;
        }
        try {
            int degrees = getExifDegrees(path);
            if (degrees == 0) {
                return source;
            }
            File target = new File(context.getCacheDir(), "exif_" + Integer.toHexString(path.hashCode())
                    + "_" + source.lastModified() + ".jpg");
            if (target.isFile()) {
                return target;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            try (FileOutputStream out = new FileOutputStream(target)) {
                rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Throwable t) {
                target.delete();
                throw t;
            }
            return target;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to rotate " + path, t);
            return null;
        }
    }

    private static int getExifDegrees(String path) throws Exception {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
