/*
 * Keeps a sliding window of IC8NodeImage records, ordered by their getPos() value, and shows each
 * record's name in a RecyclerView row that opens MaterialActivity when tapped. Pages arrive
 * through addNodes, which either appends after the window or prepends before it, then trims the
 * opposite end while isFull reports the maximum size; freeSpace trims further toward a visible
 * position. firstRecord and lastRecord mirror the positions of the first and last held records,
 * and the getPrev and getNext methods derive the next query ranges from them. Most list access
 * synchronizes on lock.
 */
package com.melritia.captureit.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.captureit.R;
import com.melritia.captureit.util.ActivityUtils;
import com.melritia.captureit.util.IHelper;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.IFavoriteAction;

import java.util.List;

/**
 * Adapter to show materials by name
 */
public class RecyclerAdapterMaterial extends RecycleAdapterBase<RecyclerAdapterMaterial.StyleViewHolder> {
    private static final String TAG = "RecyclerAdapterMaterial" ;
    private boolean isUseParentAttrs;

    /**
     * Holds the row's single TextView; onBindViewHolder also stores the holder as that view's tag
     * so the click listener can read the current adapter position.
     */
    public class StyleViewHolder extends RecyclerView.ViewHolder {
        protected TextView materialnName;

        public StyleViewHolder(View itemView) {
            super(itemView);
            materialnName = (TextView) itemView.findViewById(R.id.item);
           }
    }

    /**
     * getPos() values of the first and last held records, recomputed after each add or trim;
     * addNodes compares an incoming page against them to choose append or prepend, and they are 0
     * before the first page and after clearNodes.
     */
    int firstRecord;
    int lastRecord;

    IFavoriteAction opListenerFav;
    Object lock = new Object();

    /**
     * Null until the first addNodes and again after clearNodes or reset; the list passed in is
     * held and changed in place, so it must support addAll and remove.
     */
    private List<IC8NodeImage> nodeImageList;

    private FragmentActivity mContext;

    private IHelper activityHelper;

    private String HTTP_TAG;


    @Override
    public void setOpListenerFav(IFavoriteAction opListenerFav) {
        this.opListenerFav = opListenerFav;
    }

    public RecyclerAdapterMaterial(Context context, List<IC8NodeImage> list) {
           this(context, list, false);
    }

    public RecyclerAdapterMaterial(Context context, List<IC8NodeImage> list, boolean isUseParentAttrs) {
        nodeImageList = list;
        // The context is cast, so a context that is not a FragmentActivity throws
        // ClassCastException here.
        mContext = (FragmentActivity) context;
        this.isUseParentAttrs = isUseParentAttrs;
    }

