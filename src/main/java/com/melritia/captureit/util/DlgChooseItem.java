/*
 * A dialog fragment that lists strings passed in its arguments and reports the one the user taps.
 * onCreateView reads the title and the list from the arguments bundle, so a caller must set
 * arguments containing BUNDLE_KEY_ARRAYLIST, and optionally BUNDLE_KEY_TITLE, before showing it.
 * onItemClick logs the choice and hands it to the target fragment if that implements
 * ISelectedItem. Otherwise it goes to the host activity if the activity implements it, and then
 * the dialog is dismissed.
 */
package com.melritia.captureit.util;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;

import java.util.ArrayList;

public class DlgChooseItem extends DialogFragment implements AdapterView.OnItemClickListener {
	
	private static String TAG = DlgChooseItem.class.getSimpleName();

	public static final String BUNDLE_KEY_ARRAYLIST = "com.melritia.captureit.util.arraylist";
	public static final String BUNDLE_KEY_TITLE = "com.melritia.captureit.util.title";

	ArrayList<String> stringArrayList;
	ArrayAdapter adapter;
	ListView listView;
	String title;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No window title; the title is shown in the layout's header view instead.
		setStyle(STYLE_NO_TITLE, R.style.MyPreferences);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle extras = getArguments();
		// getArguments must not be null here, or this line throws.
		title = extras.getString(BUNDLE_KEY_TITLE);
		stringArrayList = extras.getStringArrayList(BUNDLE_KEY_ARRAYLIST);
		View view = inflater.inflate(com.melritia.captureit.R.layout.choose_item, container, false);

		TextView tvTitle = (TextView)view.findViewById(com.melritia.captureit.R.id.header);
		// Without a title, the header keeps its text from the layout.
		if (title != null) {
			tvTitle.setText(title);
		}
		listView = (ListView)view.findViewById(com.melritia.captureit.R.id.choose_item_listview);
		adapter = new ArrayAdapter<>(getActivity(), com.melritia.captureit.R.layout.dlg_item, stringArrayList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String value = stringArrayList.get(position);
		Log.d(TAG, "Choosen item:"+value);
        FirebaseAnalyticsUtils.logButton(TAG,App.getApplication().getC8user(), value);
        if(getTargetFragment() != null && getTargetFragment() instanceof ISelectedItem) { //Preference
            ((ISelectedItem)getTargetFragment()).onItemSelected(value);
        } else if (getActivity() instanceof ISelectedItem) { //Activity
        	((ISelectedItem)getActivity()).onItemSelected(value);
        } else {
            Log.e(TAG, "!!!!!!Error. No target interface defined");
        }
		// Dismissed after every tap, whether or not a receiver was found.
		this.dismiss();
	}
	


}
