package com.melritia.libcentric8.operations;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds XML fragments for node change operations. The OP_ constants are the element names
 * written.
 */
public class Change {
	public static final String OP_ChangeNode="ChangeNode";
	public static final String OP_ValidateNode="ValidateNode";
	public static final String OP_TemplateNode="TemplateNode";
	public static final String OP_DefaultTemplateNode="DefaultTemplateNode";
	public static final String OP_ChangeList="ChangeList";
	public static final String OP_ValidateList="ValidateList";
	public static final String OP_ChangeQuery="ChangeQuery";
	public static final String OP_ValidateQuery="ValidateQuery";
	public static final String OP_PublishNode="PublishNode";
	
	/**
	 * Source-only marker annotation with no members. It is dropped at compile time and restricts
	 * no values.
	 */
	@Retention( RetentionPolicy.SOURCE )
	public @interface OP_CHANGE {
		
	}

	/**
	 * Same escaping as in C8NodeManager: a null becomes "null", and & < > " ' become entity
	 * references.
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Get the ChangeNode XML string.
	 * @param url node url
	 * @param C8AttributeAction List of {@link C8ChangeNodeAttribute}
	 * @return XML string
	 */
	public static final String getXmlChangeNode(String url , C8ChangeNodeAttribute ... C8AttributeAction){
		
		// A null array returns null. Otherwise the elements are copied in order into a list for
		// the overload below.
		if(C8AttributeAction==null){
			return null;
		}
		
		List<C8ChangeNodeAttribute> list = new ArrayList<C8ChangeNodeAttribute>(C8AttributeAction.length);
		
		for(C8ChangeNodeAttribute action:C8AttributeAction){
			list.add(action);
		}
		
		return getXmlChangeNode(url, list);
	}
	
	/**
	 * Get the ChangeNode XML string.
	 * @param url node url
	 * @param C8ChangeNodeAttributeAction list of attributes
	 * @return xml string
	 */
	public static final String getXmlChangeNode(String url , List<C8ChangeNodeAttribute> C8ChangeNodeAttributeAction ){
		// The list must not be null. Each attribute's toXml output is inserted as is, and only the
		// URL is escaped here. An empty list gives <ChangeNode URL="x"></ChangeNode>.
		StringBuilder sb = new StringBuilder(200);
		sb.append("<"+OP_ChangeNode+" URL=\""+escapeXml(url)+"\">");
		for(C8ChangeNodeAttribute action:C8ChangeNodeAttributeAction){
			sb.append(action.toXml());
		}
		sb.append("</"+OP_ChangeNode+">");
		return sb.toString();
	}
	
	/**
	 * Get the ValidateNode XML string.
	 * @param nodeUrl node url
	 * @param WithAttributes If true, the validation is performed on attributes also.
	 * @return xml string
	 */
	public static final String getXmlValidateNode(String nodeUrl , boolean WithAttributes){
		// For example ("C513915", true) gives <ValidateNode URL="C513915" WithAttributes="true"/>.
		return "<"+OP_ValidateNode+" URL=\""+escapeXml(nodeUrl)+"\" WithAttributes=\""+WithAttributes+"\"/>";
	}

	/**
	 * Prints the two fragments for a quick manual check.
	 */
	public static void main(String[] args) {
		C8ChangeNodeAttribute attributeAction = new C8ChangeNodeAttribute("Node Name", "string", "Style Review");

		System.out.println(getXmlChangeNode("C513915" , attributeAction ));
		System.out.println(getXmlValidateNode("C513915", true));
	}
}
