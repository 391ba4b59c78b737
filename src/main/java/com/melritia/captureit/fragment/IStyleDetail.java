/*
 * Navigation hooks for a style detail screen: item clicks, opening fragment or activity bundles,
 * opening a document with a relation type, clearing the back stack, and getting the current node.
 */
package com.melritia.captureit.fragment;

import android.os.Bundle;

import com.melritia.captureit.util.ITEM_TYPE;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;

public interface IStyleDetail {
    void onItemClicked(int position, Bundle extras);
    void openFragment(FragmentTabFragmentKlassBundle data);
    void openFragment(FragmentBaseKlassBundle data);
    void openKlassBundle(KlassBundle data);
    void openDocument(final IC8Node node, final ITEM_TYPE relType);

    IC8NodeImage getNodeImage();
    void clearBackStack();

}
