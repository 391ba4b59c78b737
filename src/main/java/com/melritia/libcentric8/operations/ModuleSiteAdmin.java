/*
 * Builds Call XML for the SiteAdmin module, here limited to three review operations. Parameters
 * are rendered with toXml, joined in order and passed with the operation name to
 * Module.getTemplate. The array overload forwards to the list overload, and a null argument gives
 * null.
 */
package com.melritia.libcentric8.operations;

import com.melritia.libcentric8.model.C8Parameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public final class ModuleSiteAdmin {
	
	public static final String SITEADMIN_REVIEWAPPROVE = "ReviewApprove"; 
	public static final String SITEADMIN_REVIEWCANCEL = "ReviewCancel"; 
	public static final String SITEADMIN_REVIEWFAIL = "ReviewFail"; 
	public static final String template = 
		"<Call Module=\"SiteAdmin\" Operation=\"____PAR1____\">____PAR2____</Call>";
	
	@Retention(RetentionPolicy.SOURCE)
	public @interface MODULE_SITE_ADMIN {}	
	
	/**
	 * An empty parameter list still yields output, with empty parameter text.
	 */
	public static final String getXml(final String operation, final C8Parameter... parameters) {
		if(parameters == null) return null;
		
		final List<C8Parameter> list = new ArrayList<C8Parameter>(parameters.length);
		for(final C8Parameter p: parameters) {
			list.add(p);
		}
		
		return getXml(operation, list);
	}
	
	public static final String getXml(final String operation, final List<C8Parameter> parameters) {
		if(parameters == null) return null;
		
		final StringBuilder pars = new StringBuilder(100);
		for(final C8Parameter p : parameters) {
			pars.append(p.toXml());
		}
		
		return Module.getTemplate(template, operation, pars.toString());
	}
}
