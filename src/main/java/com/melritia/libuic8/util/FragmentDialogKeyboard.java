/*
 * Shows a floating, draggable grid keyboard in a dialog that does not dim the screen behind it.
 * newInstance packs the grid size, placement hints, a serializable listener and the key
 * descriptors into the arguments. onCreateView unpacks them, loads the last saved position and
 * builds a RecyclerView grid through CustomAdapter. onStart sizes the window from the screen size
 * and orientation and places it. The grid's touch listener tells drags from taps: drags move the
 * window through setDialogPosition, and taps go to the adapter, which finds the key and clicks it.
 * Each placement is saved with the orientation, and dismissing sends a null key to the listener.
 */
package com.melritia.libuic8.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.R;

public class FragmentDialogKeyboard extends DialogFragment {
    public static final String KEY_LISTENER = "listener";
    /**
     * Argument key for the MyKey array of key descriptors.
     */
    private static final String KEY_KEYBORAD = "keyboard";
    private static final String KEY_ROWS = "rows";

    private static final String KEY_COLS = "cols";
    private static final String KEY_DATA = "data";
    private static final String KEY_POS = "pos";
    MyKey[] keys;
    IKeyButtonClicked listener;
    /**
     * Placement hints from the caller: index 0 is the default x (onStart overwrites it with 20)
     * and index 3 the default y. Index 1 is the y that the keyboard's bottom edge moves to when
     * the default y would run off the screen, so the array needs at least four entries.
     */
    int[] pos;
    EditText editTextComments;

    private static String TAG = "FragmentDialogKeyboard";

    /**
     * The listener and keys are stored with putSerializable, which is why IKeyButtonClicked
     * extends Serializable. Everything is read back in onCreateView, not in onCreate.
     */
    public static FragmentDialogKeyboard newInstance(int rows, int cols, int[] pos, IKeyButtonClicked listener, MyKey[] keys) {
        Log.d(TAG, "=========newInstance");
        FragmentDialogKeyboard frag = new FragmentDialogKeyboard();
        Bundle args = new Bundle();
        args.putInt(KEY_ROWS, rows);
        args.putInt(KEY_COLS, cols);
        args.putSerializable(KEY_LISTENER, listener);
        args.putIntArray(KEY_POS, pos);
        args.putSerializable(KEY_KEYBORAD, keys);
        frag.setArguments(args);

        return frag;
    }

    protected RecyclerView recyclerViewGrid;
    protected CustomAdapter adapterGrid;
    int rows;
    int cols;
    GridLayoutManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.MyPreferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rows = getArguments().getInt(KEY_ROWS);
        cols = getArguments().getInt(KEY_COLS);
        listener = (IKeyButtonClicked) getArguments().getSerializable(KEY_LISTENER);
        pos = getArguments().getIntArray(KEY_POS);
         // Must run before any setDialogPosition call, which reads lastPos; the first such call
         // comes in onStart.
         getAndCheckLastPosition();

