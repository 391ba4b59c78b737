/*
 * Models a FinalInspectionBatch node. The constants are the attribute keys and fixed text values
 * that code reading or building such a node uses. The no-argument constructor creates an empty
 * node by type name. The JSON constructor lets C8Node take the object first and then checks that
 * getType() returns exactly FinalInspectionBatch, failing if it does not. The nested annotations
 * have no members and carry no data.
 */
package com.melritia.libcentric8.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeFinalInspectionBatch extends C8Node {

    static public final String ACTUAL_CARTON_QTY = "ActualCartonQty";
    static public final String ACTUAL_INSPECTION_LOT = "ActualInspectionLot";
    static public final String ACTUAL_SAMPLES_CNT = "ActualSamplesCnt";
    static public final String ATTR_FAILED_ORDERS = "FailedOrders";
    static public final String ATTR_FAILED_SHIPMENTS = "FailedShipments";
    static public final String DEFECTS = "Defects";
    static public final String DEFECTS_ITEMS_CNT = "DefectedItemsCnt";
    static public final String DOCUMENTS_AND_COMMECTS = "DocumentsAndComments";
    static public final String ENUM_FAILED_NONE = "";
    static public final String ENUM_FAILED_ORDERS = "Order";
    static public final String ENUM_FAILED_SHIPMENTS = "Shipment";
    static public final String ERROR_TYPES = "ErrorTypes";
    static public final String GPS_ACCURACY = "GPSaccuracy";
    static public final String GPS_COORDINATES = "GPScoordinates";
    static public final String GPS_LAT = "GPSlatitude";
    static public final String GPS_LON = "GPSlongitude";
    static public final String GPS_TIME = "GPStime";
    /**
     * The recommended result values share their text with INSPECTION_BATCH_STATE_PASSED and
     * INSPECTION_BATCH_STATE_FAILED, so a string such as "Failed" matches both a result constant
     * and a state constant when compared.
     */
    static public final String INSPECTION_BATCH_RECOMMENDED_RESULT_FAILED = "Failed";
    static public final String INSPECTION_BATCH_RECOMMENDED_RESULT_PASSED = "Passed";
    static public final String INSPECTION_BATCH_STATE = "InspectionBatchState";
    static public final String INSPECTION_BATCH_STATE_ABANDONED = "Abandoned";
    static public final String INSPECTION_BATCH_STATE_DRAFT = "Draft";
    static public final String INSPECTION_BATCH_STATE_FAILED = "Failed";
    static public final String INSPECTION_BATCH_STATE_INPROGRESS = "InProgress";
    static public final String INSPECTION_BATCH_STATE_PARTIALLY_PASSED = "PartiallyPassed";
    static public final String INSPECTION_BATCH_STATE_PASSED = "Passed";
    static public final String INSPECTION_BATCH_STATE_WAITINGFORAPPROVAL = "WaitingForApproval";
    static public final String INSPECTION_BATCH_TYPE = "InspectionBatchType";
    static public final String INSPECTION_ERROR_TYPES = "AvailableDefectErrorTypes";
    static public final String PARTIAL_PASS_COMMENT = "PartialPassComment";
    static public final String PASSED_ORDERS = "PassedOrders";
    static public final String PASSED_SHIPMENTS = "PassedShipments";
    static public final String PICK_PLANS = "PickPlans";
    /**
     * Holds the same text as INSPECTION_BATCH_STATE, and PREFIX_BATCH_TYPE holds the same text as
     * INSPECTION_BATCH_TYPE. They are separate constants, so editing one of a pair leaves the
     * other unchanged.
     */
    static public final String PREFIX_BATCH_STATE = "InspectionBatchState";
    static public final String PREFIX_BATCH_TYPE = "InspectionBatchType";
    static public final String QUALITY_A_ITEMS = "QualityAItems";
    static public final String QUALITY_B_ITEMS = "QualityBItems";
    static public final String RECOMMENDED_RESULT = "RecommendedResult";
    static public final String SAMPLING_PLAN_ITEM = "SamplingPlanItem";
    static public final String SECTIONS = "Sections";
    static public final String STATE_CHANGE_TIME = "StateChangeTime";
    static public final String STATE_CHANGE_USER = "StateChangeUser";
    static public final String TARGET_CARTON_QTY = "TargetCartonQty";
    static public final String TARGET_SAMPLE_CNT = "TargetSamplesCnt";

    /**
     * Marker annotations with SOURCE retention cannot be read by reflection at run time, and with
     * no members they cannot list allowed values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RECOMMENDED_RESULTS {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface INSPECTION_BATCH_STATES {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface INSPECTION_BATCH_FAILED_NODES_TYPE {
    }

    /**
     * Builds a node of this type without JSON by handing the fixed type name to C8Node.
     */
    public C8NodeTypeFinalInspectionBatch() {
        super("FinalInspectionBatch");
    }

    public C8NodeTypeFinalInspectionBatch(JSONObject node) throws JSONException {
        super(node);
        // The comparison is exact and case-sensitive, so a type such as finalInspectionBatch is
        // rejected. The RuntimeException is unchecked, so code that catches only JSONException
        // will not stop it. Its message embeds the whole input, indented by two spaces.
        if (!getType().equals("FinalInspectionBatch")) {
            throw new RuntimeException(
                    "Wrong node type " + getType() + " Should be FinalInspectionBatch JSON:"
                            + node.toString(2));
        }

    }
}
