/*
 * Contract for a node-image list adapter that is filled in record ranges through addNodes, reports
 * previous and next range bounds, takes a scroll direction and record in freeSpace, keeps a
 * request tag and favourite state, and replaces a single entry through updateEntry.
 */
package com.melritia.captureit.activity;

import com.melritia.captureit.util.IHelper;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.util.IFavoriteAction;

import java.util.List;

public interface IC8RecyclerAdapter {
	public void reset();

	public void freeSpace(boolean goingDown, int record);

	public void setHTTPTag(String tag);
	public String getHTTTag();
	public void addNodes(List<IC8NodeImage> nodeList, int startRecord, int endRecord);
	public List<IC8NodeImage> getNodeImageList();

	public IC8NodeImage getNodeImage(int position);

	public void changeFavStatus(int id);
	public boolean isFull();
	public int[] getBounds();

	public void setFragmentHelper(IHelper helper);

	public IHelper getFragmentHelper();

	public int getPrevStart();
	public int getPrevEnd();
	public int getNextStart();
	public int getNextEnd();

	public void clearNodes();

	public boolean isFavoriteList();
	public void setIsFavoriteList(boolean fav);

	public void setOpListenerFav(IFavoriteAction mOpListenerFav);

	public void updateEntry(final IC8NodeImage nodeImage);
}
