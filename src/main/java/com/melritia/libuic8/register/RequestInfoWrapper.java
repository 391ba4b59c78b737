/*
 * Lets a single value or array of a common type travel with a request as IRequestInfo. Each
 * constructor fills exactly one field and leaves the rest null, so readers must check which field
 * is set.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.server.IRequestInfo;

import java.io.Serializable;

public class RequestInfoWrapper implements IRequestInfo {

    /**
     * Boxed types are used so that null means "not set", unlike primitive fields that would
     * default to false or 0.
     */
    public Boolean boolVal;
    public Long longVal;
    public Double doubleVal;
    public Float floatVal;
    public String stringVal;
    public Serializable serializableVal;

    /**
     * The array constructors keep the caller's array by reference, so later changes to it show
     * here.
     */
    public boolean boolValArray[];
    public long longValArray[];
    public double doubleValArray[];
    public float floatValArray[];
    public String stringValArray[];
    public Serializable serializableValArray[];

    /**
     * Leaves every field null; only code in this package can create an empty wrapper.
     */
    RequestInfoWrapper() { }                                            // package use only

    public RequestInfoWrapper(boolean boolVal) {
        this.boolVal = boolVal;
    }

    /**
     * An int argument widens to long and lands here rather than in the float or double
     * constructors.
     */
    public RequestInfoWrapper(long longVal) {
        this.longVal = longVal;
    }

    public RequestInfoWrapper(double doubleVal) {
        this.doubleVal = doubleVal;
    }

    public RequestInfoWrapper(float floatVal) {
        this.floatVal = floatVal;
    }

    public RequestInfoWrapper(String stringVal) {
        this.stringVal = stringVal;
    }

    public RequestInfoWrapper(Serializable serializableVal) {
        this.serializableVal = serializableVal;
    }

    public RequestInfoWrapper(boolean[] boolValArray) {
        this.boolValArray = boolValArray;
    }

    public RequestInfoWrapper(double[] doubleValArray) {
        this.doubleValArray = doubleValArray;
    }

    public RequestInfoWrapper(float[] floatValArray) {
        this.floatValArray = floatValArray;
    }

    public RequestInfoWrapper(long[] longValArray) {
        this.longValArray = longValArray;
    }

    public RequestInfoWrapper(Serializable[] serializableValArray) {
        this.serializableValArray = serializableValArray;
    }

    public RequestInfoWrapper(String[] stringValArray) {
        this.stringValArray = stringValArray;
    }
}
