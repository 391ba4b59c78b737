package com.melritia.libuic8;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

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
 * Test host of the reviews screens, doing for them what a style detail screen (StyleDetailActivity,
 * another job's) does: it shows FragmentReviews for the style under
 * "com.melritia.libuic8.intent.image", as the style menu's Reviews entry does, with the fragment's
 * menu in its toolbar, and opens the fragments they ask for in the same place.
 */
public class ReviewsHost extends AppCompatActivity implements IStyleDetail {
    static final int CONTAINER = 0x7e000001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        root.addView(container, -1, -1);
        setContentView(root);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().beginTransaction().replace(CONTAINER, new FragmentReviews()).commit();
    }

    Fragment current() {
        return getSupportFragmentManager().findFragmentById(CONTAINER);
    }

    @Override
    public void openFragment(FragmentBaseKlassBundle items) {
        try {
            Fragment f = items.getFragmentBase().newInstance();
            f.setArguments(items.getBundle());
            getSupportFragmentManager().beginTransaction().replace(CONTAINER, f).addToBackStack(null).commit();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IC8NodeImage getNodeImage() {
        return (IC8NodeImage) App.getApplication().getFragmentData("com.melritia.libuic8.intent.image");
    }

    @Override public void openFragment(FragmentTabFragmentKlassBundle items) { }
    @Override public void openKlassBundle(KlassBundle items) { }
    @Override public void clearBackStack() { }
    @Override public void onItemClicked(int info, Bundle data) { }
    @Override public void openDocument(IC8Node item, ITEM_TYPE itemType) { }
}
