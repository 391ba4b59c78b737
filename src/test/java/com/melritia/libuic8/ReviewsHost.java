package com.melritia.libuic8;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.fragment.FragmentBaseKlassBundle;
import com.melritia.libuic8.fragment.FragmentReviews;
import com.melritia.libuic8.fragment.FragmentTabFragmentKlassBundle;
import com.melritia.libuic8.fragment.IStyleDetail;
import com.melritia.libuic8.fragment.KlassBundle;
import com.melritia.libuic8.util.ITEM_TYPE;

/**
 * Test host of the reviews screens: what a style detail screen (StyleDetailActivity,
 * StyleDetailsHumberto, written by another job) does for them. It shows FragmentReviews for the
 * style under "com.melritia.libuic8.intent.image", as the style menu's Reviews entry opens it,
 * and opens the fragments it asks for in the same place.
 */
public class ReviewsHost extends AppCompatActivity implements IStyleDetail {
    static final int CONTAINER = 0x7e000001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toolbar toolbar = new Toolbar(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        root.addView(toolbar);
        root.addView(container, -1, -1);
        setContentView(root);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            show(new FragmentReviews(), false);
        }
    }

    Fragment current() {
        return getSupportFragmentManager().findFragmentById(CONTAINER);
    }

    private void show(Fragment f, boolean back) {
        androidx.fragment.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction().replace(CONTAINER, f);
        if (back) {
            t.addToBackStack(null);
        }
        t.commit();
    }

    @Override
    public void openFragment(FragmentBaseKlassBundle items) {
        try {
            Fragment f = items.getFragmentBase().newInstance();
            f.setArguments(items.getBundle());
            show(f, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void openFragment(FragmentTabFragmentKlassBundle items) {
    }

    @Override
    public void openKlassBundle(KlassBundle items) {
    }

    @Override
    public void clearBackStack() {
    }

    @Override
    public IC8NodeImage getNodeImage() {
        return (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
    }

    @Override
    public void onItemClicked(int info, Bundle data) {
    }

    @Override
    public void openDocument(IC8Node item, ITEM_TYPE itemType) {
    }
}
