/*
 * Builds a table with row headers down the left side and column headers across the top, using
 * three RecyclerViews: a vertical list for the left headers, a horizontal list for the top
 * headers, and a grid with one span per top header. init, or the first non-empty update, creates
 * the adapters and layout managers. It then wires scroll listeners so that scrolling any list, or
 * the horizontal scroll container, scrolls the others by the same delta. CustomAdapter maps each
 * flat position to a row and column, holds its own row lists, and tracks one selected position
 * that can step up or down to the next clickable cell. Cells show either a TextView or an
 * EditText, and edited text is written back into CellData when the field loses focus.
 */
package com.melritia.libuic8.util;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libuic8.App;
import com.melritia.libuic8.R;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("ALL")
public class RecycleViewGridLeftHeaders {

    /**
     * These are indexes into recycleViews and scrollListeners, and POS_TOTAL is the length of both
     * arrays. POS_HORIZONTAL lies outside that range, so passing it to scrollOther as the source
     * skips none of the three lists.
     */
    final static int POS_LEFT =  0;
    final static int POS_GRID =  1;
    final static int POS_HEAD =  2;
    final static int POS_TOTAL = 3;
    final static int POS_HORIZONTAL = 4;

    /**
     * Adapters and lists stay null when init returns early with no left headers; update checks
     * adapterGrid to know whether init still has to run.
     */
    protected CustomAdapter adapterGrid;
    protected CustomAdapterHeaders adapterHeaders;
    protected CustomAdapterHeaders adapterHeadersLeft;

    protected RecyclerView recyclerViewGrid;
    protected RecyclerView recyclerViewHeaders;
    protected RecyclerView recyclerViewHeadersLeft;


    /**
     * View ids and the root view are kept so that update can rerun init later with the same
     * layout.
     */
    int gridId;
    int headerId;
    int headerLeftId;
    int scrollId;
    /**
     * Layout ids for the left header items, the grid cells and the top header items. The long
     * constructor replaces these defaults before init inflates anything with them.
     */
    int header_left = R.layout.header_left;
    int text_row_item = R.layout.text_row_item;
    int header_up = R.layout.header_up;
    Fragment fragment;

    IGridCellClicked listenerLeft = null;
    IGridCellClicked listenerUp = null;

    /**
     * Text for the corner cell. It is read from app resources when the instance is created and is
     * shown unless params supplies a first value.
     */
    String cornerText = App.getApplication().getString(R.string.header_dim);

    MyHorizontalScrollView horizontalScrollView;

    /**
     * One listener per list is kept so that scrollAction can detach and re-attach the same
     * instance.
     */
    final RecyclerView.OnScrollListener[]scrollListeners = new RecyclerView.OnScrollListener[POS_TOTAL];

    final RecyclerView[] recycleViews = new RecyclerView[POS_TOTAL];

    /**
     * Handed to both header adapters, which request focus on it when a header is clicked and that
     * adapter has no listener.
     */
    View focusable;

    View view;
    /**
     * Extra strings from the long constructor; init reads only params[0], as the corner text.
     */
    String[] params;

    /**
     * Uses the default layouts, no header listeners, the resource corner text and no focus target.
     */
    public RecycleViewGridLeftHeaders(Fragment fragment, View view, int gridId, int headerLeftId, int headerId, int scrollId, ArrayList<CellDataBase> headersLeft, ArrayList<CellDataBase> headersUp, ArrayList<ArrayList<CellData>> cellsData) {
        init(fragment, view,gridId, headerLeftId, headerId, scrollId, headersLeft, headersUp, cellsData);
    }

    /**
     * The fields are assigned before init because init reads the layout ids, listeners, cornerText
     * and focusable while it builds the adapters.
     */
    public RecycleViewGridLeftHeaders(Fragment fragment, View view, int gridId, int headerLeftId, int headerId, int scrollId, ArrayList<CellDataBase> headersLeft, ArrayList<CellDataBase> headersUp, ArrayList<ArrayList<CellData>> cellsData, int header_left, int text_row_item, int header_up, IGridCellClicked listenerLeft,IGridCellClicked listenerUp,String cornerText, View focusable, String... params) {
        this.header_left = header_left;
        this.text_row_item = text_row_item;
        this.header_up = header_up;
        this.listenerLeft = listenerLeft;
        this.listenerUp = listenerUp;
        this.cornerText = cornerText;

        this.focusable = focusable;

        init(fragment, view, gridId, headerLeftId, headerId, scrollId, headersLeft, headersUp,cellsData, params);

    }

