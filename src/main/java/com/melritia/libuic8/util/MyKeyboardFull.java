/*
 * Builds the key set for a numeric entry keypad as a 30-entry array: dark-styled digit keys,
 * fraction keys that carry a decimal string, and action keys for up, down, done, the decimal
 * delimiter and delete-back. The constructor first resolves the per-instance done, dot and target
 * labels, then calls initKeys. initKeys fills keyborad and derives keyboradDecimal by keeping only
 * the keys with an empty subtitle. Static labels and style ids are read once, when the class
 * loads, while the instance labels are read again for every new keyboard.
 */
package com.melritia.libuic8.util;

import android.text.TextUtils;

import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;

import java.util.ArrayList;
import java.util.List;

public class MyKeyboardFull {

  /**
   * Set once by the constructor and read back through the getters. Because they are per instance,
   * each new keyboard picks up the current delimiter and labels.
   */
  private String KEY_DONE = null;
  private String KEY_DOT = null;
  private String KEY_TARGET = null;

  public String getKeyDot() {
    return KEY_DOT;
  }

  public String getKeyDone() {
    return KEY_DONE;
  }

  public String getKeyTarget() {
    return KEY_TARGET;
  }

  /**
   * COLS × ROWS = 6 × 5 = 30 matches the size of keyborad, and COL_DEC × ROWS_DEC = 3 × 5 = 15
   * matches the number of keys kept in keyboradDecimal.
   */
  public static final int COLS = 6;
  public static final int ROWS = 5;
  public static final int ROWS_DEC = 5;
  public static final int COL_DEC = 3;
  /**
   * Counting row by row, (ROW_BACK, COL_BACK) = (4, 5) lands on index 4 × 6 + 5 = 29, the
   * delete-back key. In the three-column decimal grid, (4, 2) gives 4 × 3 + 2 = 14, its last key,
   * which is again delete-back.
   */
  public static final int COL_BACK = 5;
  public static final int ROW_BACK = 4;
  public static final int COL_BACK_DEC = 2;
  public static final int ROW_BACK_DEC = 4;
  public static final Integer BACKGROUND_NORMAL = R.drawable.button_border;
  public static final Integer TEXT_STYLE_NORMAL = R.style.c8_button_text;
  public static final Integer BACKGROUND_DARK = R.drawable.button_border_dark;
  public static final Integer TEXT_STYLE_DARK = R.style.c8_button_text_dark;
  /**
   * Resolved from app resources when the class is first loaded, so App.getApplication() must
   * already return the application before this class is touched.
   */
  public static final String KEY_UP = App.getApplication().getString(R.string.key_up);
  public static final String KEY_DOWN = App.getApplication().getString(R.string.key_down);
  public static final String KEY_DELETE_BACK = App.getApplication().getString(R.string.key_delete_back);
  /**
   * keyboradDecimal holds the same MyKey objects as this array, not copies, so a change to a key
   * made through one array shows through the other.
   */
  public MyKey[] keyborad;
  public MyKey[] keyboradDecimal;

  public MyKeyboardFull() {
    // Concatenating with "" turns the delimiter value into the String that the dot key displays.
    KEY_DOT = "" + ActivityUtils.getDecimalDelimeter();
    KEY_DONE = App.getApplication().getString(R.string.key_done);
    KEY_TARGET = C8WebService.getInstance().getLocalizedEntry("SizeChartReviewDimension", "Attr", "Target");
    // Must follow the three assignments above, because initKeys passes KEY_DONE and KEY_DOT into
    // key constructors; called earlier, it would build those keys with null labels.
    initKeys();
  }

  private void initKeys() {
    // Filled as a local array and published to the field only after all 30 slots are set.
    MyKey[] keyborad = new MyKey[30];
    // Fraction keys carry a decimal string that steps by 0.0625, from 0.0625 to 0.9375 across 15
    // keys, and pass null for style and background.
    keyborad[0] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1_16), null, "0.0625", null, null, null, true);
    keyborad[1] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1_8), null, "0.125", null, null, null, true);
    keyborad[2] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_3_16), null, "0.1875", null, null, null, true);
    // Digit keys take the dark text style and dark background and carry no decimal string.
    keyborad[3] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[4] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_2), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[5] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_3), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[6] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1_4), null, "0.25", null, null, null, true);
    keyborad[7] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_5_16), null, "0.3125", null, null, null, true);
    keyborad[8] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_3_8), null, "0.375", null, null, null, true);
    keyborad[9] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_4), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[10] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_5), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[11] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_6), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[12] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_7_16), null, "0.4375", null, null, null, true);
    keyborad[13] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_1_2), null, "0.5", null, null, null, true);
    keyborad[14] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_9_16), null, "0.5625", null, null, null, true);
    keyborad[15] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_7), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[16] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_8), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[17] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_9), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[18] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_5_8), null, "0.625", null, null, null, true);
    keyborad[19] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_11_16), null, "0.6875", null, null, null, true);
    keyborad[20] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_3_4), null, "0.75", null, null, null, true);
    // Up and down use the smaller text style. Done, dot and delete-back below pass null for all
    // styling.
    keyborad[21] = new MyKey(MyKey.TYPE.ACTION, KEY_UP, R.style.c8_button_text_small, null, null, null, null, null);
    keyborad[22] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_0), TEXT_STYLE_DARK, null, null, null, BACKGROUND_DARK, false);
    keyborad[23] = new MyKey(MyKey.TYPE.ACTION, KEY_DOWN, R.style.c8_button_text_small, null, null, null, null, null);
    keyborad[24] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_13_16), null, "0.8125", null, null, null, true);
    keyborad[25] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_7_8), null, "0.875", null, null, null, true);
    keyborad[26] = new MyKey(MyKey.TYPE.TEXT, App.getApplication().getString(R.string.key_15_16), null, "0.9375", null, null, null, true);
    keyborad[27] = new MyKey(MyKey.TYPE.ACTION, KEY_DONE, null, null, null, null, null, null);
    keyborad[28] = new MyKey(MyKey.TYPE.ACTION, KEY_DOT, null, null, null, null, null, null);
    keyborad[29] = new MyKey(MyKey.TYPE.ACTION, KEY_DELETE_BACK, null, null, null, null, null, null);
    this.keyborad = keyborad;

    // Decimal keyboard: only keys without a fraction subtitle
    List<MyKey> listDecimal = new ArrayList<MyKey>(keyborad.length);
    for (MyKey myKey : keyborad) {
      // TextUtils.isEmpty treats null and "" alike. The filter keeps the 15 digit and action keys
      // in their original order and drops the 15 fraction keys.
      if (TextUtils.isEmpty(myKey.subtitle)) {
        listDecimal.add(myKey);
      }
    }
    // Passing a zero-length array lets toArray allocate an array of the list's size, 15 here.
    MyKey[] keyboradDecimal = listDecimal.toArray(new MyKey[0]);
    this.keyboradDecimal = keyboradDecimal;
  }
}
