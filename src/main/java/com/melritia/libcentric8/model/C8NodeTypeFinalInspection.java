/*
 * Defines the FinalInspection node type and the string constants used with it: attribute keys,
 * inspection state values, inspection type prefixes and two XML query templates. The no-arg
 * constructor creates an empty node of this type, while the JSON constructor parses through the
 * base class and rejects any other type. The templates contain the tokens ____PAR1____ to
 * ____PAR3____, which must be replaced before the XML forms a concrete query.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspection extends C8Node {
	public static final String BATCHES 								= "Batches";
	public static final String FIORDERS 							= "FIOrders";
	public static final String FIIMAGE_DATASHEETS 					= "FIImageDataSheets";
	public static final String ASSORTMENT_STYLES 					= "AssortmentStyles";
	public static final String SAMPLING_PLAN 						= "SamplingPlan";
	public static final String ACTUAL_INSPECTION_QTY 				= "ActualInspectionQty";
	public static final String INSPECTOR 							= "Inspector";
	public static final String INSPECTION_STATE 					= "InspectionState";
	public static final String INSPECTION_STATE_PLANNED 			= "Planned";
	/**
	 * Holds the spaced form "In Progress", while INSPECTION_STATE_INPROGRESS holds "InProgress",
	 * so the two strings never compare equal.
	 */
	public static final String INSPECTION_STATE_INPROGRESS_DISPLAY_NAME 	= "In Progress";
	public static final String INSPECTION_STATE_INPROGRESS 			= "InProgress";
	public static final String INSPECTION_STATE_PASSED 				= "Passed";
	public static final String INSPECTION_STATE_FAILED 				= "Failed";
	public static final String INSPECTION_STATE_DRAFT 				= "Draft";

	public static final String STYLE_THUMBNAIL 						= "StyleThumbnail";
	public static final String INSPECTION_STATUS_COMMENT 			= "InspectionStatusComment";
	public static final String REJECTION_REASON						= "RejectionReason";
	public static final String INSPECTION_SIZES 					= "InspectionSizes";
	public static final String INSPECTION_COLORWAYS 				= "InspectionColorways";
	public static final String INSPECTION_SKUS 						= "InspectionSKUs";
	public static final String TEMPLATE 							= "Template";
	public static final String WORKFLOWS 							= "Workflows";

	public static final String SECTIONS 							= "Sections";
	public static final String STYLE 								= "Style";
	public static final String STYLE_NAME 							= "StyleName";
	public static final String ERROR_TYPES 							= "ErrorTypes";
	public static final String FISPEC_DATASHEETS 					= "FISpecDataSheets";
	public static final String FIREVIEW_STYLES 						= "FIReviewStyles";
	public static final String FISHIPMENTS 							= "FIShipments";
	public static final String FIBOMS 								= "FIBOMs";
	public static final String FIDATA_PACKAGES 						= "FIDataPackages";
	public static final String FISIZECHARTS 						= "FISizeCharts";
	/**
	 * PREFIX_FI_MONTH and INSPECTION_MONTH hold the same string, as do PREFIX_FI_YEAR and
	 * INSPECTION_YEAR, so either name of a pair refers to the same key.
	 */
	public static final String PREFIX_FI_MONTH 						= "InspectionMonth";
	public static final String INSPECTION_MONTH 					= "InspectionMonth";
	public static final String PREFIX_FI_YEAR 						= "InspectionYear";
	public static final String INSPECTION_YEAR 						= "InspectionYear";
	public static final String STATE_CHANGE_USER 					= "StateChangeUser";
	public static final String STATE_CHANGE_TIME 					= "StateChangeTime";
	public static final String STYLE_TYPE_NAME 						= "StyleTypeName";
	public static final String SUPPLIER 							= "Supplier";
	public static final String SUPPLIER_NAME 						= "SupplierName";
	public static final String NUMBER_OF_BATCHES 					= "NumberOfBatches";
	public static final String SPIPMENT_TERMS 						= "ShipmentTerms";

	/**
	 * The query templates spell out InspectionYear, InspectionMonth and InspectionDate as literal
	 * text instead of using these constants, so changing a constant's value leaves the queries
	 * unchanged.
	 */
	public static final String INSPECTION_DATE 						= "InspectionDate";
	public static final String INSPECTION_TYPE 						= "InspectionType";
	
	public static final String PREFIX_FI_INSPECTION_TYPE_PREFIX 	= "FinalInspectionType"; // base prefix

	/**
	 * Built from the base prefix, giving "FinalInspectionType:Shipment"; the order variant gives
	 * "FinalInspectionType:Order".
	 */
	public static final String PREFIX_FI_INSPECTION_TYPE_SHIPMENT 	= PREFIX_FI_INSPECTION_TYPE_PREFIX + ":Shipment";
	public static final String PREFIX_FI_INSPECTION_TYPE_ORDER 		= PREFIX_FI_INSPECTION_TYPE_PREFIX + ":Order";
	/**
	 * Ends with the bare colon, giving "FinalInspectionType:", so it is also a prefix of the
	 * shipment and order values and a startsWith check on it matches all three.
	 */
	public static final String PREFIX_FI_INSPECTION_TYPE_STYLE 		= PREFIX_FI_INSPECTION_TYPE_PREFIX + ":";
	
	/**
	 * Query for Final Inspections by year (____PAR1____) and month (____PAR2____),
	 * ordered by name ascending.
	 */
	public static final String XML_FI_BY_YEAR_MONTH = 
		"<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
		"<QUERY><AND>" +
		"<Node Parameter=\"Type\" Op=\"EQ\" Value=\"FinalInspection\" />" +
		"<Attribute Id=\"InspectionYear\" Op=\"EQ\" SValue=\"____PAR1____\" />" +
		"<Attribute Id=\"InspectionMonth\" Op=\"EQ\" SValue=\"____PAR2____\" />" +
		"</AND>" +
		"<OrderByNode Parameter=\"Name\" Sequence=\"ASC\" />" +
		"</QUERY>";
	/**
	 * Query for Final Inspections by year (____PAR1____) and month (____PAR2____),
	 * ordered by inspection date in the sequence given by ____PAR3____.
	 */
	public static final String XML_FI_BY_YEAR_MONTH_ORDER_DAY = 
		"<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
		"<QUERY><AND>" +
		"<Node Parameter=\"Type\" Op=\"EQ\" Value=\"FinalInspection\" />" +
		"<Attribute Id=\"InspectionYear\" Op=\"EQ\" SValue=\"____PAR1____\" />" +
		"<Attribute Id=\"InspectionMonth\" Op=\"EQ\" SValue=\"____PAR2____\" />" +
		"</AND>" +
		"<OrderByAttribute Id=\"InspectionDate\" Sequence=\"____PAR3____\" />" +
		"</QUERY>";	
	
	/**
	 * Creates an empty node whose type is FinalInspection, the same type string the JSON
	 * constructor requires.
	 */
	public C8NodeTypeFinalInspection() {
		super("FinalInspection");
	}

	public C8NodeTypeFinalInspection(JSONObject obj) throws JSONException {
		super(obj);
		// The message includes the whole object printed with two-space indentation, so the
		// exception text grows with the size of the node.
		if(!getType().equals("FinalInspection")){
			throw new RuntimeException("Wrong node type "+getType()+" Should be FinalInspection JSON:"+obj.toString(2));
		}
	}
}
