/*
 * Builds a popup menu that always shows item icons, using appcompat's MenuBuilder and
 * MenuPopupHelper. The constructor creates the menu and a popup anchored to the given view, and
 * registers itself as both the menu callback and the popup's presenter callback. Callers inflate
 * or fill getMenu(), then call show(). Item selections go to the click listener and closes to the
 * dismiss listener. A submenu with visible items opens in its own icon-showing popup on the same
 * anchor.
 */
package com.melritia.libuic8.util;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;

public class IconizedMenu implements MenuBuilder.Callback,
        MenuPresenter.Callback{

    private Context mContext;
    private MenuBuilder mMenu;
    private MenuPopupHelper mPopup;
    private OnDismissListener mDismissListener;
    private OnMenuItemClickListener mMenuItemClickListener;
    private View mAnchor;

    public IconizedMenu(Context context, View anchor) {
        mContext = context;

        mMenu = new MenuBuilder(mContext);
        mMenu.setCallback(this);

        mAnchor = anchor;

        mPopup = new MenuPopupHelper(mContext, mMenu, anchor);
        mPopup.setPresenterCallback(this);
        mPopup.setForceShowIcon(true);
    }

    public Menu getMenu() {
        return mMenu;
    }

    public MenuInflater getMenuInflater() {
        // Creates a new inflater on each call, bound to the menu's context.
        return new SupportMenuInflater(mContext);
    }

    public void inflate(int menuRes) {
        getMenuInflater().inflate(menuRes, mMenu);
    }

    public void show() {
        mPopup.show();
    }

    public void dismiss() {
        mPopup.dismiss();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * With no listener this returns false, telling the menu the selection was not handled.
     */
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        if (mMenuItemClickListener != null) {
            return mMenuItemClickListener.onMenuItemClick(item);
        }

        return false;
    }

    public void onMenuModeChange(MenuBuilder menu) {}

    /**
     * Forwards each close the popup presenter reports, whatever the value of allMenusAreClosing.
     */
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
        if (mDismissListener != null) {
            mDismissListener.onDismiss(this);
        }
    }

    /**
     * A null submenu is not handled; one with no visible items counts as handled without showing
     * anything.
     */
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        if (subMenu == null) {
            return false;
        } else if (!subMenu.hasVisibleItems()) {
            return true;
        }

        MenuPopupHelper subPopup = new MenuPopupHelper(mContext, subMenu, mAnchor);
        subPopup.setForceShowIcon(true);
        subPopup.show();

        return true;
    }

    public void onCloseSubMenu(SubMenuBuilder menu) {}

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    public interface OnDismissListener {
        void onDismiss(IconizedMenu menu);
    }
}
