/*
 * Opens fragments or class bundles with a code, and clears the back stack.
 */
package com.melritia.libuic8.fragment;

public interface IFragmentOp {
    void openFragment(FragmentBaseKlassBundle bundle, int messageId);
    void openKlassBundle(KlassBundle bundle, int requestCode);
    void clearBackStack();
}
