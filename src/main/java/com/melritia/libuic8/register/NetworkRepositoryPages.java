/*
 * Handles the data-sheet pages of a node image. searchPages queries its DataSheets children, onAdd
 * creates an empty SVG page through ActivityUtils, and onCopy builds one batched XML operation
 * that copies a canvas page and links it into a review's page list. The search and copy calls hand
 * this repository to the web service as the callback target. onAdd instead relays its result
 * through the inherited updateResponse and updateResponseError, with the caller's userData
 * attached.
 */
package com.melritia.libuic8.register;

import android.util.Log;

import com.melritia.libcentric8.model.C8ChangeNode;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8ChangeNodeAttributeValueOp;
import com.melritia.libcentric8.model.C8CopyNode;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.operations.Change;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.DefaultHttpResponseListener;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.ActivityUtils;

public class NetworkRepositoryPages extends NetworkRepository {

    private static final String TAG = "NetworkRepositoryPages";

    public NetworkRepositoryPages(IOperationResult op) {
        super(op);
    }

    public NetworkRepositoryPages(IOperationResult op, ICustomCallbackSelectors customCallback) {
        super(op, customCallback);
    }

    public NetworkRepositoryPages(IRequestInfo userData) {
        super(userData);
    }

    public NetworkRepositoryPages() {
    }

    /**
     * Query sent by searchPages: it keeps only nodes whose Type equals ReviewStyle and orders them
     * by SubType, then Node Name, then Iteration.
     */
    final public static String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"+
            "<Query><Node Parameter=\"Type\" Op=\"EQ\" Value=\"ReviewStyle\"/><OrderByAttribute Id=\"SubType\"/><OrderByAttribute Id=\"Node Name\"/><OrderByAttribute Id=\"Iteration\"/></Query>";

    /**
     * Searches imageUrl?Path=Child:DataSheets with the query above. The four auto-child paths name
     * the current revision, its StateChangeUser and Pages, and DataSheetSamples; no auto-parent
     * attributes are sent.
     */
    public void searchPages(IC8NodeImage nodeImage, String updateStamp) {
        String[] objectUrls = new String[1];
        objectUrls[0]= nodeImage.getUrl()+"?Path=Child:DataSheets";
        String[] autoChildAttributes = new String[4];
        autoChildAttributes[0] = "Child:CurrentRevision/Child:StateChangeUser";
        autoChildAttributes[1] = "Child:DataSheetSamples";
        autoChildAttributes[2] = "Child:CurrentRevision/Child:Pages";
        autoChildAttributes[3] = "Child:CurrentRevision";
        C8WebService.getInstance().searchNodeByUrl(updateStamp, App.getApplication().getC8user(), objectUrls, xml, autoChildAttributes, null, this);
    }

    /**
     * Creates a DataSheetPage node named nodeName under parentUrl in its Pages attribute, with the
     * given SVG data and dimensions. Both outcomes wrap the raw C8Response with a null error
     * string and the caller's userData, so a failure differs only in arriving through
     * updateResponseError.
     */
    public void onAdd(final String nodeName, final String nodeXmlData, String dimensionX, String dimensionY, final String parentUrl, final IRequestInfo userData) {
        ActivityUtils.makeEmtySvgNodePage(parentUrl, App.getApplication().getC8user(), nodeName, "DataSheetPage", nodeXmlData, "Pages", dimensionX, dimensionY, new DefaultHttpResponseListener() {
            @Override
            public void requestDidFinishWithResponse(C8Response response) {
                C8ResponseData r = new C8ResponseData(response, null, userData);
                updateResponse(r);
            }

            @Override
            public void requestDidFailWithError(C8Response response) {
                C8ResponseData r = new C8ResponseData(response, null, userData);
                updateResponseError(r);
            }
        });
    }

    public void onCopy(String reviewUrl, String newName, String parentUrl, String canvasUrl, String updateStamp) {
        Log.i(TAG, "Copying Canvas Page");
        // Starts the batch with a copy of the canvas node under parentUrl; the rename, append,
        // validate and flush elements are concatenated after it in that order.
        String copyPageNode = new C8CopyNode(canvasUrl, parentUrl, false).toXml();
        C8ChangeNode changeNJame = new C8ChangeNode(canvasUrl);
        // Sets the Node Name attribute of the node at canvasUrl to the literal -COPY.
        C8ChangeNodeAttribute attName = new C8ChangeNodeAttribute("Node Name", "string", "-COPY");
        changeNJame.addNode(attName);
        // Appends a ref to canvasUrl onto the refvector Pages attribute of the node at reviewUrl.
        C8ChangeNodeAttributeValueOp op = new C8ChangeNodeAttributeValueOp("Pages", "refvector", "Append");
        C8ChangeNodeAttributeValueOp.ValueEntry e = new C8ChangeNodeAttributeValueOp.ValueEntry("ref", canvasUrl);
        op.addValueEntry(e);
        C8ChangeNode changePageList = new C8ChangeNode(reviewUrl);
        changePageList.addNode(op);

        copyPageNode += changeNJame.toXml() + changePageList.toXml() +
                Change.getXmlValidateNode(canvasUrl, false) +
                "<FlushChanges/>";

        // Same NODES_OPERATIONS envelope as the other repositories, so the copy, rename, append,
        // validate and flush steps all go out in a single opExecute call.
        copyPageNode = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", copyPageNode);
        Log.d(TAG, "Copy Canvas operation:\n" + copyPageNode);
        C8WebService.getInstance().opExecute(updateStamp, App.getApplication().getC8user(), copyPageNode, this);
    }

}
