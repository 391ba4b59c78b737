/*
 * Wraps Activity.overridePendingTransition so callers pick a transition pair by method: the
 * zero-duration fade pair or the regular fade pair, optionally after finishing the activity.
 */
package com.melritia.libuic8.util;

import android.app.Activity;

import com.melritia.libuic8.R;

public class Animations {
  public static void createFadeZeroAnimation(Activity activity) {
    activity.overridePendingTransition(R.anim.fade_in_no_duration, R.anim.fade_out_no_duration);
  }

  /**
   * finish() runs before the override because the platform applies an override only right after
   * startActivity or finish.
   */
  public static void finishFadeZeroAnimation(Activity activity) {
    activity.finish();
    activity.overridePendingTransition(R.anim.fade_in_no_duration, R.anim.fade_out_no_duration);
  }

  public static void createFadeAnimation(Activity activity) {
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }
  public static void fadeAnimation(Activity activity) {
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }

  public static void finishFadeAnimation(Activity activity) {
    activity.finish();
    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
  }
}
