/*
 * Shows a dialog listing nodes by name with one checkbox per node, and keeps a set of selected
 * node URLs in step with the user's clicks. onOpenMenuList stores the nodes, the selection set and
 * the listener, then calls showMultiselectDialog, which builds the rows from the list order and
 * pre-checks those whose URL is already selected. Each click updates the set right away and passes
 * it to the listener, so OK only closes the dialog and nothing is rolled back when it closes. The
 * static showMultipleSelectedNames helpers turn a selection into display text for a TextView.
 */
package com.melritia.libuic8.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * This will be useful to deal with selecting multiple nodes in menu and then apply changes on
 * a node targeted.
 *
 */
public class MultiSelectNodesMenuNoDismiss
{
    public static final String TAG = "MultiSelectNodesMenu";
    /**Maps menu items to their index*/
    private HashMap<MenuItem, Integer> mapMenuItemIndexColorwy;

    String urlNode;
    String urlBatch;

    /**
     * When false, selecting an entry first empties the set, so the set holds at most one URL.
     */
    boolean isMultiselect;

    /**This set contains all selected nodes by their urls*/
    HashSet<String> nodesSelected=null;

    boolean isItemSelected;

    /**
     * List order fixes the dialog row positions: row i is listNodes.get(i).
     */
    List<IC8Node> listNodes;
    /**
     * Keyed by node URL; if two nodes share a URL, the later one replaces the earlier.
     */
    HashMap<String, IC8Node> hashMapNodes;


    TextView textViewSelection;

    /**Current activity visible*/
    Activity activity;

