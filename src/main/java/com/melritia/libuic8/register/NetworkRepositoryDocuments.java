/*
 * Fetches the documents filed under a node image by searching its DocumentsAndComments/Documents
 * path through the web service singleton, with this repository as the callback target.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

public class NetworkRepositoryDocuments extends NetworkRepository {

    public NetworkRepositoryDocuments(IOperationResult op) {
        super(op);
    }

    public NetworkRepositoryDocuments(IOperationResult op, ICustomCallbackSelectors customCallback) {
        super(op, customCallback);
    }

    public NetworkRepositoryDocuments(IRequestInfo userData) {
        super(userData);
    }

    public NetworkRepositoryDocuments() {
    }

    /**
     * The search URL is the image URL plus ?Path=Child:DocumentsAndComments/Child:Documents, with
     * null query XML. The auto-child path follows each current revision to its images. The three
     * auto-parent entries name the attributes wanted for Image, DocumentRevision and Document
     * nodes; compared with the revision search, this adds Document:CurrentRevision.
     */
    public void searchDocuments(IC8NodeImage nodeImage, String updateStamp) {
        String[] objectUrls = new String[1];
        objectUrls[0]= nodeImage.getUrl()+"?Path=Child:DocumentsAndComments/Child:Documents";
        String[] autoChildAttributes = new String[1];
        autoChildAttributes[0] = "Child:CurrentRevision/Child:Images";
        String[] autoParentAttributes = new String[3];
        autoParentAttributes[0] = "Image:Thumbnail;SmallImage;Viewable;GeneratedFor";
        autoParentAttributes[1] = "DocumentRevision:File;File.File;Images;__Parent__";
        autoParentAttributes[2] = "Document:CurrentRevision";
        C8WebService.getInstance().searchNodeByUrl(updateStamp, App.getApplication().getC8user(), objectUrls, null,
                autoChildAttributes, autoParentAttributes, this);
    }

}