    /**
     * With no left headers the panel is hidden and nothing else is set up, so the lists, adapters
     * and listeners stay null until update brings left headers. Left headers without top headers
     * throw.
     */
    void init(Fragment fragment, View view, int gridId, int headerLeftId, int headerId, int scrollId, ArrayList<CellDataBase> headersLeft, ArrayList<CellDataBase> headersUp, ArrayList<ArrayList<CellData>> cellsData, String... params){

        this.fragment = fragment;
        this.view = view;
        this.params = params;
        this.headerLeftId = headerLeftId;
        this.gridId = gridId;
        this.headerId = headerId;
        this.scrollId = scrollId;

        // The layout may lack parentPanel; when it is present, its visibility follows whether any
        // left headers exist.
        View parentPanel = view.findViewById(R.id.parentPanel);
        if(parentPanel != null) {
            if(headersLeft == null || headersLeft.size() == 0)
                parentPanel.setVisibility(View.GONE);
            else
                parentPanel.setVisibility(View.VISIBLE);
        }
        if(headersLeft == null || headersLeft.size() == 0 )
            return;
        if(headersUp == null || headersUp.size() == 0 )
            throw new RuntimeException("No headers defined");

        // Example: params of "Total" puts "Total" in the corner, while an empty params array falls
        // back to cornerText.
        TextView corner = view.findViewById(R.id.corner);
        if(corner != null) {
            if (params != null && params.length > 0)
                corner.setText(params[0]);
            else
                corner.setText(cornerText);
        }

        recyclerViewGrid = view.findViewById(gridId);
        // Grid size comes from the headers: rows equal the number of left headers and columns
        // equal the number of top headers. With 3 left and 4 top headers, the first 3 rows of
        // cellsData must hold 4 cells each, giving 12 grid items. A row of another size throws,
        // and rows beyond the third are ignored.
        adapterGrid = new CustomAdapter(cellsData, headersLeft.size(), headersUp.size(), text_row_item,fragment);
        recyclerViewGrid.setAdapter(adapterGrid);

        recyclerViewHeadersLeft = view.findViewById(headerLeftId);
        LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getActivity());
        recyclerViewHeadersLeft.setLayoutManager(layoutManager);
        // The vertical list of row labels, bound with the left-header layout and listener.
        adapterHeadersLeft = new CustomAdapterHeaders(headersLeft,header_left,focusable);
        adapterHeadersLeft.setListener(listenerLeft);
        recyclerViewHeadersLeft.setAdapter(adapterHeadersLeft);

        recyclerViewHeaders = view.findViewById(headerId);
        // Top headers scroll sideways, in line with the grid columns.
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(fragment.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerViewHeaders.setLayoutManager(layoutManager2);
        adapterHeaders = new CustomAdapterHeaders(headersUp,header_up,focusable);

        adapterHeaders.setListener(listenerUp);
        recyclerViewHeaders.setAdapter(adapterHeaders);

        // The layout must contain this view, because initListeners sets a listener on it.
        horizontalScrollView = view.findViewById(scrollId);

        // This has to run after all three lists are found, because it scrolls each of them. It
        // also installs the GridLayoutManager that update later casts to.
        setRecyclerViewLayoutManager(headersUp.size());
        // Runs last because it reads the three list fields and the scroll container set above.
        initListeners();


    }

