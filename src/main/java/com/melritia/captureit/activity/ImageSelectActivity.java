/*
 * Hosts a single uploads-only image fragment under a toolbar with a back arrow and returns the
 * nodes the user picks to the activity that started it. When onSelectedNodes is called, the list
 * is put in the result intent with RESULT_OK and the activity finishes; leaving by back sets no
 * result. It implements several host interfaces for its fragments, but most of those members
 * return null or only log, and openKlassBundle throws. The selected item tag is carried across
 * recreation through the saved state bundle.
 */
package com.melritia.captureit.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melritia.captureit.R;
import com.melritia.captureit.fragment.FragmentBaseKlassBundle;
import com.melritia.captureit.fragment.FragmentImageItemUploadsOnly;
import com.melritia.captureit.fragment.FragmentTabFragmentKlassBundle;
import com.melritia.captureit.fragment.IStyleDetail;
import com.melritia.captureit.fragment.KlassBundle;
import com.melritia.captureit.fragment.TabFragment;
import com.melritia.captureit.util.ISelectedItem;
import com.melritia.captureit.util.ITEM_TYPE;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;

import java.util.ArrayList;

public class ImageSelectActivity extends AppCompatActivity implements IStyleDetail, ISelectedItem, IFragmentTab, ISelectedNodes, IToolbarSecond {
	public final static String TAG_REQUEST = ImageSelectActivity.class.getCanonicalName();
	public final static String TAG = ImageSelectActivity.class.getCanonicalName();


	private final String FRAGMENT_ADDED = "fragment_added";
	/**
	 * Bundle key under which itemTag is saved and restored.
	 */
	private final String SELECTED_ITEM = "selected_item";
	Toolbar toolbar;
	/**
	 * True between saving and restoring state; buildView adds no fragment while it is set, since
	 * committing a transaction after state is saved throws IllegalStateException.
	 */
	boolean onSaveInstanceState;
	/**
	 * Read only for logging and for saving state; written back on restore.
	 */
	String itemTag;


	public ImageSelectActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.image_select_main_upload);
			toolbar = (Toolbar) findViewById(R.id.toolbarDetail);

			setSupportActionBar(toolbar);
			// Shows a back arrow, which arrives in onOptionsItemSelected as android.R.id.home.
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);


			// Runs after the toolbar is set up, so the fragment is added under a ready action bar.
			buildView();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		final String res_id = getResources().getResourceEntryName(id);
		FirebaseAnalyticsUtils.logButton(TAG, App.getApplication().getC8user(), res_id);

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home ) {
			// Finishing by back with no setResult call gives the caller RESULT_CANCELED.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SELECTED_ITEM, itemTag);
		onSaveInstanceState = true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Falls back to null when the saved bundle holds no tag.
		itemTag = savedState.getString(SELECTED_ITEM, null);
		onSaveInstanceState = false;
	}

	void buildView() {
		if (onSaveInstanceState) {
			Log.i(TAG, "onSaveInstanceState is true");
		}
		else if (getSupportFragmentManager().findFragmentById(R.id.right_fragment) == null) {
			// The uploads-only fragment is added only when right_fragment holds none, so a
			// fragment restored by the system is kept.
			getSupportFragmentManager().beginTransaction().replace(R.id.right_fragment,
					FragmentImageItemUploadsOnly.newInstance(true)).commit();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	void openFragmentBundle(final Bundle bundle, Fragment fragment) {
	}

	@Override
	public void clearBackStack() {
		FragmentManager fm = getSupportFragmentManager();
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack.
		fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void openFragment(final FragmentBaseKlassBundle fragmentKlassBundle) {
		Log.d(ImageSelectActivity.TAG, "Open fragment for menu action:" + fragmentKlassBundle.getFragmentBase().getName() + " Previous Fragment:" + itemTag);
	}

	@Override
	public void openFragment(final FragmentTabFragmentKlassBundle fragmentKlassBundle) {
		Log.d(ImageSelectActivity.TAG, "Open fragment for menu action:" + fragmentKlassBundle.getFragmentBase().getName() + " Previous Fragment:" + itemTag);
	}

	@Override
	public void openKlassBundle(final KlassBundle klassBundle) {
		// Callers must not route klass bundles to this screen: any call throws a RuntimeException.
		throw new RuntimeException("Operation not supported");
	}

	@Override
	public void onItemSelected(String sel_option) {
		Log.d(ImageSelectActivity.TAG, "Selected Option to update Style:" + sel_option);
	}

	@Override
	public void onItemClicked(final int position, final Bundle bundle) {
	}

	@Override
	public void openDocument(final IC8Node node, final ITEM_TYPE itemType) {
		Toast.makeText(this, "Open document " + node.getName() + " type " + itemType.name(), Toast.LENGTH_LONG).show();
	}

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	@Override
	public void onSelectedNodes(final ArrayList<IC8NodeImage> listNodes) {
		// Posted to the UI thread, so a fragment may call this from any thread before setResult
		// and finish run.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Intent resultIntent = new Intent();
				// The ArrayList goes in as a Serializable extra, so the caller reads it back under
				// this same key.
				resultIntent.putExtra("com.melritia.samplereview.returned_nodes", listNodes);

				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops requests tagged with TAG_REQUEST when the screen leaves the foreground.
		C8WebService.getInstance().stopRequests(TAG_REQUEST);
	}


	@Override
	public SlidingTabLayout getSlidingTab() {
		// This screen has no sliding tabs; callers through IFragmentTab receive null and must
		// handle it.
		return null;
	}

	@Override
	public Toolbar getToolbarSecond() {
		return null;
	}

	@Override
	public void setFragment(final TabFragment fragment) {

	}

	@Override
	public IC8NodeImage getNodeImage() {
		// No node is attached to this screen, so IStyleDetail callers get null.
		return null;
	}

	@Override
	public TabFragment getFragment(final int position) {
		return null;
	}

	@Override
	public Menu getMenu() {
		return null;
	}

	private Handler handler = new Handler();


}