    @Override
    public StyleViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.material_group_item, null);


        return new StyleViewHolder(itemView);
    }


    @Override
    public IC8NodeImage  getNodeImage(int position) {
            // Returns null for a null list or a position at or past the end; a negative position
            // reaches List.get and throws IndexOutOfBoundsException.
            synchronized (lock) {
            if (nodeImageList == null) {
                return null;
            } else {
                if (position < nodeImageList.size()) {
                    return nodeImageList.get(position);
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(StyleViewHolder viewHolder, int i) {
        IC8NodeImage nodeImage = getNodeImage(i);
        // An out-of-range position leaves the row with whatever text and listener it had before.
        if (nodeImage == null) {
            Log.e(TAG, "Position "+i+" wrong. List size:"+nodeImageList.size()+" firstPosition:"+firstRecord+" lastRecord:"+lastRecord);
            return;
        }
        viewHolder.materialnName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read from the holder at click time rather than captured from i,
                // because a recycled holder can sit at a different position than when it was
                // bound; NO_POSITION clicks are ignored.
                StyleViewHolder vh = (StyleViewHolder) view.getTag();
                int position = vh.getPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                IC8NodeImage nodeImage = getNodeImage(position);
                Intent intent = new Intent(view.getContext(), MaterialActivity.class);
                // The record reaches MaterialActivity through the application's fragment-data
                // store under this key, not through intent extras.
                App.getApplication().addFragmentData("com.melritia.captureit.intent.nodeimage", nodeImage);
                view.getContext().startActivity(intent);
            }
        });
        viewHolder.materialnName.setText(nodeImage.getName());
        viewHolder.materialnName.setTag(viewHolder);
    }

    @Override
    public int getItemCount() {
        synchronized(lock) {
            if (nodeImageList == null) {
                return 0;
            } else {
                return nodeImageList.size();
            }
        }
    }

    @Override
    public void addNodes(List<IC8NodeImage> list, int firstRecordView, int lastRecordView) {
        int positionStart;
        if (list.size() == 0) {
            return;
        }

        // The page is expected in ascending getPos() order; only its first and last positions
        // decide where it goes.
        int currentFirstRecord = list.get(0).getPos();
        int currentLastRecord = list.get(list.size()-1).getPos();
        // Negative view bounds become values that never halt trimming: every position is below
        // Integer.MAX_VALUE, and any non-negative position exceeds -1, so trimming then runs until
        // isFull turns false.
        if (firstRecordView < 0) {
            firstRecordView = Integer.MAX_VALUE;
        }
        if (lastRecordView < 0) {
            lastRecordView = -1;
        }

        synchronized (lock) {
            if (nodeImageList == null) {
                // The first page becomes the backing list itself and is redrawn with a full
                // refresh.
                nodeImageList = list;
                firstRecord = currentFirstRecord;
                lastRecord = currentLastRecord;
                notifyDataSetChanged();
            } else {
                // Append case. Example: window 1..50, page 51..70, maximum 60, firstRecordView 30:
                // the list grows to 70, then pos 1..11 are removed one at a time because isFull
                // means size >= 60, leaving 59 records, 12..70.
                if (currentFirstRecord > lastRecord) {
                    nodeImageList.addAll(list);
                    notifyItemRangeInserted(nodeImageList.size() - list.size(), list.size());
                    // if the list is full, I need to delete some items at the beginning
                    while (isFull() && nodeImageList.get(0).getPos() < firstRecordView) {
                        nodeImageList.remove(0);
                        notifyItemRemoved(0);
                    }

                } else if (currentLastRecord < firstRecord) {
                    // Prepend case, mirroring the append: the tail is trimmed while it is full and
                    // the last position lies beyond lastRecordView.
                    nodeImageList.addAll(0, list);
                    notifyItemRangeInserted(0, list.size());
                    while (isFull() && nodeImageList.get(nodeImageList.size()-1).getPos() > lastRecordView)  {
                        positionStart = nodeImageList.size()-1;
                        nodeImageList.remove(positionStart);
                        notifyItemRemoved(positionStart);
                    }
                } else {
                    // A page that overlaps the window, or touches it at the same position, fits
                    // neither case and raises this exception.
                    throw new RuntimeException("Bad list to add. Start:"+currentFirstRecord+" End:"+currentLastRecord+" Current start:"+firstRecord+" end:"+lastRecord);
                }
                firstRecord = nodeImageList.get(0).getPos();
                lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();
                logStatus("addNodes");
            }
        }
    }

    /**
     * Clear all nodes
     */
    @Override
    public void clearNodes() {
        synchronized (lock) {
            if (nodeImageList == null) {
                return;
            }
            // Clearing empties the list object itself, which may also be the one the caller
            // originally passed to the constructor or addNodes.
            nodeImageList.clear();
            nodeImageList = null;
        }
        firstRecord = 0;
        lastRecord = 0;
        notifyDataSetChanged();
        logStatus("clearNodes");
    }

    /**
     * Free space to make visible the record
     */
    @Override
    public void freeSpace(boolean topSpace, int fisibleIndex) {
        // Removes at most the threshold count of records from one end: topSpace trims the tail and
        // stops at a position at or below the visible index, otherwise the head is trimmed and
        // stops at a position at or above it. Example: threshold 10, positions 1..100, topSpace
        // true, visible 95: removes 100..96 and stops at 95.
        int numRecordToFree  = ActivityUtils.getThreshold();
        int positionStart;
        int removed = 0;
        IC8NodeImage nodeImage;
        synchronized (lock) {

            for(int i=0; i<numRecordToFree; i++) {
                if (topSpace) {
                    positionStart = nodeImageList.size() - 1;
                } else {
                    positionStart = 0;
                }
                // getNodeImage locks the same monitor again; Java monitors are reentrant, so this
                // nested lock does not block.
                nodeImage = getNodeImage(positionStart);
                if (nodeImage == null) {
                    break;
                }
                int wpos = nodeImage.getPos();
                if (topSpace) {
                    if (wpos <= fisibleIndex) {
                        break;
                    }
                } else {
                    if (wpos >= fisibleIndex) {
                        break;
                    }
                }
                nodeImageList.remove(positionStart);
                removed++;
                notifyItemRemoved(positionStart);
            }

            // Requires the list to be non-null and still hold at least one record, otherwise these
            // reads throw.
            firstRecord = nodeImageList.get(0).getPos();
            lastRecord = nodeImageList.get(nodeImageList.size() - 1).getPos();
        }
        logStatus("freeSpace. records deleted:"+removed+" from top:"+topSpace+" Visible:"+fisibleIndex);
    }

    @Override
    public int getPrevStart() {
        int querysize = ActivityUtils.getQuerySizeInt();
        // Previous range ends just before firstRecord and is clamped to at least 1. Example:
        // firstRecord 101, query size 20 gives 80..100; firstRecord 10 gives 1..9.
        if ((firstRecord-querysize-1) >  1) {
            return (firstRecord-querysize-1);
        } else {
            return 1;
        }
    }

    @Override
    public int getPrevEnd() {
        int querysize = ActivityUtils.getQuerySizeInt();
        if ((firstRecord-1) >  1) {
            return firstRecord-1;
        } else {
            return 1;
        }
    }

    @Override
    public int getNextStart() {
        int querysize = ActivityUtils.getQuerySizeInt();
        // Next range starts right after lastRecord. Example: lastRecord 100, query size 20 gives
        // 101..121.
        return lastRecord + 1;
    }

    @Override
    public int getNextEnd() {
        int querysize = ActivityUtils.getQuerySizeInt();
        return (lastRecord+1+querysize);
    }

    void logStatus(String method) {
        Log.d("TAG", method + " firstRecord:"+firstRecord+" lastRecord:"+lastRecord);
    }

    @Override
    public boolean isFull() {
        synchronized(lock) {
            // True at or above the maximum size, which is why the trim loops in addNodes stop one
            // record below it; requires a non-null list.
            return (nodeImageList.size() >= ActivityUtils.getMaxListSizeInt());
        }
    }

    @Override
    public boolean isFavoriteList() {
        return false;
    }

    @Override
    public void setIsFavoriteList(boolean useFav) {

    }

    @Override
    public void reset() {
        // Drops the list without clearing it, notifying the view or resetting the bounds; the next
        // addNodes then takes the null-list path and sends a full refresh.
        this.nodeImageList = null;
    }

    @Override
    public int[] getBounds() {
        synchronized(lock) {
            // Returns a new array, so callers get a snapshot of both bounds taken under the lock.
            return new int[]{firstRecord, lastRecord};
        }
    }

    @Override
    public List<IC8NodeImage> getNodeImageList() {
        // Hands out the live list without taking the lock.
        return nodeImageList;
    }

    @Override
    public void updateEntry(IC8NodeImage nodeImage) {
        // Replaces the first held record whose getPos() matches the new record's; if none matches,
        // nothing changes and no refresh is sent.
        int recordPos = nodeImage.getPos();
        synchronized (lock) {
            int listSize = nodeImageList.size();
            for(int i=0; i<listSize; i++){
                IC8NodeImage wnodeImage = getNodeImage(i);
                if (wnodeImage != null) {
                    int pos = wnodeImage.getPos();
                    if (pos == recordPos) {
                        nodeImageList.set(i, nodeImage);
                        notifyDataSetChanged();
                        Log.d(TAG, "Item changed at pos:" + recordPos);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void changeFavStatus(int position) {
        // This adapter has no favorites, so the call always throws.
        throw new UnsupportedOperationException("changeFavStatus not supported");
    }

    @Override
    public IHelper getFragmentHelper() {
        return activityHelper;
    }

    @Override
    public void setFragmentHelper(IHelper activityHelper) {
        this.activityHelper  = activityHelper;
    }

    @Override
    public String getHTTTag() {
        return HTTP_TAG;
    }

    @Override
    public void setHTTPTag(String HTTP_TAG) {
        this.HTTP_TAG  = HTTP_TAG;
    }
}
