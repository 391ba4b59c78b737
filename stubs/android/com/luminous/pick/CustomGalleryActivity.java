// Stand-in for the luminous "MultipleImagePick" gallery picker (package com.luminous.pick),
// written for this project because no Maven repository here serves that library. It holds only
// what the app calls.
package com.luminous.pick;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the device's images and lets the user pick several. Started with the action
 * "luminous.ACTION_MULTIPLE_PICK"; on OK it finishes with RESULT_OK and the chosen file paths, in
 * list order, as the String[] extra "all_path". Back cancels with no data.
 */
public class CustomGalleryActivity extends Activity {

    private static final String TAG = "CustomGalleryActivity";

    public static final String EXTRA_ALL_PATH = "all_path";

    private ListView listView;
    private GalleryAdapter adapter;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new GalleryAdapter(this, getGalleryPhotos(this));

        okButton = new Button(this);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSelection();
            }
        });

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateOkButton();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(okButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);

        updateOkButton();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        updateOkButton();
    }

    private String[] getCheckedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; checked != null && i < adapter.getCount(); i++) {
            if (checked.get(i)) {
                paths.add(adapter.getItem(i).sdcardPath);
            }
        }
        return paths.toArray(new String[0]);
    }

    private void updateOkButton() {
        int count = getCheckedPaths().length;
        okButton.setText(getString(android.R.string.ok) + " (" + count + ")");
        okButton.setEnabled(count > 0);
    }

    private void finishWithSelection() {
        Intent data = new Intent().putExtra(EXTRA_ALL_PATH, getCheckedPaths());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The device's images, newest first. Images without a file path are left out; a failed query
     * (for example without the permission to read images) gives an empty list.
     */
    public static ArrayList<CustomGallery> getGalleryPhotos(Activity activity) {
        ArrayList<CustomGallery> galleryList = new ArrayList<>();
        String[] columns = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            if (cursor != null) {
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataColumn);
                    if (path != null) {
                        CustomGallery item = new CustomGallery();
                        item.sdcardPath = path;
                        galleryList.add(item);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to list the gallery images", t);
        }
        return galleryList;
    }
}
