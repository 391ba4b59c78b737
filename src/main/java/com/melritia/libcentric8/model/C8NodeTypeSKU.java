/*
 * Models a SKU node. The class holds public string constants that name SKU attribute keys, but its
 * JSON constructor uses none of them. The constructor lets C8Node read the object and only checks
 * that getType() returns SKU.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSKU extends C8Node {

	
	/**
	 * Each value is the key string itself. A constant's name does not always spell its value, so
	 * go by the value when matching keys.
	 */
	public static final String ACTIVE = "Active";
    public static final String CALENDAR = "Calendar";
    public static final String CALENDAR_LEVEL = "CalendarLevel";
    public static final String CARRYOVER = "CarryOver";
    public static final String CATEGORY1 = "Category1";
    /**
     * Category2 is the one constant here named in mixed case; its value follows the same pattern
     * as CATEGORY1.
     */
    public static final String Category2 = "Category2";
    public static final String CNT_DOCUMENTS = "CntDocuments";
    public static final String COLLECTION = "Collection";
    public static final String CONTAIN_BY = "ContainedBy";
    public static final String CUSTOMER_TOTAL_ORDER_QTY = "CustomerTotalOrderQty";
    public static final String EARLIEST_TARGET_DATE = "EarliestTargetDate";
    public static final String FINAL_INSPECTION_RELEVANT = "FinalInspectionRelevant";
    public static final String DOCUMENTS_AND_COMMENTS = "DocumentsAndComments";
    /**
     * GTIN comes with three part keys, Checksum, ManufacturerCode and ProductCode; the constant
     * for the last one is named GTIN_PRODUCE_CODE.
     */
    public static final String GTIN = "GTIN";
    public static final String GTIN_CHECKSUM = "GTINChecksum";
    public static final String GTIN_MANUFACTURER_CODE = "GTINManufacturerCode";
    public static final String GTIN_PRODUCE_CODE = "GTINProductCode";
    public static final String LAST_CHILD_COMMENT_DATE = "LastChildCommentDate";
    public static final String MASTER_CONTAINER = "MasterContainer";
    /**
     * The I2of5 keys form two sets of four, MasterCarton and Pallet, each with a base key plus
     * Checksum, LeadingDigit and PackCode keys.
     */
    public static final String MASTER_CARTON_I2_OF5 = "MasterCartonI2of5";
    public static final String MASTER_CARTON_I2_OF5_CHECKSUM = "MasterCartonI2of5Checksum";
    public static final String MASTER_CARTON_I2_OF5_LEADING_DIGIT = "MasterCartonI2of5LeadingDigit";
    public static final String MASTER_CARTON_I2_OF5_PACK_CODE = "MasterCartonI2of5PackCode";
    /**
     * The name says CONTAIN and DAY, but the value is CustomerEarliestTargetDate, the same key
     * string that Style uses under CUSTOMER_EARLIEST_TARGET_DATE.
     */
    public static final String CONTAIN_EARLIEST_TARGET_DAY = "CustomerEarliestTargetDate";
    public static final String ORDERS = "Orders";
    public static final String PALLET_I2_OF5 = "PalletI2of5";
    public static final String PALLET_I2_OF5_CHECKSUM = "PalletI2of5Checksum";
    public static final String PALLET_I2_OF5_LEADING_DIGIT = "PalletI2of5LeadingDigit";
    public static final String PALLET_I2_OF5_PACK_CODE = "PalletI2of5PackCode";
    public static final String REALIZED_COLOR = "RealizedColor";
    public static final String REALIZED_SIZE = "RealizedSize";
    public static final String RECENT_CHILD_COMMENTS = "RecentChildComments";
    public static final String SKU_PRODUCT_SOURCES = "SKUProductSources";
    public static final String SKU_QUOTE = "SKUQuote";
    public static final String SKU_STATUS = "SKUStatus";
    public static final String WBS_ENABLED = "WbsEnabled";
    public static final String WBS = "WBS";
    public static final String WBS_REQUEST = "WbsRequest";
    public static final String TOTAL_ORDER_QTY = "TotalOrderQty";
    public static final String IMAGES = "Images";
    public static final String DATASHEETS = "DataSheets";
    public static final String ATTRIBUTES = "Attributes";
    public static final String STYLE = "Style";
    public static final String PARENT_SEASON = "ParentSeason";

	


    /**
     * Builds an empty SKU node by handing the fixed type string to C8Node.
     */
    public C8NodeTypeSKU() {
        super("SKU");
    }


    /**
     * Unlike Sample or Style, this constructor registers no attributes of its own; it relies on
     * whatever the base constructor reads from the JSON.
     */
    public C8NodeTypeSKU(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("SKU")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be SKU JSON:" + json.toString(2));
        }
    }


}
