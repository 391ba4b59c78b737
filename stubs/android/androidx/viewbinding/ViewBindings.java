// Stand-in for androidx.viewbinding (the view binding runtime of the Android Gradle plugin),
// written for this project because no Maven repository here serves it. It holds only what the
// generated captureit/databinding/*Binding classes use.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/**
 * Lookup used by the generated bind(View) methods.
 */
public class ViewBindings {

    private ViewBindings() {
    }

    /**
     * Finds the view with the given id among the descendants of rootView, not rootView itself.
     * Returns null when rootView has no children or none of them holds the id.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootGroup = (ViewGroup) rootView;
        for (int i = 0; i < rootGroup.getChildCount(); i++) {
            View view = rootGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }
}
