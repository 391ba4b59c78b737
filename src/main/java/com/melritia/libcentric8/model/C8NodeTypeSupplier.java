/*
 * Typed wrapper for Supplier nodes. The JSON constructor lets C8Node parse the object, throws a
 * RuntimeException when the reported type is not Supplier, and then registers three attributes.
 * The public constants are attribute and key names; only COMPLIANT and STATE are read here.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeSupplier extends C8Node {

    public final static String SUPPLIERS = "Suppliers";
    /**
     * The Suppliers key wrapped in double underscores.
     */
    public final static String SUPPLIERS_UNDESCORE = "__Suppliers__";
    public final static String CLASSIFICATION           = "Classification";
    public final static String PREFIX_CLASSIFICATION    = "SupplierType";


    public final static String COMPANY                  = "Company";
    public final static String AGENT                    = "Agent";
    public final static String ADDRESS                  = "Address";
    public final static String ADDRESS1                 = "Address1";
    public final static String ADDRESS2                 = "Address2";
    public final static String CITY                     = "City";
    public final static String STATE                    = "State";
    public final static String PREFIX_STATE             = "SourceState";
    public final static String COUNTRY                  = "Country";
    public final static String CURRENCY                 = "Currency";
    public final static String COMMISION_PCT            = "CommissionPct";
    public final static String COMPLIANT                = "Compliant";
    public final static String CONTACTS                 = "Contacts";

    public final static String CAPABILITIES             = "Capabilities";
    public final static String AUDITS                   = "Audits";

    public C8NodeTypeSupplier() {
        super("Supplier");
    }

    public C8NodeTypeSupplier(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("Supplier")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be Supplier JSON:" + jsonObject.toString(2));
        }
        // Compliant is registered as a boolean, SupplierNumber as a plain string with no constant,
        // and State as a localized enum; the other named attributes, such as City or Currency, are
        // not registered by this constructor.
        addAttrBoolean(jsonObject, COMPLIANT);
        addAttrString(jsonObject, "SupplierNumber");
        addLocalizedEnum(jsonObject, STATE);

    }
}
