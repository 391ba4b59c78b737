// Stand-in for androidx.viewbinding (the view binding runtime of the Android Gradle plugin),
// written for this project because no Maven repository here serves it. It holds only what the
// generated captureit/databinding/*Binding classes use.
package androidx.viewbinding;

import android.view.View;

/**
 * A binding of a layout's views, giving access to the layout's root view.
 */
public interface ViewBinding {
    View getRoot();
}
