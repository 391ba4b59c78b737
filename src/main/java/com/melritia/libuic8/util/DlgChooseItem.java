/*
 * Shows a titled list of strings in a dialog and reports the tapped string to the hosting
 * activity. The caller passes the title and the list through the fragment arguments. onCreateView
 * reads them and builds the list, and onItemClick forwards the chosen text and closes the dialog.
 */
package com.melritia.libuic8.util;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melritia.libuic8.R;

import java.util.ArrayList;

public class DlgChooseItem extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Arguments must be stored under these keys; Constants.BUNDLE_KEY_TITLE holds different text
     * and is not read here.
     */
    public static final String BUNDLE_KEY_TITLE = "com.melritia.libuic8.util.title";
    public static final String BUNDLE_KEY_ARRAYLIST = "com.melritia.libuic8.util.arraylist";

    String title;
    ArrayList<String> stringArrayList;
    ListView listView;
    ArrayAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyPreferences);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown. A null title only leaves the window
        // title as it is, but the adapter needs a non-null list.
        Bundle arguments = getArguments();
        title = arguments.getString(BUNDLE_KEY_TITLE);
        stringArrayList = arguments.getStringArrayList(BUNDLE_KEY_ARRAYLIST);
        // findViewById returns null when the dialog has no such title view, and the check allows
        // for that.
        TextView textView = getDialog().findViewById(android.R.id.title);
        if (null != textView) {
            textView.setGravity(Gravity.CENTER);
            if (null != title) {
                textView.setText(title);
            }
        }
        View view = inflater.inflate(R.layout.choose_item, container, false);
        listView = view.findViewById(R.id.choose_item_listview);
        adapter = new ArrayAdapter<String>(this.getActivity(), R.layout.dlg_item, stringArrayList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


        return view;
    }

    private static String TAG = DlgChooseItem.class.getSimpleName();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter shows this same list, so the clicked position indexes it directly. Hosts
        // that do not implement ISelectedItem get no callback, and the dialog closes either way.
        String item = stringArrayList.get(position);
        Log.d(TAG, "Choosen item:" + item);
        // the hosting activity handles the chosen item
        if(getActivity() instanceof ISelectedItem) {
            ((ISelectedItem) getActivity()).onItemSelected(item);
        }
        dismiss();
    }
}