    /**
     * Empty left headers are ignored and the previous contents stay in place. The first left
     * headers after an empty init build the grid. headersUp must be non-null here.
     */
    public void update(ArrayList<CellDataBase> headersLeft, ArrayList<CellDataBase> headersUp, ArrayList<ArrayList<CellData>> cellsData ){
        if(headersLeft == null || headersLeft.size() == 0 )
            return;
        if(adapterGrid == null) {
            init(fragment, view, gridId, headerLeftId, headerId, scrollId, headersLeft, headersUp, cellsData, params);
            return;
        }
        // Copies the new rows and throws if any of them does not match the new column count.
        // cellsData therefore needs at least headersLeft.size() rows.
        adapterGrid.update(cellsData, headersLeft.size(), headersUp.size());
        ((GridLayoutManager) recyclerViewGrid.getLayoutManager()).setSpanCount(headersUp.size());
        // setArrayData stores the caller's list as given, unlike the adapter constructor, which
        // copies it.
        adapterHeadersLeft.setArrayData(headersLeft);
        adapterHeaders.setArrayData(headersUp);
        // All three adapters are refreshed in full, since both the row count and the column count
        // may have changed.
        adapterGrid.notifyDataSetChanged();
        adapterHeadersLeft.notifyDataSetChanged();
        adapterHeaders.notifyDataSetChanged();
    }

    public void setRecyclerViewLayoutManager(int spanCount) {

        // The new layout manager gives the grid spanCount columns. All three lists then return to
        // the start, because the scroll listeners pass on only deltas, so lists that start out of
        // step would stay out of step.
        recyclerViewGrid.setLayoutManager(new GridLayoutManager(fragment.getActivity(), spanCount));
        recyclerViewGrid.scrollToPosition(0);
        recyclerViewHeadersLeft.scrollToPosition(0);
        recyclerViewHeaders.scrollToPosition(0);
    }

