/*
 * Dialog that lets the user edit a text and pushes every edit straight to the hosting activity,
 * which must implement ITextInput. onCreate reads the initial text and title from the arguments
 * and binds the activity; onCreateDialog then builds the view, the draggable window and the
 * OK/Cancel buttons; onResume and onPause attach and detach the text watcher and tell the host
 * when input starts and finishes. Because edits reach the host live, Cancel restores the original
 * text, while OK just closes. The dialog window starts at the top-end corner, and dragging the
 * marked area moves it across the screen.
 */
package com.melritia.libuic8.androidsvg;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.activity.ITextInput;

public class SVGTextInput extends DialogFragment {
    /**
     * Bundle key for the initial text.
     */
    public static final String BUNDLE_KEY_TEXT = "com.melritia.libuic8.androidsvg.svgtextinput.text";
    private static String TAG = "SVGTextInput";
    public static final String BUNDLE_KEY_TITLE = "com.melritia.libuic8.androidsvg.svgtextinput.title";
    private String title;
    private String text;
    private ITextInput textInput;
    private TextView textView;

    AlertDialog dlg;
    boolean isOK = false;

    /**
     * Null text or title are left out of the bundle, so onCreate reads them back as null.
     */
    public static SVGTextInput newInstance(CharSequence charSequence, String title) {
        SVGTextInput instance = new SVGTextInput();
        Bundle args = new Bundle();
        if (charSequence != null)
            args.putString(BUNDLE_KEY_TEXT, charSequence.toString());
        if (title != null)
            args.putString(BUNDLE_KEY_TITLE, title);
        instance.setArguments(args);
        instance.setCancelable(true);
        return instance;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments are always set by newInstance; the initial text is kept so Cancel can restore
        // it.
        text = bundle.getString(BUNDLE_KEY_TEXT);
        title = bundle.getString(BUNDLE_KEY_TITLE);
        Activity activity = getActivity();
        // The cast throws ClassCastException if the host activity does not implement ITextInput.
        textInput = (ITextInput) activity;
        setStyle(DialogFragment.STYLE_NORMAL,  R.style.MyPreferences);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater li = getActivity().getLayoutInflater();
        View view = li.inflate(R.layout.input_text, null);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        if (title != null) {
            title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            if (this.title != null)
                title.setText(this.title);
        }
        textView = view.findViewById(R.id.input_text);
        if (text != null) {
            // The initial text is added before the watcher is attached in onResume, so it is not
            // echoed back to the host.
            textView.append(this.text);
        }

        view.findViewById(R.id.id_input_text).setOnTouchListener(svgTouchListener);

        // Allocated here, before the touch listener can fire.
        touchDown = new float[2];

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.alert_custom);
        builder.setPositiveButton(R.string.svg_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "OK close dialog");
                        // Set before dismiss so the following onPause reports
                        // onInputFinished(false).
                        isOK = true;
                        FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.svg_button_ok),
                                getResources().getResourceEntryName(R.id.id_input_text));
                        dismiss();
                    }
                });

        builder.setNegativeButton(R.string.svg_button_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Cancel");
                        // Undoes the live updates the watcher already sent.
                        textInput.setInputText(text);
                        isOK = false;
                        FirebaseAnalyticsUtils.logClick(TAG, App.getApplication().getC8user(),
                                "Dialog", getResources().getResourceEntryName(R.string.svg_button_cancel),
                                getResources().getResourceEntryName(R.id.id_input_text));
                        dismiss();
                    }
                });
        builder.setView(view);
        dlg = builder.create();
        dlg.setCancelable(false);
        // Touches outside the dialog do not close it.
        dlg.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams wmlp = dlg.getWindow().getAttributes();
        wmlp.gravity = (Gravity.TOP | Gravity.END);
        dlg.getWindow().setAttributes(wmlp);
        return dlg;
    }

    float[] touchDown;
    View.OnTouchListener svgTouchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int motionEvent = event.getAction();
            // Raw screen coordinates are used so that moving the window under the finger does not
            // skew the next delta.
            float x = event.getRawX();
            float y = event.getRawY();
            switch (motionEvent & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "Move to X:" + x + " Y:" + y);
                    WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
                    // clear gravity so that x/y move the dialog by the drag distance
                    lp.gravity = 0;
                    // Each move shifts the window by the distance since the last event; with
                    // touchDown[0] at 100, x at 130 and lp.x at 0, lp.x becomes 30.
                    lp.x = (int) (lp.x + (x - touchDown[0]));
                    lp.y = (int) (lp.y + (y - touchDown[1]));
                    dlg.getWindow().setAttributes(lp);
                    touchDown[0] = x;
                    touchDown[1] = y;
                    break;
                case MotionEvent.ACTION_DOWN:
                    touchDown[0] = x;
                    touchDown[1] = y;
                    break;
            }
            // Consuming every event keeps the following MOVE events of the gesture coming to this
            // listener.
            return true;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        textInput.onInputStarted();
        textView.addTextChangedListener(textWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The host gets true whenever OK has not been pressed, including on pauses that do not
        // close the dialog.
        textInput.onInputFinished(!isOK);
        textView.removeTextChangedListener(textWatcher);
    }

    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            Log.d(TAG, "afterTextChanged. Text:"+editable.toString());
            // Every edit forwards the whole current text, not just the changed part.
            textInput.setInputText(editable.toString());
        }
    };
}