    boolean isEditable = true;
    MultiSelectNodesMenuListener listener;

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean isEditable) {
        this.isEditable = isEditable;
    }

    public MultiSelectNodesMenuNoDismiss()
    {
        isEditable = true;
    }

    public MultiSelectNodesMenuNoDismiss(boolean isEditable)
    {
        this.isEditable = isEditable;
    }

    /**
     * Must be called before any other selection method, since it sets every field they read;
     * listNodes must not be null because its size is taken straight away.
     */
    public void onOpenMenuList(Activity activity, TextView textViewSelection, List<IC8Node> listNodes, HashSet<String> nodesSelected, String urlNode, String urlBatch, boolean isMultiselect, MultiSelectNodesMenuListener listener, String title)
    {
        Log.d(TAG, "onOpenColorwaysList Opening list of nodes");
        this.activity = activity;
        this.textViewSelection = textViewSelection;
        this.listNodes = listNodes;
        items = new CharSequence[listNodes.size()];
        checkedItems = new boolean[listNodes.size()];


        this.urlNode = urlNode;
        this.urlBatch = urlBatch;
        this.isMultiselect = isMultiselect;

        this.listener = listener;

        mapMenuItemIndexColorwy = new LinkedHashMap<MenuItem, Integer>(listNodes.size());
        // A non-null set from the caller is kept as the same instance, so the caller sees every
        // change made here; a null one is replaced by a new ordered set.
        if (nodesSelected == null)
        {
            this.nodesSelected = new LinkedHashSet<>(listNodes.size());
        }
        else{
            this.nodesSelected= nodesSelected;
        }

        hashMapNodes = new LinkedHashMap<>(listNodes.size());
        for (IC8Node node : this.listNodes)
        {
            hashMapNodes.put(node.getUrl(), node);
        }
        ActivityUtils.hideKeyboard(activity);


        //Open selection dialog
        this.title = title;
        showMultiselectDialog();
    }


    /**
     * Menu positions are offset by one from the node list: position 0 is a clear-selection entry
     * and position i is listNodes.get(i - 1), so position 3 maps to the third node.
     */
    void onMenuActionColorwaySelected(MenuItem item)
    {
        isItemSelected = true;
        //==8-)Set menu is checked
        Log.d(TAG, "Selected action " + item.getItemId() + " Title:" + item.getTitle().toString());
        boolean checked = item.isChecked();
        int index = mapMenuItemIndexColorwy.get(item);
        if (index == 0)
        {//==8-)Clear selection
            // The clear entry acts only while unchecked: it empties the set and the text, then
            // shows itself as checked.
            if (!checked)
            {//Only not checked we can clear
                clearSelection();
                textViewSelection.setText("");
                setChecked(item, !checked);
            }
        }
        else
        {
            setChecked(item, !checked);
            String selectedUrlNodes = listNodes.get(index-1).getUrl();
            // The item's state before the click decides the action: checked means the node is
            // being deselected.
            if (checked)
            {
                nodesSelected.remove(selectedUrlNodes);
            }
            else
            {
                if (!isMultiselect)
                {
                    nodesSelected.clear();
                }
                nodesSelected.add(selectedUrlNodes);
            }
            setSelectionInfo(index);
            if (listener != null)
            {
                listener.onMenuNodeSelected(MultiSelectNodesMenuNoDismiss.this.nodesSelected);
            }
        }
    }

    /**If not multiple, simply show name. Otherwise, add that to string.*/
    protected void setSelectionInfo(int index)
    {
        // The index is not needed here; the text comes from the whole set, in set order, matched
        // by URL.
        String selected = showMultipleSelectedNames(nodesSelected, listNodes);
        textViewSelection.setText(selected);//Put what we put selected
    }


    /**Just set clear nodes selected*/
    protected void clearSelection()
    {
        nodesSelected.clear();
    }

    static void setChecked(MenuItem item, boolean checked)
    {
        item.setChecked(checked);
    }

    public HashSet<String> getNodesSelectedColorway()
    {
        return nodesSelected;
    }

    /**
     * Show multiple selected names by concatenating with "," for each
     * @return the selection text
     */
    public String showMultipleSelectedNames(int index)
    {
        // With one selection, the name comes from the clicked position (index - 1), not from a
        // lookup in the set.
        int count = nodesSelected.size();
        String selected = "";
        if (count == 1)
        {
            selected = listNodes.get(index- 1).getName();
        }
        else if (count > 1)
        {
            // With two or more, the text is the counted prefix from the resource followed by the
            // names, for example prefix plus "A, B" for two selected nodes named A and B.
            selected = App.getApplication().getString(R.string.info_selected_yes, count) + " ";
            Iterator<String> iterator = nodesSelected.iterator();
            while (iterator.hasNext())
            {
                String nodeUrl = iterator.next();
                for (IC8Node node : listNodes)
                {
                    if (node.getUrl().equals(nodeUrl))
                    {
                        selected += node.getName();
                        if (iterator.hasNext())
                        {
                            selected += ", ";
                        }
                    }
                }
            }
        }
        return selected;
    }

    public static String showMultipleSelectedNames(HashSet<String> nodesSelected, List<IC8Node> listNodes)
    {
        // An empty set yields "", one URL yields just its name, and more add the counted prefix;
        // every node whose URL matches is appended, so nodes with duplicate URLs each add their
        // name.
        int count = nodesSelected.size();
        if (count == 0)
        {
            return "";
        }
        String selected = "";
        if (count > 1)
        {
            selected = App.getApplication().getString(R.string.info_selected_yes, count) + " ";
        }
        Iterator<String> iterator = nodesSelected.iterator();
        while (iterator.hasNext())
        {
            String nodeUrl = iterator.next();
            for (IC8Node node : listNodes)
            {
                if (node.getUrl().equals(nodeUrl))
                {
                    selected += node.getName();
                    if (iterator.hasNext())
                    {
                        selected += ", ";
                    }
                }
            }
        }
        return selected;
    }

    /**
     * Joins the names of all given nodes with ", ", adding the counted prefix only when there are
     * two or more.
     */
    public static String showMultipleSelectedNames(List<IC8Node> nodes)
    {
        int count = nodes.size();
        if (count == 0)
        {
            return "";
        }
        String selected = "";
        if (count > 1)
        {
            selected = App.getApplication().getString(R.string.info_selected_yes, count) + " ";
        }
        Iterator<IC8Node> iterator = nodes.iterator();
        while (iterator.hasNext())
        {
            IC8Node node = iterator.next();
            selected += node.getName();
            if (iterator.hasNext())
            {
                selected += ", ";
            }
        }
        return selected;
    }


    //Items to be selected
    CharSequence items[];
    //To check Items
    boolean checkedItems[];
    /**Title to be shown*/
    String title;
    /**
     * Kept so the dialog that is showing can be reached after showMultiselectDialog returns.
     */
    AlertDialog alertDialog;

    void showMultiselectDialog()
    {

        //Setting items to be selected
        items = new CharSequence[listNodes.size()];
        // Both arrays are rebuilt from the current list and set on every opening, so the rows
        // always reflect the latest selection.
        checkedItems = new boolean[listNodes.size()];
        for (int i=0; i< listNodes.size(); i++)
        {
            IC8Node node= listNodes.get(i);
            String name= node.getName();
            boolean checked = nodesSelected.contains(node.getUrl());
            items[i] = name;
            checkedItems[i] = checked;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.alert_custom_multiselect);

        //building dialog to select items
        dialog.setTitle(items.length > 0 ? App.getApplication().getString(R.string.title_select, title) :
                App.getApplication().getString(R.string.title_select_no, title));

        //Not cancelable with the back key
        dialog.setCancelable(false);
        // The same checkedItems array is handed to the dialog, which is why the single-select
        // branch below clears its other entries to keep it matching the rows on screen.
        dialog.setMultiChoiceItems(items, checkedItems,
                new DialogInterface.OnMultiChoiceClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked)
                    {
                        // which is the row position, equal to the node's index in listNodes.
                        String urlNode = listNodes.get(which).getUrl();

                        if (isChecked)
                        {
                            // In single-select mode a new check empties the set and unticks every
                            // other row, both in the array and in the list view, so exactly one
                            // row stays checked.
                            if (!isMultiselect)
                            {
                                nodesSelected.clear();
                                for (int i = 0; i < checkedItems.length; i++)
                                {
                                    if (i != which && checkedItems[i])
                                    {
                                        checkedItems[i] = false;
                                        ((AlertDialog) dialog).getListView().setItemChecked(i, false);
                                    }
                                }
                            }
                            nodesSelected.add(urlNode);
                        }
                        else
                        {
                            nodesSelected.remove(urlNode);
                        }
                        // The listener gets the live set after each click, not a copy, so it sees
                        // later changes too.
                        if (listener != null)
                        {
                            listener.onMenuNodeSelected(MultiSelectNodesMenuNoDismiss.this.nodesSelected);
                        }
                    }
                });

        //When done
        dialog.setPositiveButton(activity.getText((android.R.string.ok)), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only closes the dialog; the selection was already applied click by click.
                dialog.dismiss();
            }
        });

        //building alert dialog and showing the items
        alertDialog = dialog.create();
        // Touching outside the dialog closes it too; the changes already made stay in the set.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }
}
