/*
 * Carries one node image as an IRequestInfo so it can travel with a request.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.IRequestInfo;

/**
 * IRequestInfo wrapper around the NodeImage
 */
public class NodeImageWrapper implements IRequestInfo {


    /**
     * Public and mutable, set by the constructor and open to any later change.
     */
    public IC8NodeImage nodeImage;

    public NodeImageWrapper(IC8NodeImage nodeImage) {
        this.nodeImage = nodeImage;
    }
}
