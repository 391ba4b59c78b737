/*
 * Holds a Bundle together with either a fragment class, or an activity class plus an integer code.
 * Each constructor fills only its own group, so the other class field stays null.
 */
package com.melritia.libuic8.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class KlassBundle implements IKlassBundle{

	Class<? extends Fragment> klass;
	Class<? extends FragmentActivity> klassActivity;
	Bundle bundle;
	Integer code;


	/**
	 * Fragment form: klassActivity and code remain null.
	 */
	public KlassBundle( Bundle bundle, Class<? extends Fragment> klass) {
		super();
		this.klass = klass;
		this.bundle=bundle;
	}

	/**
	 * Activity form: klass remains null.
	 */
	public KlassBundle( Bundle bundle, Class<? extends FragmentActivity> klassActivity, Integer code ) {
		super();
		this.klassActivity = klassActivity;
		this.bundle=bundle;
		this.code=code;
	}

	@Override
	public Bundle getBundle() {
		return bundle;
	}

	@Override
	public Class<? extends Fragment> getKlass() {
		return klass;
	}

	/**
	 * @return the klassActivity
	 */
	@Override
	public Class<? extends FragmentActivity> getKlassActivity() {
		return klassActivity;
	}

	/**
	 * @return the code
	 */
	@Override
	public Integer getCode() {
		return code;
	}

}
