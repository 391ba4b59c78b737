package com.melritia.libuic8.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentSizeChartsDetails;
import com.melritia.libuic8.fragment.FragmentTabFragmentKlassBundle;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.fragment.KlassBundle;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ITEM_TYPE;

/**
 * Details of one size chart review, opened from FragmentSizeCharts. The review node comes through
 * the app's fragment data ("com.melritia.libuic8.intent.size.review"), which
 * FragmentSizeChartsDetails reads itself. Fragments it opens (the review pages) replace it in the
 * same container and Back returns to it. The fragments handle the toolbar's home arrow.
 */
public class SizeChartDetailsActivity extends AppCompatActivity implements IStyleDetail {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // FragmentSizeChartsDetails looks up this toolbar and its toolbar_title for the title and
        // the actions popup.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // After recreation the fragment manager restores the fragments itself. The first one is
        // not put on the back stack, so Back from it closes the activity.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_fragment, FragmentSizeChartsDetails.newInstance(), FragmentSizeChartsDetails.class.getName())
                    .commit();
        }
    }

    @Override
    public void clearBackStack() {
        ActivityUtils.clearBackStack(this);
    }

    /**
     * The style whose size charts are shown, as FragmentSizeChartsDetails reads it.
     */
    @Override
    public IC8NodeImage getNodeImage() {
        return (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
    }

    @Override
    public void onItemClicked(int info, Bundle data) {
    }

    @Override
    public void openDocument(IC8Node item, ITEM_TYPE itemType) {
        Toast.makeText(this, "Open document " + item.getName() + " type " + itemType.name(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void openFragment(FragmentBaseKlassBundle items) {
        ActivityUtils.openFragment(items, this, R.id.main_fragment);
    }

    @Override
    public void openFragment(FragmentTabFragmentKlassBundle items) {
        ActivityUtils.openKlassBundle(items, this, R.id.main_fragment);
    }

    @Override
    public void openKlassBundle(KlassBundle items) {
        ActivityUtils.openKlassBundle(items, this, R.id.main_fragment);
    }
}
