/*
 * Asks the web service to create node URLs for an application. It reports the outcome through the
 * inherited updateResponse and updateResponseError methods rather than by passing this repository
 * as the callback. The caller's userData is captured by the anonymous listener and placed into
 * each C8ResponseData it builds, so the receiver gets back the same object it supplied.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

import java.util.Map;

public class NetworkRepositoryGetUrls extends NetworkRepository {

    public NetworkRepositoryGetUrls(IOperationResult op) {
        super(op);
    }

    public NetworkRepositoryGetUrls(IOperationResult op, ICustomCallbackSelectors customCallback) {
        super(op, customCallback);
    }

    public NetworkRepositoryGetUrls(IRequestInfo userData) {
        super(userData);
    }

    public NetworkRepositoryGetUrls() {
    }

    /**
     * On success a C8ResponseData is built with no response and no error, while failure puts the
     * error message in its second slot. The parsed-node callbacks are empty, so any node maps
     * delivered there go nowhere.
     */
    public void getUrls(String applicationId, final IRequestInfo userData) {
        IOperationResult cb = new IOperationResult() {
            @Override
            public void onOpOk(IRequestInfo requestInfo) {
                // The requestInfo passed in by the service is not forwarded; only the captured
                // userData reaches the response.
                C8ResponseData r = new C8ResponseData(null, null, userData);
                updateResponse(r);
            }

            @Override
            public void onOpFailed(String errMsg) {
                C8ResponseData r = new C8ResponseData(null, errMsg, userData);
                updateResponseError(r);
            }

            @Override
            public void onOpParsedNodesOk(Map<String, IC8Node> id2nodes) {

            }

            @Override
            public void onOpParsedNodeImagesOk(Map<String, IC8NodeImage> id2nodes) {
            }
        };
        C8WebService.getInstance().createNodeURL(applicationId, App.getApplication().getC8user(), 10, cb);
    }

}
