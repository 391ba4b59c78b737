/*
 * Result holder for a request that yields one Boolean.
 */
package com.melritia.libcentric8.util;

import com.melritia.libcentric8.server.IRequestInfo;

public class RequestInfoBoolean implements IRequestInfo {
    public Boolean bResult;

}
