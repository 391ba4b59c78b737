/*
 * Parses a FactoryReview node from JSON. After the type check it copies the state, owner contact,
 * fiscal year, notes, quarter, signatures, review date and reviewer. Each of the three PDF fields
 * is stored as a url attribute only when present.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFactoryReview extends C8Node {

	public C8NodeTypeFactoryReview() {
		super("FactoryReview");
	}

	public C8NodeTypeFactoryReview(JSONObject obj) throws JSONException {
		super(obj);
		if(!getType().equals("FactoryReview")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be FactoryReview JSON:"+obj.toString(2));
		}

		addLocalizedEnum(obj, "State");

		addAttrString(obj, "OwnerContact");
		addAttrString(obj, "FiscalYear");
		addAttrString(obj, "Notes");

		// Each PDF string is kept in a local variable so that the addAttrRef calls at the end run
		// only for the links that exist.
		String PDF = obj.optString("PDF", null);
		if(PDF != null) {
			putChangeAttribute(new C8ChangeNodeAttribute("PDF", "url", PDF));
		}

		String PendingPDF = obj.optString("PendingPDF", null);
		if(PendingPDF != null) {
			putChangeAttribute(new C8ChangeNodeAttribute("PendingPDF", "url", PendingPDF));
		}

		String ApprovedPDF = obj.optString("ApprovedPDF", null);
		if(ApprovedPDF != null) {
			putChangeAttribute(new C8ChangeNodeAttribute("ApprovedPDF", "url", ApprovedPDF));
		}


		addAttrInt(obj, "Quarter");

		addAttrRef(obj, "ReviewerSignature");
		addAttrRef(obj, "ContactSignature");

		addAttrTime(obj, "ReviewDate");
		addAttrRef(obj, "Reviewer");
		
		// These calls run after the url puts for the same keys, so whatever addAttrRef records for
		// them is applied last.
		if(PDF != null) addAttrRef(obj, "PDF");
		if(PendingPDF != null) addAttrRef(obj, "PendingPDF");
		if(ApprovedPDF != null) addAttrRef(obj, "ApprovedPDF");
	}
}
