/*
 * Looks up the revisions of one node by searching the node's URL with a Revisions path through the
 * web service singleton, with this repository as the callback target.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

public class NetworkRepositoryDocumentRevisions extends NetworkRepository {

    public NetworkRepositoryDocumentRevisions(IOperationResult op) {
        super(op);
    }

    public NetworkRepositoryDocumentRevisions(IOperationResult op, ICustomCallbackSelectors customCallback) {
        super(op, customCallback);
    }

    public NetworkRepositoryDocumentRevisions(IRequestInfo userData) {
        super(userData);
    }

    public NetworkRepositoryDocumentRevisions() {
    }

    /**
     * Builds a single-entry URL array, so a node at URL U is searched as U?Path=Child:Revisions.
     * No query XML is sent, Child:Images goes in the auto-child position, and the two
     * Type:attr;attr strings go in the auto-parent position to name the Image and DocumentRevision
     * fields.
     */
    public void searchDocumentRevisions(IC8Node node, String updateStamp) {
        String[] objectUrls = new String[1];
        objectUrls[0]= node.getUrl()+"?Path=Child:Revisions";
        C8WebService.getInstance().searchNodeByUrl(updateStamp, App.getApplication().getC8user(), objectUrls, null,
                new String[]{"Child:Images"},
                new String[]{"Image:Thumbnail;SmallImage;Viewable;GeneratedFor",
                "DocumentRevision:File;File.File;Images;__Parent__"}, this);
    }


}
