/*
 * Holds the same 30-key keypad and 15-key decimal subset as MyKeyboardFull, but builds everything
 * in static fields during class initialization. As a result, there is one shared key set and no
 * instance state. The labels, including the decimal delimiter and the target entry from the web
 * service, are fixed when the class first loads. The static block derives keyboradDecimal from
 * keyborad by keeping only keys with an empty subtitle. Java runs static initializers in source
 * order, so the declaration order of the fields below is significant.
 */
package com.melritia.libuic8.util;

import android.text.TextUtils;

import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;

import java.util.ArrayList;
import java.util.List;

public class MyKeyboardFullLocalized {

    /**
     * The grid sizes are the same as in MyKeyboardFull: 6 × 5 = 30 keys, and 3 × 5 = 15 decimal
     * keys with delete-back last in both.
     */
    public static final int COLS = 6;
    public static final int ROWS = 5;
    public static final int ROWS_DEC = 5;
    public static final int COL_DEC = 3;
    public static final int COL_BACK = 5;
    public static final int ROW_BACK = 4;
    public static final int COL_BACK_DEC = 2;
    public static final int ROW_BACK_DEC = 4;
    /**
     * These boxed Integer fields are not compile-time constants, so they are assigned during class
     * initialization in declaration order. They must stay above keyborad, which reads
     * TEXT_STYLE_DARK and BACKGROUND_DARK, or those keys would receive null.
     */
    public static final Integer BACKGROUND_NORMAL = R.drawable.button_border;
    public static final Integer TEXT_STYLE_NORMAL = R.style.c8_button_text;
    public static final Integer BACKGROUND_DARK = R.drawable.button_border_dark;
    public static final Integer TEXT_STYLE_DARK = R.style.c8_button_text_dark;
    public static final String KEY_UP = App.getApplication().getString(R.string.key_up);
    public static final String KEY_DOWN = App.getApplication().getString(R.string.key_down);
    public static final String KEY_DONE = App.getApplication().getString(R.string.key_done);
    /**
     * Captured once at class load, so a later change of the decimal delimiter is not reflected
     * here. MyKeyboardFull, by contrast, re-reads it on each construction.
     */
    public static final String KEY_DOT = "" + ActivityUtils.getDecimalDelimeter();
    public static final String KEY_DELETE_BACK = App.getApplication().getString(R.string.key_delete_back);
    /**
     * Queried from the web service singleton while the class initializes. If this call throws,
     * class initialization fails and the class cannot be used afterwards.
     */
    public static final String KEY_TARGET = C8WebService.getInstance().getLocalizedEntry("SizeChartReviewDimension", "Attr", "Target");
    /**
     * Thirty keys in groups of three, in the same order as MyKeyboardFull.initKeys. Fraction
     * triples alternate with digit triples, then come up/0/down, the last fractions, and
     * done/dot/delete-back. KEY_UP, KEY_DOWN, KEY_DONE, KEY_DOT and KEY_DELETE_BACK must be
     * initialized above this line.
     */
    public static final MyKey[] keyborad = new MyKey[]{
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1_16), null, "0.0625", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1_8), null, "0.125", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_3_16), null, "0.1875", null, null, null, true),
            //--------------
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_2), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_3), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            //--------------
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1_4), null, "0.25", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_5_16), null, "0.3125", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_3_8), null, "0.375", null, null, null, true),
            //--------------
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_4), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_5), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_6), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            //--------------
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_7_16), null, "0.4375", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1_2), null, "0.5", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_9_16), null, "0.5625", null, null, null, true),
            //--------------
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_7), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_8), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_9), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            //--------------
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_5_8), null, "0.625", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_11_16), null, "0.6875", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_3_4), null, "0.75", null, null, null, true),
            //--------------
            new MyKey(MyKey.TYPE.ACTION, KEY_UP, R.style.c8_button_text_small, null, null, null, null, null),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_0), MyKeyboardFullLocalized.TEXT_STYLE_DARK, null, null, null, MyKeyboardFullLocalized.BACKGROUND_DARK, false),
            new MyKey(MyKey.TYPE.ACTION, KEY_DOWN, R.style.c8_button_text_small, null, null, null, null, null),
            //--------------
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_13_16), null, "0.8125", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_7_8), null, "0.875", null, null, null, true),
            new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_15_16), null, "0.9375", null, null, null, true),
            //--------------
            new MyKey(MyKey.TYPE.ACTION, KEY_DONE, null, null, null, null, null, null),
            new MyKey(MyKey.TYPE.ACTION, KEY_DOT, null, null, null, null, null, null),
            new MyKey(MyKey.TYPE.ACTION, KEY_DELETE_BACK, null, null, null, null, null, null)};

    /**
     * A blank final that is assigned in the static block below. Java runs that block after
     * keyborad because it appears later in the source.
     */
    public static final MyKey[] keyboradDecimal;

    // Decimal keyboard: only keys without a fraction subtitle
    static {
        List<MyKey> listDecimal = new ArrayList<MyKey>(keyborad.length);
        for (MyKey myKey : keyborad) {
            // The same filter as in MyKeyboardFull: null or empty subtitles pass, leaving the 15
            // digit and action keys as shared references into keyborad.
            if (TextUtils.isEmpty(myKey.subtitle)) {
                listDecimal.add(myKey);
            }
        }
        // Passing a zero-length array lets toArray size the result from the list, giving 15
        // entries.
        keyboradDecimal = listDecimal.toArray(new MyKey[0]);
    }
}
