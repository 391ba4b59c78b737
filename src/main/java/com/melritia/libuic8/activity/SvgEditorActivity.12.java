package com.melritia.libuic8.activity;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.melritia.libcentric8.util.PersistenceManager;
import com.melritia.libuic8.androidsvg.IAsyncParserListener;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGBuilder;
import com.melritia.libuic8.androidsvg.SVGImageView;
import com.melritia.libuic8.androidsvg.SVGParser;
import com.melritia.libuic8.androidsvg.StickerItem;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.LifeCycleManager;
import com.google.android.material.snackbar.Snackbar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main editing activity with controls around
 *  - ITextInput - input text received
 *  - ISelectedItem - current item selected, user uses it for action arounds the menu
 *  - ISvgEditor - access to methods to change items
 *  - IFeedback - action result
 */
public class SvgEditorActivity extends AppCompatActivity implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged, IFeedback {

    /**
     * Actions to define function of draw
     */
    public final static StickerItem.TOOL[] MODE_TOOLS;
    public final static StickerItem.IMAGE_TOOL[] IMAGE_ACTION_TOOLS;

    public final static Map<Integer, Integer> HASH_MARKER_STYLE_INDEX;

    public final static Map<Integer, Integer> HASH_LINE_WIDTH_INDEX;

    public final static Map<String, Integer> HASH_DASH_STYLE_INDEX;

    public final static Map<Integer, Integer> HASH_FONT_SIZE_INDEX;

    public final static Map<String, Integer> HASH_TEXT_ALIGN_INDEX;

    /**
     * Map of color indexes, keyed by '#' followed by the hex color value
     */
    public final static Map<String, Integer> HASH_COLOR;

    /**
     * Keys to preferences to store menu values for action and pickers
     */
    public final static String KEY_MENU_MARKER_STYLE_INDEX;
    public final static String KEY_MENU_LINE_WIDTH_INDEX;
    public final static String KEY_MENU_DASH_INDEX;

    public final static String KEY_MENU_FONT_SIZE_INDEX;
    public final static String KEY_MENU_TEXT_ALIGN_INDEX;
    public final static String KEY_MENU_TEXT_APPEARANCE_INDEX;

    SVGImageView svgView;
    SVG svg;
    SVGParser parser = new SVGParser();
    private TextView textView;

    int selected_mode_index;

    /**
     * Selected scale index for lines (mode)
     */
    int styleStrokeWidthIndex = 0;
    /**
     * Selected dash array index for lines (mode)
     */
    int styleStrokeDashArrayIndex = 0;
    /**
     * Selected marker index for lines(mode)
     */
    int indexMarkerStyle = 0;
    /**
     * Selected Fill color for drawings
     */
    int indexColorFill;
    /**
     * Selected Line color for drawings
     */
    int indexColorLine;
    /**
     * Selected Text color for drawings
     */
    int indexColorText;
    /**
     * Selected index scale for text
     */
    int indexFontSize;
    /**
     * Selected index of text align
     */
    int indexTextAlign;
    /**
     * Selected index text appearance
     */
    int indexTextAppearance;
    /**
     * Selected image action index
     */
    int selected_mode_image_action_index = -1;

    String svgText;

    /**
     * Current version of svg drawings
     */
    int currVersion;
    /**
     * Object number passed to the parser
     */
    int currSvgObjectNmb;

    boolean isNewText;

    Object lock = new Object();

    /**
     * Listener to update scaling
     */
    TextScaleListener scaleListener;

    /**
     * Base drawable with scaled text so far
     */
    Drawable base;

    /**
     * Counts pending asynchronous parser events and finishes loading when all are done
     */
    class AsyncParserListener implements IAsyncParserListener {
        AtomicInteger count = new AtomicInteger(0);

        @Override
        public int getAsyncCounter() {
            return count.get();
        }

        @Override
        public void onInc() {
            count.getAndIncrement();
        }

        @Override
        public void addEvents(int events) {
            count.getAndAdd(events);
        }