        keys = (MyKey[]) getArguments().getSerializable(KEY_KEYBORAD);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.keyboard, null);
        recyclerViewGrid = v.findViewById(R.id.recyclerView);
        // The adapter reports rows * cols items, so keys must hold at least that many entries.
        adapterGrid = new CustomAdapter(rows, cols);
        adapterGrid.setTouchListener(touchListener);
        adapterGrid.setListener(listener);
        adapterGrid.setKeys(keys);

        // The span count equals cols, so positions fill the grid row by row, matching the
        // adapter's row-major setKeyTitle(row, col) mapping.
        manager = new GridLayoutManager(getActivity(), cols);
        recyclerViewGrid.setLayoutManager(manager);
        recyclerViewGrid.setAdapter(adapterGrid);
        // Touches that reach the grid itself go to touchListener; key clicks also arrive through
        // each button's own click listener set in onBindViewHolder.
        recyclerViewGrid.setOnTouchListener(touchListener);

        v.setLayoutParams(new WindowManager.LayoutParams(0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT));
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Without the dim flag the content behind the keyboard stays fully visible.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Tracks one gesture in raw screen coordinates. touchDown holds the previous pointer position,
     * and each move turns the step since then into deltaX/deltaY before replacing it, so the
     * window follows the finger step by step. Float.MAX_VALUE in touchDown means no position is
     * recorded. Always returns true, so the grid consumes the whole gesture.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            float x = event.getRawX();
            float y = event.getRawY();

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDown[0] = x;
                    touchDown[1] = y;
                    isMove = false;
                    Log.d(TAG, "On touch X:" + x + " Y:" + y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    isMove = true;
                    Log.d(TAG, "On move X:" + x + " Y:" + y);
                    // A move with no recorded position (e.g. after resetTouch) only records the
                    // point, giving a zero step.
                    if (touchDown[0] == Float.MAX_VALUE) touchDown[0] = x;
                    if (touchDown[1] == Float.MAX_VALUE) touchDown[1] = y;
                    deltaX = (int) (x - touchDown[0]);
                    deltaY = (int) (y - touchDown[1]);
                    touchDown[0] = x;
                    touchDown[1] = y;
                    // Steps are truncated to whole pixels: 100.0 to 100.6 gives deltaX 0. A last
                    // move with no whole-pixel step therefore turns the gesture back into a tap at
                    // release.
                    if (deltaX == 0 && deltaY == 0) {
                        isMove = false;
                    }
                    onMove(x, y, touchDown);
                    break;
                case MotionEvent.ACTION_UP:
                    // a tap is resolved in view-local coordinates
                    if (!isMove) {
                        x = event.getX();
                        y = event.getY();
                    }

                    // For a drag, x and y stay raw screen coordinates; they only matter for the
                    // log in onUp.
                    onUp(v, x, y, touchDown);
                    break;
            }
            return true;
        }
    };
    /**
     * Window size in pixels computed in onStart; also handed to the adapter.
     */
    int height;
    int width;
    /**
     * Last move step in pixels, which setDialogPosition adds to the window's current offset.
     */
    int deltaX;
    int deltaY;
    float[] touchDown;


    void onMove(float x, float y, float[] touchDown) {
        setDialogPosition();
    }

    /**
     * A tap is forwarded to the adapter with view-local coordinates; a drag gets one final
     * placement. dx/dy feed only the log. touchDown is cleared either way so the next gesture
     * starts fresh.
     */
    void onUp(View v, float x, float y, float[] touchDown) {
        float dx = Math.abs(x - touchDown[0]);
        float dy = Math.abs(y - touchDown[1]);
        Log.d(TAG, "On UP X:" + x + " Y:" + y + " deltaX:" + dx + " deltaY:" + dy);
        if (!isMove)
        {
            adapterGrid.onButtonClick(v, x, y);
        }else{
            setDialogPosition();
            isMove = false;
        }
        resetTouch();
    }

    void resetTouch() {
        touchDown = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
    }

    int screenWidth;
    int screenHeight;

    boolean isMove = false;
    int orientation;
    /**
     * Saved {x, y, orientation} from PersistenceManager; setDialogPosition treats a value of zero
     * or below as no saved coordinate.
     */
    int[] lastPos;
    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
        resetTouch();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
         screenWidth = size.x;
         screenHeight = size.y;
        // This local shadows the orientation field set by getAndCheckLastPosition.
        int orientation = this.getResources().getConfiguration().orientation;
        double factor = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.42 : 0.7;
         width = (int) (screenWidth * factor);
        if(cols == 3) width = width/2;
        factor = orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.5 : 0.4;
        height = (int) (screenHeight * factor);
         pos[0] = 20;

        adapterGrid.setHeight(height);
        adapterGrid.setWidth(width);
        // The adapter needs the grid to derive cell heights when it creates view holders.
        adapterGrid.setRecyclerViewGrid(recyclerViewGrid);
        setDialogPosition();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Pausing always closes the keyboard, so it never survives backgrounding or rotation. A
        // keyboard already dismissed is being removed and has told the listener.
        if (!isRemoving()) dismiss();
    }

    @Override
    public void dismiss() {
        Log.d(TAG, "dismiss");
        resetTouch();
        // A null key is the listener's signal that the keyboard has closed, so every listener must
        // accept null.
        listener.onKeyClicked(null);
        super.dismiss();
    }

    /**
     * True only when the activity has a window whose decor root view exists and is currently
     * shown.
     */
    public static boolean isActivityRunning(Activity activity) {
        return !(activity == null
                || activity.getWindow() == null
                || activity.getWindow().getDecorView() == null
                || activity.getWindow().getDecorView().getRootView() == null) && activity.getWindow().getDecorView().getRootView().isShown();

    }

    /**
     * The first placement (window x or y still zero or below) takes the saved coordinate if
     * positive, otherwise the pos hint. Later calls add the last drag step. Then both axes are
     * clamped to the screen. Example: screenWidth 1080, width 378, x 800, deltaX 10 gives 810; 810
     * + 378 >= 1080, so x becomes 702. The result is applied and saved.
     */
    private void setDialogPosition() {
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // With top-left gravity, x and y are offsets from the screen's top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.width = width;
        params.height = height;
        if (params.x <= 0) {
            params.x = lastPos[0] <=0 ? pos[0] : lastPos[0];

        }else{
            params.x += deltaX;
        }
        if (params.y <= 0) {
            params.y = lastPos[1] <= 0 ? pos[3] : lastPos[1];
            // Example: screenHeight 2340, height 936, pos[3] 1500 gives 2436 >= 2340, so y becomes
            // pos[1] - 936 and the bottom edge sits at pos[1].
            if (params.y + height >= screenHeight) {
                params.y = pos[1] - height;
            }
        }else{
            params.y += deltaY;
        }

        if (params.x <= 0) {
            // Clamping to 1 rather than 0 keeps the window counted as placed, because zero or
            // below sends the checks above back to the saved position instead of applying the drag
            // step.
            params.x = 1;
        } else {
            if (params.x + width >= screenWidth) {
                params.x = screenWidth - width;
            }
        }
        if (params.y <= 0) {
            params.y = 1;
        } else {
            if (params.y + height >= screenHeight) {
                params.y = screenHeight - height;
            }
        }

        window.setAttributes(params);
        // Runs on every placement, including each move event, so the stored position follows the
        // drag.
        saveLastPosuition(params.x,params.y);
        Log.d(TAG, "Params params.x:" + params.x + " params.y" + params.y + " Position: deltaX:" + deltaX + " deltaY:" + deltaY + " width:" + width + " height:" + height);
    }

    /**
     * A position saved in the other orientation is cleared and re-read, so portrait coordinates
     * are not reused in landscape or the reverse.
     */
    void getAndCheckLastPosition() {
        lastPos = PersistenceManager.getInstance().getLastKeyboardPos();
        orientation = this.getResources().getConfiguration().orientation;
        if(orientation != lastPos[2]) {
            PersistenceManager.getInstance().clearLastPos() ;
            lastPos = PersistenceManager.getInstance().getLastKeyboardPos();
        }
    }

    void saveLastPosuition(int x,int y) {
        // Index 2 records the orientation that getAndCheckLastPosition compares against.
        int[] position = new int[]{x, y, this.getResources().getConfiguration().orientation};
        PersistenceManager.getInstance().setLastKeyboardPos(position);
    }

    /**
     * Binds MyKey descriptors to KeyButton cells in a rows x cols grid and turns a tap location
     * into a button click. keys and recyclerViewGrid must be set before the grid lays out, since
     * binding and view-holder creation read them.
     */
    public static class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder> {

        private static final String TAG = "CustomAdapter";

        int rows;
        int cols;

        public View.OnTouchListener getTouchListener() {
            return touchListener;
        }

        public void setTouchListener(View.OnTouchListener touchListener) {
            this.touchListener = touchListener;
        }

        View.OnTouchListener touchListener;

        public MyKey[] getKeys() {
            return keys;
        }

        public void setKeys(MyKey[] keys) {
            this.keys = keys;
        }

        MyKey[] keys;

        public IKeyButtonClicked getListener() {
            return listener;
        }

        public void setListener(IKeyButtonClicked listener) {
            this.listener = listener;
        }

        IKeyButtonClicked listener;

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        int height;
        int width;

        public RecyclerView getRecyclerViewGrid() {
            return recyclerViewGrid;
        }

        public void setRecyclerViewGrid(RecyclerView recyclerViewGrid) {
            this.recyclerViewGrid = recyclerViewGrid;
        }

        RecyclerView recyclerViewGrid;

        public CustomAdapter( int rows, int cols) {
            this.rows = rows;
            this.cols = cols;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public CustomAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view, which defines the UI of the list item
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.key_numeric, viewGroup, false);
            // Each cell is at least one row's share of the grid's measured height, e.g. 900 px
            // over 4 rows gives 225 px.
            int height = recyclerViewGrid.getMeasuredHeight() / rows;
            view.setMinimumHeight(height);
            return new CustomAdapter.ViewHolder(view);

        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(CustomAdapter.ViewHolder viewHolder, final int position) {

            Log.d(TAG, "Element " + position + " set.");
            // Get element from your dataset at this position and replace the
            // contents of the view with that element
            MyKey key = keys[position];
            int row = position / cols;
            int col = position % cols;

            String title = key.title;

            KeyButton btn = viewHolder.getBtn();
            // A null title is shown as empty text.
            btn.setText(title == null ? "" : title);
            // Null style fields leave the button's current value in place.
            if(key.background != null) btn.setBackgroundResource(key.background);
            if(key.titleAppearance != null) btn.setTextAppearance(key.titleAppearance);
            // Set unconditionally; a null subtitle makes KeyButton skip drawing it.
            btn.setSubtitle(key.subtitle);
            if(key.subtitleSize != null) btn.setSubtitleSize(key.subtitleSize);
            if(key.subtitleColor != null) btn.setSubtitleColor(key.subtitleColor);

            // The cmd is the grid position, so the listener identifies keys by index.
            btn.setCmd(position);
            btn.setType(key.type);

            btn.setOnClickListener(new OnClickSafeListener(new Runnable() {
                @Override
                public void run() {
                    onClickAction(btn);
                }
            }));
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Always rows * cols, whatever the length of keys; onBindViewHolder indexes keys by
            // position.
            return rows * cols;
        }
        public int getRows() {
            return rows;
        }
        public int getCols() {
            return cols;
        }
        void onClickAction(KeyButton _btn) {
            if (_btn != null && listener != null) listener.onKeyClicked(_btn);
        }

        /**
         * If the touched view is not a KeyButton, the child under (x, y) is looked up. The hotspot
         * places the touch feedback at the tap point, and pressed is set around performClick so
         * the click runs the button's click listener. Nothing happens when no button is found.
         */
        public void onButtonClick(View v, float x, float y) {
            Log.d(TAG, "onButtonClick clicked.");
            KeyButton btn;
            if (v instanceof KeyButton)
                btn = (KeyButton) v;
            else {
                btn = findKeyButton(v, x, y);
            }
            if (btn == null) return;

            btn.getBackground().setHotspot(x, y);
            btn.requestFocus();
            btn.setPressed(true);
            btn.performClick();
            btn.setPressed(false);
        }

        KeyButton findKeyButton(View h, float x, float y) {
            // Only direct children are searched, using hit rectangles in the parent's coordinates,
            // which match v's local tap coordinates. The first child containing the point decides:
            // if it is not a KeyButton, the result is null.
            if (!(h instanceof ViewGroup)) return null;
            ViewGroup vg = (ViewGroup) h;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                Rect r = new Rect();
                v.getHitRect(r);
                if (r.contains((int) x, (int) y)) {
                    if (v instanceof KeyButton)
                        return (KeyButton) v;
                    else
                        return null;

                }
            }
            return null;
        }

        public void setKeyTitle(int row, int col, String title) {
            // Row-major index: row 1, col 2 with 3 columns gives position 5.
            int pos = row * cols + col;
            setKeyTitle(pos, title);
        }


        public void setKeyTitle(int position, String title) {
            MyKey k = keys[position];
            // Changes the shared MyKey in place, then rebinds that cell.
            k.title = title;
            notifyItemChanged(position);
        }

        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder).
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            private final KeyButton btn;

            public ViewHolder(View view) {
                super(view);
                // The item layout must contain a KeyButton with id textView.
                btn = (KeyButton) view.findViewById(R.id.textView);
            }

            public KeyButton getBtn() {
                return btn;
            }
        }
    }

    public CustomAdapter getAdapterGrid() {
        return adapterGrid;
    }
}
