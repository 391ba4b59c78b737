/*
 * Forwards an SVG change to the web service singleton. changeSvg passes on the SVG URL, node URL,
 * attribute id, XML element and update stamp, together with the current application user, and
 * hands this repository over as the callback target.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

public class NetworkRepositorySVG extends NetworkRepository {

    public NetworkRepositorySVG(IOperationResult op) {
        super(op);
    }

    public NetworkRepositorySVG(IOperationResult op, ICustomCallbackSelectors customCallback) {
        super(op, customCallback);
    }

    public NetworkRepositorySVG(IRequestInfo userData) {
        super(userData);
    }

    public NetworkRepositorySVG() {
    }

    public void changeSvg(String svgUrl, String nodeUrl, String attributeId, String xmlElement, String updateStamp) {
        C8WebService.getInstance().changeSvg(svgUrl, App.getApplication().getC8user(), nodeUrl, attributeId,  xmlElement, updateStamp, this);
    }

}
