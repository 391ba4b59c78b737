/*
 * Builds an AQL Call element: each non-null C8Parameter's XML is concatenated and filled, with the
 * operation name, into the Call template through Module.getTemplate.
 */
package com.melritia.libcentric8.operations;

import com.melritia.libcentric8.model.C8Parameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public final class ModuleAQL {
	
	public static final String AQL_PATIALLYPASSINSPECTIONBATCH = "PartiallyPassInspectionBatch";
	
	@Retention( RetentionPolicy.SOURCE )
	public @interface MODULE_AQL_METHOD {
		
	}
	
	public static final String template = "<Call Module=\"AQL\" Operation=\"____PAR1____\">____PAR2____</Call>";
	
	
	/**
	 * A null array returns null; otherwise the parameters are copied into a list and passed to the
	 * list form.
	 */
	public static final String getXml(String operation, C8Parameter ... parameters){
		if(parameters==null){
			return null;
		}
		
		List<C8Parameter> list = new ArrayList<C8Parameter>(parameters.length);
		
		for(C8Parameter parameter:parameters){
			list.add(parameter);
		}
		
		return getXml(operation, list);
	}
	
	public static final String getXml(String operation, List<C8Parameter> parameters){
		if(parameters==null){
			return null;
		}
		
		StringBuilder buff = new StringBuilder(100);
		
		for(C8Parameter param:parameters){
			// Null entries are skipped, so an all-null list gives an empty Call body.
			if(param==null){
				continue;
			}
			
			buff.append(param.toXml());
		}
		
		return Module.getTemplate(template, operation,buff.toString());
	}
}