    void initListeners(){

        // The array order must match POS_LEFT, POS_GRID and POS_HEAD, because scrollOther uses the
        // same index for both the list and its listener.
        recycleViews[POS_LEFT] = recyclerViewHeadersLeft;
        recycleViews[POS_GRID] = recyclerViewGrid;
        recycleViews[POS_HEAD] = recyclerViewHeaders;

        // each list mirrors its scrolling onto the other two
        scrollListeners[POS_LEFT] = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrollOther(dx, dy, POS_LEFT);

            }
        };

        scrollListeners[POS_GRID] = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrollOther(dx, dy, POS_GRID);

            }
        };

        scrollListeners[POS_HEAD] = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOther(dx, dy, POS_HEAD);

            }
        };

        // Each list gets its own listener, and any frozen layout is unfrozen so that scrollBy
        // calls take effect.
        for (int i = 0; i < POS_TOTAL; i++) {

            recycleViews[i].setLayoutFrozen(false);
            recycleViews[i].addOnScrollListener(scrollListeners[i]);
        }
        // The horizontal container turns its position changes into deltas through
        // horizontalScrollListener.
        horizontalScrollView.setListener(horizontalScrollListener);


    }
    /**
     * The target's own listener is removed during scrollBy, so the programmatic scroll is not
     * relayed back to the source and the other list. Without this, one scroll would bounce between
     * the lists. The same listener is then attached again.
     */
    void scrollAction(RecyclerView recycleView, int dx, int dy, int posIdx){
        recycleView.removeOnScrollListener(scrollListeners[posIdx]);
        recycleView.scrollBy(dx, dy);
        recycleView.addOnScrollListener(scrollListeners[posIdx]);
    }
    /**
     * Passes the same dx and dy to every list except the source. Example: if the grid scrolls by
     * (0, 30), the left and top header lists each get scrollBy(0, 30).
     */
    void scrollOther(int dx, int dy, int posIdx){
        for (int i = 0; i < POS_TOTAL; i++) {

            if(i != posIdx) {
                RecyclerView recycleView = recycleViews[i];
                scrollAction(recycleView,dx,dy,i);
            }

        }
    }


    /**
     * Absolute positions become deltas here: l = 120 with oldl = 100 gives dx = 20. With
     * POS_HORIZONTAL as the source, all three lists are scrolled.
     */
    MyHorizontalScrollView.ScrollListener horizontalScrollListener = new MyHorizontalScrollView.ScrollListener() {

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            scrollOther(l-oldl, t-oldt, POS_HORIZONTAL);
        }
    };




    public CustomAdapter getAdapterGrid() {
        return adapterGrid;
    }

    /**
     * Grid adapter: position p is cell (p / cols, p % cols) in row-major order, and the item count
     * is rows * cols.
     */
    public static class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

        private static final String TAG = "CustomAdapter";

        int rows;
        int cols;
        Fragment fragment;

        /**
         * A private outer list with copied row lists. The CellData objects are shared with the
         * caller, so edits made through the adapter show up in the caller's objects.
         */
        private ArrayList<ArrayList<CellData>> dataSet;
        boolean enableSelected = false;
        /**
         * Each holder creates its listeners once and re-attaches them on every bind. They read
         * cellData, cols and listener, which onBindViewHolder sets, so they act on the cell most
         * recently bound to the holder.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {

            public CellData cellData;
            public int cols;
            public IGridCellClicked listener;
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if(!hasFocus) {
                        // Example: with cols = 4, layout position 9 maps to row 2, column 1.
                        int position = getLayoutPosition();

                        int row = position / cols;
                        int col = position % cols;

                        String editTextText = editText.getText().toString();

                        Log.d(TAG, "Lost focusEditText:" + editTextText + " isChanged:" + cellData.isChanged + " row:" + row + " col:" + col);

                        if (cellData != null) {
                            // The typed text is stored in the cell, and the listener is called
                            // with a null rect, unlike a click on a text cell, which passes the
                            // cell's screen rect.
                            cellData.text = editTextText;

                            if(listener != null)
                                listener.onCellClicked(row,col,null);

                        }

                    }
                }
            };
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit to the text marks the cell as changed.
                    cellData.isChanged = true;
                }
            };
            TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Send or Done clears focus, which fires focusChangeListener and saves the
                    // text. Returning true consumes every editor action, including the other
                    // action ids.
                    if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {

                        v.clearFocus();

                    }
                    return true;
                }
            };
            private final TextView textView;
            private final EditText editText;

            public ViewHolder(View v) {
                super(v);
                textView = (TextView) v.findViewById(R.id.textView);
                editText = (EditText) v.findViewById(R.id.editView);
            }

            public TextView getTextView() {
                return textView;
            }
            public EditText getEditText() {
                return editText;
            }


        }

        int text_row_item = R.layout.text_row_item;

        /**
         * The layout and fragment are set before update copies the data.
         */
        public CustomAdapter(ArrayList<ArrayList<CellData>> dataSet, int rows, int cols,int text_row_item,Fragment fragment) {
            this.text_row_item = text_row_item;
            this.fragment = fragment;
            update(dataSet, rows, cols);
        }
        IGridCellClicked listener;

        public IGridCellClicked getListener() {
            return listener;
        }
        public void setListener(IGridCellClicked listener) {
            this.listener = listener;
        }

        public int getText_row_item() {
            return text_row_item;
        }

        public void setText_row_item(int text_row_item) {
            this.text_row_item = text_row_item;
        }

        /**
         * rows and cols are set before the rows are copied, so a mismatch reports the new column
         * count. If dataSet holds fewer than rows rows, the get call throws.
         */
        public void update(ArrayList<ArrayList<CellData>> dataSet, int rows, int cols) {
            this.rows = rows;
            this.cols = cols;

            // A fresh list on each call means updateRow appends the rows in order.
            this.dataSet = new ArrayList<ArrayList<CellData>>(rows);
            for(int i = 0; i <rows; i++) {
                ArrayList<CellData> row = dataSet.get(i);
                if(row.size() != cols)
                    throw new RuntimeException("Wrong row "+i +" Wrong cols number:"+row.size()+ " should be:"+cols);
                updateRow(i,row);
            }
        }
        /**
         * From update, i always equals the current size, so each row copy is appended; an index
         * that already exists has its row replaced instead. The copy keeps later changes to the
         * caller's row list out of the grid.
         */
        public void updateRow(int i, ArrayList<CellData> row) {
            ArrayList<CellData> tmp = new ArrayList<>(row);

            if(this.dataSet.size() <= i)
                this.dataSet.add(tmp);
            else
                this.dataSet.set(i, tmp);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view, which defines the UI of the list item
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(text_row_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {

            int row = position / cols;
            int col = position % cols;

            CellData cellData = dataSet.get(row).get(col);

            viewHolder.cellData = cellData;
            viewHolder.cols = cols;
            viewHolder.listener = listener;

            String text = cellData.text;

            TextView view;

            TextView textView = viewHolder.getTextView();
            EditText editText = viewHolder.getEditText();

            // The EditText is shown only when a cell both uses the keyboard and is clickable;
            // every other cell shows the TextView.
            if(cellData.isMobileKeyboard && cellData.clickable) {
                textView.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                view = editText;
            }
            else {
                textView.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
                view = textView;
            }
            // Only the selected position may keep focus in its edit field.
            if(position != selected)
                editText.clearFocus();

            view.setVisibility(View.VISIBLE);

            viewHolder.editText.removeTextChangedListener(viewHolder.textWatcher);
            view.setText(text == null ? "" : text);

            // A textColor of 0 means no colour was set, so the text falls back to black.
            if(cellData.textColor != 0)
                view.setTextColor(cellData.textColor);
            else
                view.setTextColor(App.getApplication().getColor(R.color.md_black_1000));

            // The blue border appears only while selection is enabled and this position is the
            // selected one. Otherwise the cell's own drawable is used, or a bordered background
            // that depends on clickable.
            if(enableSelected && position == selected)
                view.setBackgroundResource(R.drawable.checked_border_blue);
            else {

                if(cellData.backgroundDrawable != 0)
                    view.setBackgroundResource(cellData.backgroundDrawable);
                else if(cellData.clickable)
                    view.setBackgroundResource(R.drawable.background_bordered_white_rippled);
                else
                    view.setBackgroundResource(R.drawable.background_bordered_white_not_rippled);

            }

            // A new click listener is made on each bind, and its runnable captures this bind's row
            // and column. Only the TextView gets it; EditText cells report through focus loss
            // instead.
            OnClickSafeListener clickSafeListener = new OnClickSafeListener();

            clickSafeListener.setRunnable(
                    new Runnable() {
                        @Override
                        public void run() {

                            Rect rect = new Rect();

                            clickSafeListener.getView().getGlobalVisibleRect( rect );

                            if(listener != null){
                                listener.onCellClicked(row,col, rect);

                            }

                        }
                    }
            );

            textView.setOnClickListener(clickSafeListener);

            viewHolder.editText.setOnFocusChangeListener(viewHolder.focusChangeListener);
            viewHolder.editText.removeTextChangedListener(viewHolder.textWatcher);
            viewHolder.editText.addTextChangedListener(viewHolder.textWatcher);
            viewHolder.editText.setOnEditorActionListener(viewHolder.editorActionListener);


            // The Done key is what editorActionListener handles. Focus is cleared last so that a
            // recycled holder does not keep focus from an earlier cell.
            viewHolder.editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            viewHolder.editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            viewHolder.editText.clearFocus();
        }

        @Override
        public int getItemCount() {
            return rows*cols;
        }
        public String getVal(int row, int col) {

            return dataSet.get(row).get(col).text;

        }

        public CellData getCellData(int row, int col) {
            return dataSet.get(row).get(col);
        }

        /**
         * selected starts as 0, so cell (0, 0) counts as selected until another value is set; only
         * a negative position means nothing is selected.
         */
        public boolean isCellSelected(){
            return selected >= 0;
        }

        public void setVal(int row, int col,String val) {

            String old = dataSet.get(row).get(col).text;
            dataSet.get(row).get(col).text = val;
            // isChanged becomes true only when the value actually differs. null to null or "a" to
            // "a" gives false, and null to "a" gives true.
            dataSet.get(row).get(col).isChanged = val != null ? !val.equals(old) : old != null;
            // Flat position of the cell: with 4 columns, row 2 and column 1 give 2 * 4 + 1 = 9.
            notifyItemChanged(row*cols +col);


        }
        public void setValSelected(String val) {

            if(!isCellSelected())
                return;

            setVal(getSelectedRow(), getSelectedCol(), val);

        }

        /**
         * Flat position of the selected cell; getSelectedRow and getSelectedCol split it with the
         * current cols.
         */
        int selected;

        public void setSelected(int row, int col) {
            setSelectedPos(row*cols + col);
        }

        public void setSelectedPos(int pos) {

            this.selected = pos;

            // A full refresh redraws both the previously highlighted cell and the new one.
            notifyDataSetChanged();
        }

        public int getSelected() {
            return selected;
        }

        public int getSelectedRow() {
            return selected / cols;
        }

        public int getSelectedCol() {
            return selected % cols;
        }

        public boolean isEnableSelected() {
            return enableSelected;
        }
        public void setEnableSelected(boolean val) {
            this.enableSelected = val;
            // Only the selected cell is redrawn, because the highlight appears only there.
            notifyItemChanged(selected);
        };

        /**
         * Steps down one row at a time in the same column, moving the selection at each step,
         * until it reaches a clickable cell or the last row. Example: with rows = 5 and row 1
         * selected, if rows 2 and 3 are not clickable and row 4 is, the selection ends on row 4.
         * If no clickable cell exists below, it still ends on the last row.
         */
        public void moveSelectedDown() {

            if(!isCellSelected())
                return;
            int col = getSelectedCol();
            int row = getSelectedRow();

            CellData cellData = getCellData(row, col);

            do {
                if(row < rows -1) {
                    row ++;
                    setSelected(row, col);
                    if(getCellData(row,col).clickable)
                        break;
                }
                else
                    break;

            }while (true);

        }
        /**
         * The upward mirror of moveSelectedDown; it stops at the first clickable cell above or at
         * row 0.
         */
        public void moveSelectedUp() {
            if(!isCellSelected())
                return;
            int col = getSelectedCol();
            int row = getSelectedRow();

            CellData cellData = getCellData(row, col);

            do {
                if(row > 0) {
                    row--;
                    setSelected(row, col);
                    if(getCellData(row,col).clickable)
                        break;
                }
                else
                    break;

            }while (true);

        }

        public String getUrl(int row, int col) {
            return dataSet.get(row).get(col).url;
        }
    }


    /**
     * Header adapter used for both the left and the top header lists, each item showing one
     * CellDataBase label.
     */
    public static class CustomAdapterHeaders extends RecyclerView.Adapter<CustomAdapterHeaders.ViewHolder> {

        private static final String TAG = "CustomAdapterHeaders";

        private ArrayList<CellDataBase> arrayData;

        View focusable;

        public IGridCellClicked getListener() {
            return listener;
        }
        public void setListener(IGridCellClicked listener) {
            this.listener = listener;
        }
        public ArrayList<CellDataBase> getArrayData() {
            return arrayData;
        }

        public void setArrayData(ArrayList<CellDataBase> arrayData) {
            this.arrayData = arrayData;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public void setLayoutId(int layoutId) {
            this.layoutId = layoutId;
        }


        public static class ViewHolder extends RecyclerView.ViewHolder {

            private final TextView textView;
            private final EditText editText;
            /**
             * The layout's own background is captured once, so a recycled holder can get it back
             * when a header has no drawable.
             */
            private final Drawable defaultBackground;

            public ViewHolder(View v) {
                super(v);
                textView = (TextView) v.findViewById(R.id.textView);
                editText = (EditText) v.findViewById(R.id.editView);
                defaultBackground = textView.getBackground();
            }

            public TextView getTextView() {
                return textView;
            }
            public EditText getEditText() {
                return editText;
            }

        }

        public CustomAdapterHeaders(ArrayList<CellDataBase> items,int layoutId,View focusable) {

            // The constructor copies the list, while setArrayData keeps the list it is given.
            this.arrayData = new ArrayList<>(items);

            this.layoutId = layoutId;
            this.focusable = focusable;
        }
        IGridCellClicked listener;
        int layoutId;

        @Override
        public CustomAdapterHeaders.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view, which defines the UI of the list item
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(layoutId, viewGroup, false);

            return new CustomAdapterHeaders.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CustomAdapterHeaders.ViewHolder viewHolder, final int position) {

            // Header layouts need not contain the edit field; when they do, it stays hidden.
            if(viewHolder.getEditText() != null)
            viewHolder.getEditText().setVisibility(View.GONE);

            TextView textView = viewHolder.getTextView();

             CellDataBase datum = arrayData.get(position);

             // clickable is captured here for the click runnable.
             boolean clickable = datum.clickable;
            textView.setVisibility(View.VISIBLE);
            textView.setText(datum.text);

            if(datum.textColor != 0)
                textView.setTextColor(datum.textColor);
            else
                textView.setTextColor(App.getApplication().getColor(R.color.colorPrimary));

            // A non-zero drawable id sets the background; otherwise the layout's own background is
            // restored.
            if(datum.backgroundDrawable != 0)
                textView.setBackground(App.getApplication().getDrawable(datum.backgroundDrawable));
            else
                textView.setBackground(viewHolder.defaultBackground);

            OnClickSafeListener clickSafeListener = new OnClickSafeListener();

            clickSafeListener.setRunnable(
                    new Runnable() {
                        @Override
                        public void run() {

                            Rect rect = new Rect();

                            clickSafeListener.getView().getGlobalVisibleRect( rect );

                            // The listener gets the header position as both row and column; which
                            // header list was clicked is known only from which listener fired. A
                            // non-clickable header only logs. When there is no listener, focus
                            // moves to focusable if one was given.
                            if(listener != null){
                                if(clickable)
                                    listener.onCellClicked(position,position,rect);
                                else  Log.d(TAG, "Not clickable");
                            }
                            else if(focusable != null)
                                focusable.requestFocus();

                        }
                    }
            );

            textView.setOnClickListener(clickSafeListener);
        }

        @Override
        public int getItemCount() {
            return arrayData.size();
        }
    }

    /**
     * Defaults: empty text, textColor and backgroundDrawable of 0, which the adapters treat as
     * "use the default", and clickable true.
     */
    public static class CellDataBase implements Serializable {

        public int textColor = 0; // NO color assigned
        public String text = "";
        public int backgroundDrawable = 0;
        public boolean clickable = true;

        public CellDataBase(){

        }
        public CellDataBase(String text){
            this();
            this.text = text;
        }

        public CellDataBase( boolean clickable, int textColor){
            this();
            this.textColor = textColor;
            this.clickable = clickable;
        }
        public CellDataBase( boolean clickable, int textColor, String text){
            this(clickable, textColor);
            this.text = text;
        }
        public CellDataBase( boolean clickable, int textColor, String text,int  backgroundDrawable){
            this(clickable, textColor, text);
            this.backgroundDrawable = backgroundDrawable;
        }
    }
    /**
     * Adds isMobileKeyboard, which shows an EditText when the cell is also clickable; isChanged,
     * which edits and setVal set; and url, which getUrl returns.
     */
    public static class CellData extends CellDataBase {

        public boolean isMobileKeyboard = false;
        public boolean isChanged =  false;
        public String url;

        public CellData(){
        }

        public CellData( String text){
            this();
            this.text = text;
        }

        public CellData( String text, boolean clickable, String url){
            this();
            this.text = text;
            this.clickable = clickable;
            this.url = url;
        }
        public CellData( String text, boolean clickable, boolean isMobileKeyboard, String url){
            this(text, clickable, url);

            this.isMobileKeyboard = isMobileKeyboard;

        }
        public CellData( String text, int textColor){
            this(text);
            this.textColor = textColor;
        }
        public CellData( String text, int textColor, boolean clickable, String url){
            this(text, clickable, url);
            this.textColor = textColor;
        }
        /**
         * This constructor leaves clickable at its default of true.
         */
        public CellData( String text, int textColor,  int  backgroundDrawable, String url){
            this(text);
            this.textColor = textColor;
            this.backgroundDrawable = backgroundDrawable;
            this.url = url;
        }

        public CellData( String text, int textColor,  int  backgroundDrawable, boolean clickable, String url){
            this(text);
            this.textColor = textColor;
            this.backgroundDrawable = backgroundDrawable;
            this.clickable = clickable;
            this.url = url;
        }
        public CellData( String text, int textColor,  int  backgroundDrawable, boolean clickable, boolean isMobileKeyboard, String url){
            this(text, textColor, backgroundDrawable, clickable, url);
            this.isMobileKeyboard = isMobileKeyboard;

        }

    }

    void updateRowData(ArrayList<CellData> rowData){

    }


}
