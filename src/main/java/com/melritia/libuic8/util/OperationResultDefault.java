/*
 * Gives empty implementations of the two parsed-node callbacks of IOperationResult, so subclasses
 * override them only when they use those results.
 */
package com.melritia.libuic8.util;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.util.IOperationResult;

import java.util.Map;

public abstract class OperationResultDefault implements IOperationResult {

    @Override
    public void onOpParsedNodesOk(Map<String, IC8Node> map) {
    }

    @Override
    public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> map) {
    }

}
