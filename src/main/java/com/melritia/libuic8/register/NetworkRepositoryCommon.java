/*
 * Concrete NetworkRepository with no requests of its own: each of its four constructors passes its
 * arguments on to the matching superclass constructor.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.IOperationResult;

public class NetworkRepositoryCommon extends NetworkRepository {

    public NetworkRepositoryCommon(IOperationResult op) {
        super(op);
    }

    public NetworkRepositoryCommon(IOperationResult op, ICustomCallbackSelectors customCallback) {
        super(op, customCallback);
    }

    public NetworkRepositoryCommon(IRequestInfo userData) {
        super(userData);
    }

    public NetworkRepositoryCommon() {
    }
}
