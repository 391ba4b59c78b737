/*
 * Typed wrapper for nodes whose type is StyleSourcing. The no-argument constructor creates an
 * empty node of that type. The JSON constructor lets C8Node read the object, then throws a
 * RuntimeException if the type it reports differs. The public constants hold attribute names that
 * this class itself never reads.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeStyleSourcing extends C8Node {
    public static final String DefaultColorSizeAvailability = "DefaultColorSizeAvailability";
    public static final String SampleCost                   = "SampleCost";
    public static final String FOBCalc                      = "FOBCalc";
    public static final String FOBAct                       = "FOBAct";
    public static final String FOBNegotiated                = "FOBNegotiated";
    public static final String InsurancePremium             = "InsurancePremium";
    public static final String InsuranceMarkup              = "InsuranceMarkup";
    public static final String DistributorPriceAct          = "DistributorPriceAct";

    public C8NodeTypeStyleSourcing() {
        super("StyleSourcing");
    }

    public C8NodeTypeStyleSourcing(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("StyleSourcing")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be StyleSourcing JSON:" + jsonObject.toString(2));
        }
    }
}
