/*
 * Declares the calls a host gives to detail screens: clear the back stack, supply the node image,
 * handle item clicks, and open documents, fragments or class bundles.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.util.ITEM_TYPE;

public interface IStyleDetail {

	void clearBackStack();

	IC8NodeImage getNodeImage();

	void onItemClicked(int info, Bundle data);

	void openDocument(IC8Node item, ITEM_TYPE itemType);

	void openFragment(FragmentBaseKlassBundle items);

	void openFragment(FragmentTabFragmentKlassBundle items);

	void openKlassBundle(KlassBundle items);

}