        @Override
        public void onDec() {
            // When the count drops to zero or below, every async parser event is done, and loading
            // finishes on the UI thread.
            count.getAndDecrement();
            if (count.get() <= 0) {
                //all preprocessing events finished
                //Run it on UI
                if (svg != null) {
                    SvgEditorActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setProgressStatus(false);
                            loadSelectedImages();
                        }
                    });
                }
            }
        }
    }

    /**
     * DEBUG only
     */
    void printDebugTextView() {
        final String TOUCH_TAG = "SvgEditorActivity";

        Log.d(TOUCH_TAG, "setupTextView---------------");
        Log.d(TOUCH_TAG, "setupTextView. Font:" + SVGBuilder.FONT_SIZES[indexFontSize] + "pt" +
                " Text Size:" + textView.getTextSize() + "Px Box Width:" + textView.getLayout().getWidth() + " Height:" + textView.getLayout().getHeight());
        int lineCount = textView.getLayout().getLineCount();
        int lineStart = 0;
        String text = textView.getText().toString();
        for (int i = 0; i < lineCount; i++) {
            float width = textView.getLayout().getLineWidth(i);
            int lineEnd = textView.getLayout().getLineEnd(i);
            // Each line's text runs from the previous line's end to this line's end.
            Log.d(TOUCH_TAG, "setupTextView. Line:" + i + " Width:" + width + " Text:" + text.substring(lineStart, lineEnd) + "-----");
            lineStart = lineEnd;
        }
    }

    /**
     * Re-evaluate the text position and re-scale the object
     */
    @Override
    public void setInputText(CharSequence text) {
        if (svg == null) {
            return;
        }
        try {
            SVG.SvgObject svgO = svg.getClicked();
            if (svgO == null) {
                Log.e("SvgEditorActivity", "!!!!!!!!!!!Error. clicked SVG.SvgObject is null");
                return;
            }
            // The clicked object's document is given the text view before rescaling, so
            // measurements use the current view.
            svgO.document.setTextView(textView);
            svgO.isEdit = true;
            RectF rect;
            float padding;
            // An ellipse fits its text into the largest rectangle inside it with no padding. Other
            // shapes use their intrinsic rectangle plus SVG.PADDING.
            if (svgO instanceof SVG.Ellipse) {
                SVG.Ellipse ell = (SVG.Ellipse) svgO;
                rect = ell.getMaxEmbeddedRect();
                padding = 0;
            } else {
                rect = svgO.getIntristicRect();
                padding = SVG.PADDING;

            }
            //Now set new text to clicked object
            SVG.scaleSiblingText(svgO, rect, padding, text.toString());
            Log.d("SvgEditorActivity", "setInputText:" + text);
        } catch (Throwable t) {
            Log.e("SvgEditorActivity", "Failed process text input", t);
        }
    }

    /**
     * Callback to detect if on layout is completed
     * It will allow to make calculation / re-evaluation locally
     */
    @Override
    public void onInputStarted() {
        if (svg == null) {
            return;
        }
        //Add listener for size change
        textView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        SVG.SvgObject svgO = svg.getClicked();
        if (svgO != null) {
            svgO.document.setTextView(textView);
        }
        scaleListener = new TextScaleListener();
        Log.i("SvgEditorActivity", "Text input started");
    }

    /**
     * Callback when text input finished
     *
     * @param isCancelled true if cancel was clicked
     */
    @Override
    public void onInputFinished(boolean isCancelled) {
        if (svg == null) {
            return;
        }
        //Remove listener in such case!
        textView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        SVG.SvgObject svgO = svg.getClicked();
        if (svgO == null) {
            Log.e("SvgEditorActivity", "!!!!!!!!!!!Error. clicked SVG.SvgObject is null");
            return;
        }
        svgO.isEdit = false;
        base = null;
        scaleListener = null;
        Log.i("SvgEditorActivity", "Text input finished. isCancelled:" + isCancelled);
        if (isCancelled) {
            // Cancel undoes only a newly created text. Cancelling an edit of existing text leaves
            // it as it is. Confirming saves locally.
            if (isNewText) {
                isNewText = false;
                //remove such text on cancel(new text case only)
                onUndo();
            }
        } else {
            onSaveSvgLocal();
        }
    }

    /**
     * Listener to update scaled text
     */
    class TextScaleListener {

        /**
         * Scaling finished
         */
        void onScaleFinished() {
            SvgEditorActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The base drawable is built once per input session and reused on every scale.
                    // onInputFinished resets it to null, so the next session builds it again.
                    if (base == null) {
                        base = svg.getBaseDrawable();
                    }
                    PictureDrawable drawable = svg.getEditableDrawable();
                    Drawable[] drs = new Drawable[2];
                    drs[0] = base;
                    drs[1] = drawable;
                    // The base drawable is the bottom layer and the editable text is drawn on top
                    // of it.
                    LayerDrawable layerDrawable = new LayerDrawable(drs);
                    svgView.setImageDrawable(layerDrawable);
                }
            });
        }
    }

    @Override
    public StickerItem.TOOL getCurrentTool() {
        // A negative index means no tool is selected, and null is returned.
        if (selected_mode_index < 0) {
            return null;
        }
        return MODE_TOOLS[selected_mode_index];
    }

    @Override
    public StickerItem.IMAGE_TOOL getCurrentImageTool() {
        // A negative index means no image action is selected. The field starts at -1.
        if (selected_mode_image_action_index < 0) {
            return null;
        }
        return IMAGE_ACTION_TOOLS[selected_mode_image_action_index];
    }

    @Override
    public Integer getLineWidthIndex(int currIndex) {
        return HASH_LINE_WIDTH_INDEX.get(currIndex);
    }

    /**
     * Get marker index combined from arrow #1 and arrow #2
     *
     * @param markId1 -arrow#1 index
     * @param markId2 -arrow#2 index
     * @return 1-2 combined marker index (if both null -> none marker)
     */
    @Override
    public Integer getMarkerIndex(String markId1, String markId2) {
        Integer arrStart = getIndex(markId1);
        Integer arrEnd = getIndex(markId2);
        Integer markerIndex = null;
        if (arrStart == null) {
            if (arrEnd != null) {
                markerIndex = HASH_MARKER_STYLE_INDEX.get(arrEnd);
            }
        } else {
            if (arrEnd == null) {
                if (arrStart != null) {
                    markerIndex = HASH_MARKER_STYLE_INDEX.get(arrStart);
                }
            } else {
                // Both arrows present: the end arrow's index is the tens digit and the start
                // arrow's index is the ones digit, so start 3 and end 2 give key 23. With only one
                // arrow, its bare index is the key. With neither, the result is null.
                int index = arrEnd * 10 + arrStart;
                markerIndex = HASH_MARKER_STYLE_INDEX.get(index);
            }
        }
        return markerIndex;
    }

    @Override
    public Integer getDashIndex(String dashArr) {
        return HASH_DASH_STYLE_INDEX.get(dashArr);
    }

    @Override
    public int getCurrDashArrayIndex() {
        return styleStrokeDashArrayIndex;
    }

    @Override
    public int getCurrMarkerIndex() {
        return indexMarkerStyle;
    }

    @Override
    public int getCurrLineWidthIndex() {
        return styleStrokeWidthIndex;
    }

    @Override
    public Integer getColorIndex(String centricColor) {
        if (centricColor == null) {
            return null;
        }
        // Keys are built with Integer.toHexString, which is lower case, so the lookup must be
        // lower case too.
        centricColor = centricColor.toLowerCase();
        initColorHash();
        return HASH_COLOR.get(centricColor);
    }

    @Override
    public int getCurrColorLineIndex() {
        return indexColorLine;
    }

    @Override
    public int getCurrColorFillIndex() {
        return indexColorFill;
    }

    @Override
    public int getCurrColorTextIndex() {
        return indexColorText;
    }

    /**
     * Get centric color (if applicable)
     *
     * @param colorValue positive integer value for possible centric color
     * @return null or Centric color (#abcdef)
     */
    @Override
    public String getCentricColor(int colorValue) {
        String strColor = null;
        initColorHash();

        if (colorValue >= 0 && colorValue < HASH_COLOR.size()) {
            // The position of a key in the key set is taken as the color index. This relies on the
            // map iterating in the order the colors were put.
            String keys[] = HASH_COLOR.keySet().toArray(new String[0]);
            strColor = keys[colorValue];
        }
        return strColor;
    }

    @Override
    public Integer getTextSizeIndex(int val) {
        return HASH_FONT_SIZE_INDEX.get(val);
    }

    @Override
    public int getCurrTextSizeIndex() {
        return indexFontSize;
    }

    @Override
    public int getCurrTextAlignIndex() {
        return indexTextAlign;
    }

    @Override
    public Integer getTextAlignIndex(String centricAlign) {
        return HASH_TEXT_ALIGN_INDEX.get(centricAlign);
    }

    @Override
    public void updateSvgView() {
        SvgEditorActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Holds the shared lock while the view takes the new SVG.
                synchronized (lock) {
                    Log.d("SvgEditorActivity", "<<<<updateSvgView started");
                    long time = System.currentTimeMillis();
                    svgView.setSVG(svg);
                    Log.d("SvgEditorActivity", ">>>>>updateSvgView finished in ms:" + (System.currentTimeMillis() - time));
                }
            }
        });
        Log.d("SvgEditorActivity", "Called updateSvgView");
    }

    @Override
    public int getCurrTextAppearanceIndex() {
        return indexTextAppearance;
    }

    @Override
    public final int getTextAppearanceIndex(String weight, String style, String decoration) {
        boolean opts[] = getAppearanceCheckedIndexes(weight, style, decoration);
        return getTextAppearanceIndex(opts[0], opts[1], opts[2]);
    }

    @Override
    public boolean[] getAppearanceCheckedIndexes() {
        return getAppearanceCheckedIndexes(indexTextAppearance);
    }

    /**
     * To initialize(get index) of text appearance
     *
     * @param textAppearanceIndex combined text appearance index
     * @return {isBold, isItalic, isUnderline}
     */
    public boolean[] getAppearanceCheckedIndexes(int textAppearanceIndex) {
        // Each decimal digit of the combined index is one flag: ones for bold, tens for italic,
        // hundreds for underline. So 110 gives {false, true, true} and 1 gives {true, false,
        // false}.
        return new boolean[]{textAppearanceIndex % 10 > 0, textAppearanceIndex % 100 >= 10, textAppearanceIndex >= 100};
    }

    @Override
    public void showMessage(String msg) {
        // A Snackbar is shown only while the activity is running, because it needs svgView
        // attached.
        if (LifeCycleManager.getInstance().isActivityRunning(this)) {
            Snackbar.make(svgView, msg, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Update SVG
     *
     * @param saveSvg true to store the parsed svg as saved
     */
    public void updateSvg(boolean saveSvg) {
        if (svgText == null || svgText.trim().isEmpty()) {
            Log.i("SvgEditorActivity", "updateSvg. No SVG");
            return;
        }
        //Free memory before parsing
        System.gc();
        setupStackSizeMenu(currVersion);
        parser = new SVGParser();
        Log.d("SvgEditorActivity", "Parser started with number:" + currSvgObjectNmb);
        // Passing the current object number before parsing lets the new parser carry on numbering
        // from it.
        parser.currSvgObjectNmb = currSvgObjectNmb;
        AsyncParserListener listener = new AsyncParserListener();
        parser.parserListener = listener;
        setProgressStatus(true);
        try {
            Log.i("SvgEditorActivity", "updateSvg. SVG text to parse:" + svgText);
            svg = SVG.getFromString(parser, svgText);
            svg.setTextView(textView);
            svg.setSvgEditor(this);
        } catch (Throwable th) {
            Log.e("SvgEditorActivity", "Failed to parse SVG", th);
            showWrongDataMsg(th);
        }
        // Null here means no document has been parsed, so the save and toolbar steps below are
        // skipped.
        if (svg == null) {
            return;
        }

        if (saveSvg) {
            setSavedSvg();
        }
        // If the parser queued no async events, onDec never runs. Loading has to finish here
        // instead.
        if (listener.getAsyncCounter() == 0) {
            //all preprocessing events finished
            //Run it on UI
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressStatus(false);
                    loadSelectedImages();
                }
            });
        }
        setupToolbar(svg.getClicked());
    }

    /**
     * Get color as integer
     *
     * @param centricColor centric color to convert to val
     * @return - color integer
     */
    public int getCentricColorVal(int centricColor) {
        // Index 0 and any index outside the map both return this default instead of a parsed
        // color.
        int colorVal = 0x40ffffff;
        String strColor;
        initColorHash();

        if (centricColor >= 0 && centricColor < HASH_COLOR.size()) {
            String keys[] = HASH_COLOR.keySet().toArray(new String[0]);
            strColor = keys[centricColor];
            if (centricColor > 0) {
                colorVal = Color.parseColor(strColor);
            }
        }
        return colorVal;
    }

    void initColorHash() {
        // The map is filled once from the color array, on first use. Keys are "#" plus the
        // lower-case hex of the ARGB int, so opaque red becomes "#ffff0000". Leading zeros are
        // dropped, so 0x00123456 becomes "#123456". A color listed twice keeps only its later
        // index, and the map ends up smaller than the array.
        if (HASH_COLOR.size() == 0) {
            TypedArray typedArray = getResources().obtainTypedArray(com.melritia.libuic8.R.array.c8_svg);
            int N = typedArray.length();
            for (int i = 0; i < N; i++) {
                int color = typedArray.getColor(i, 0);
                String strColor = Integer.toHexString(color);
                HASH_COLOR.put("#" + strColor, i);
            }
            typedArray.recycle();
        }
    }

    /**
     * Get index of marker arrow1 or arrow2
     *
     * @param markId arrow ID to resolve index from
     * @return index of marker arrow position(1 or 2) in combining index
     */
    Integer getIndex(String markId) {
        // Only IDs of exactly 11 characters that start with "A" are accepted. The single character
        // after the "A" is parsed as the arrow index, so "A3" plus nine more characters gives 3. A
        // non-digit there falls through to null.
        if (markId != null && markId.startsWith("A") && markId.length() == 11) {
            String zeroIndex = markId.substring(1, 2);
            try {
                return Integer.parseInt(zeroIndex);
            } catch (Throwable th) {
            }
        }
        return null;
    }

    /**
     * Set index of marker arrow 1-2
     *
     * @param idx index of arrow1-2
     */
    void setMarkerStyleIndex(int idx) {
        if (svg == null) {
            return;
        }
        // The index is saved as the menu default and also applied to the clicked object, if any.
        indexMarkerStyle = idx;
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_MENU_MARKER_STYLE_INDEX, indexMarkerStyle);
        // commit writes synchronously, so the stored value is in place before the clicked object
        // reacts.
        edit.commit();
        if (svgO != null) {
            svgO.onChangeMarker();
        }
    }

    /**
     * Set index of font size
     *
     * @param idx index of scale
     */
    void setFontSizeIndex(int idx) {
        if (svg == null) {
            return;
        }
        indexFontSize = idx;
        //And save to preferences
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_MENU_FONT_SIZE_INDEX, indexFontSize);
        edit.commit();

        SVG.SvgObject svgO = svg.getClicked();
        if (svgO != null) {
            svgO.onChangeFontSize();
        }
    }

    /**
     * Get font size index
     *
     * @return font index (starting 0)
     */
    Integer getFontSizeIndex() {
        Integer idx = null;
        if (svg != null && svg.getClicked() != null && svg.getClicked().getFontSizeIndex() != null) {
            idx = svg.getClicked().getFontSizeIndex();
        }
        // The clicked object's own size wins. Otherwise the stored menu value is used, or 4 if
        // none was stored.
        return idx != null ? idx : PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_FONT_SIZE_INDEX, 4);
    }

    /**
     * Set index of align menu
     *
     * @param idx index of align
     */
    void setTextAlignIndex(int idx) {
        if (svg == null) {
            return;
        }
        indexTextAlign = idx;
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_MENU_TEXT_ALIGN_INDEX, indexTextAlign);
        edit.commit();
        if (svgO != null) {
            svgO.onChangeTextAlign();
        }
    }

    /**
     * Get index of text align
     *
     * @return index of element
     */
    Integer getTextAlignIndex() {
        Integer idx = null;
        if (svg != null && svg.getClicked() != null && svg.getClicked().getTextAlignIndex() != null) {
            idx = svg.getClicked().getTextAlignIndex();
        }
        // The clicked object's align wins. Otherwise the stored value is used, or 1 if none was
        // stored.
        return idx != null ? idx : PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_TEXT_ALIGN_INDEX, 1);
    }

    /**
     * Set index of text item text appearance like bold,italic,underlined
     */
    void setTextAppearanceIndex(boolean isBold, boolean isItalic, boolean isUnderline) {
        if (svg == null) {
            return;
        }
        indexTextAppearance = getTextAppearanceIndex(isBold, isItalic, isUnderline);
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        // Appearance is saved as the default only when nothing is clicked. Otherwise it is applied
        // to the clicked object alone.
        if (svgO == null) {
            SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(KEY_MENU_TEXT_APPEARANCE_INDEX, indexTextAppearance);
            edit.commit();
        } else {
            svgO.onChangeTextAppearance();
        }
    }

    /**
     * get text item appearance
     *
     * @return {isBold, isItalic, isUnderline}
     */
    boolean[] getTextAppearanceIndex() {
        boolean idx[] = null;
        if (svg != null && svg.getClicked() != null && svg.getClicked().getTextAppearance() != null) {
            idx = svg.getClicked().getTextAppearance();
        }
        // If nothing is clicked, the stored combined index is decoded, where 0 means no bold,
        // italic or underline.
        return idx != null ? idx : getAppearanceCheckedIndexes(PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_TEXT_APPEARANCE_INDEX, 0));
    }

    Integer getMarkerStyleIndex() {
        // With an object clicked, its own value is returned even when null, and there is no
        // fallback to the stored index.
        if (svg != null && svg.getClicked() != null) {
            return svg.getClicked().getMarkerIndex();
        }
        return PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_MARKER_STYLE_INDEX, 0);
    }

    /**
     * Set index of line width style
     *
     * @param idx index of line width
     */
    void setLineWidthIndex(int idx) {
        if (svg == null) {
            return;
        }
        // The index is saved as the menu default and also applied to the clicked object, if any.
        styleStrokeWidthIndex = idx;
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(KEY_MENU_LINE_WIDTH_INDEX, styleStrokeWidthIndex);
        edit.commit();
        if (svgO != null) {
            svgO.onChangeLineWidth();
        }
    }


    Integer getLineWidthIndex() {
        // With an object clicked, its own width index is returned even when null.
        if (svg != null && svg.getClicked() != null) {
            return svg.getClicked().getLineWidthIndex();
        }
        return PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_LINE_WIDTH_INDEX, 0);
    }

    /**
     * Set index of line dash style
     *
     * @param idx index of line dash
     */
    void setDashIndex(int idx) {
        if (svg == null) {
            return;
        }
        styleStrokeDashArrayIndex = idx;
        //And save to preferences
        SVG.SvgObject svgO = svg.getClicked();
        // As with appearance, the dash style is saved as the default only when nothing is clicked.
        if (svgO == null) {
            SharedPreferences sp = PersistenceManager.getInstance().getPreferences();
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt(KEY_MENU_DASH_INDEX, styleStrokeDashArrayIndex);
            edit.commit();
        } else {
            svgO.onChangeDash();
        }

    }

    Integer getDashIndex() {
        // With an object clicked, its own dash index is returned even when null.
        if (svg != null && svg.getClicked() != null) {
            return svg.getClicked().getDashStyleIndex();
        }
        return PersistenceManager.getInstance().getPreferences().getInt(KEY_MENU_DASH_INDEX, 0);
    }

}
