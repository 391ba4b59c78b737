/*
 * Callbacks that report operation outcomes: parsed nodes or node images keyed by string, the info
 * of a successful request, or an error message on failure.
 */
package com.melritia.libcentric8.util;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.IRequestInfo;

import java.util.Map;

/**
 * Interface to report LibCentric8 operation results to application.
 *
 */

public interface IOperationResult {
    void onOpParsedNodesOk(final Map<String, IC8Node> nodeList);
    void onOpParsedNodeImagesOk(final Map<String, IC8NodeImage> nodeImagesList);
    void onOpOk(final IRequestInfo reqInfo);
    void onOpFailed(final String errorString);
}
