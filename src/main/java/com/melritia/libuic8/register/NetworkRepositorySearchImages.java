/*
 * Image-search repository that adds nothing to NetworkRepository: each of its four constructors
 * passes its arguments straight to the matching base constructor, so all request and result
 * handling comes from the base class.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.IOperationResult;

public class NetworkRepositorySearchImages extends NetworkRepository {
    public NetworkRepositorySearchImages(IOperationResult result) {
        super(result);
    }

    public NetworkRepositorySearchImages(IOperationResult result, ICustomCallbackSelectors selectors) {
        super(result,selectors);
    }

    public NetworkRepositorySearchImages(IRequestInfo context) {
        super(context);
    }

    public NetworkRepositorySearchImages() {
        super();
    }
}
