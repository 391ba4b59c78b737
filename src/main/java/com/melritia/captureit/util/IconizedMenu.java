/*
 * Shows a pop-up menu anchored to a view, with item icons forced on, by wrapping an appcompat
 * MenuBuilder and MenuPopupHelper. Items are added through inflate or getMenu before show.
 * Selections come back through the builder callback and go to the optional click listener. Closing
 * is reported through the presenter callback to the optional dismiss listener.
 */
package com.melritia.captureit.util;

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

/**
 * A pop-up menu that shows icons, which the default pop-up menu doesn't do.
 */
public class IconizedMenu implements MenuBuilder.Callback, MenuPresenter.Callback {
	private Context mContext;
	private MenuBuilder mMenu;
	private MenuPopupHelper mPopup;
	private OnMenuItemClickListener mMenuItemClickListener;
	private OnDismissListener mDismissListener;
	private View mAnchor;
	public IconizedMenu(Context context, View anchor) {
		mContext = context;
		mMenu = new MenuBuilder(context);
		// Registering this object as the builder's callback routes item selections into
		// onMenuItemSelected.
		mMenu.setCallback(this);
		mAnchor = anchor;
		mPopup = new MenuPopupHelper(context, mMenu, anchor);
		// The presenter callback drives onCloseMenu and onOpenSubMenu.
		mPopup.setPresenterCallback(this);
		mPopup.setForceShowIcon(true);
	}
	public Menu getMenu() {
		return mMenu;
	}
	public MenuInflater getMenuInflater() {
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
	public void setOnDismissListener(OnDismissListener dismissListener) {
		mDismissListener = dismissListener;
	}
	public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
		// With no listener set, a selection reports false, meaning unhandled.
		return mMenuItemClickListener != null
				&& mMenuItemClickListener.onMenuItemClick(item);
	}
	public void onMenuModeChange(MenuBuilder menu) { }
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
		if (mDismissListener != null) {
			mDismissListener.onDismiss(this);
		}
	}
	public boolean onOpenSubMenu(MenuBuilder menu) {
		if (menu == null)
			return false;

		// A sub-menu with no visible items is reported as handled, but no popup is shown.
		if (!menu.hasVisibleItems())
			return true;

		// The sub-menu gets its own helper on the same anchor. It is not given this presenter
		// callback, so its closing does not reach onCloseMenu.
		MenuPopupHelper subPopup = new MenuPopupHelper(mContext, menu, mAnchor);
		subPopup.setForceShowIcon(true);
		subPopup.show();

		return true;
	}

	public void onCloseSubMenu(SubMenuBuilder menu) {}
	public interface OnMenuItemClickListener {
		public boolean onMenuItemClick(MenuItem item);
	}
	public interface OnDismissListener {
		public void onDismiss(IconizedMenu menu);
	}
}
