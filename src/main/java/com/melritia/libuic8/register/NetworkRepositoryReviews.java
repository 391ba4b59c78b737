/*
 * Creates, copies, deletes, renames and lists review data sheets under a node image. The writes
 * build XML fragments with ModuleApparel, ModuleProductSpec and Change, concatenate them, and wrap
 * them in the NODES_OPERATIONS envelope with a trailing FlushChanges element. Each is sent with
 * opExecute, handing this repository over as the callback target. Display names are XML-escaped
 * before use, and a null or blank name falls back to Style Review.
 */
package com.melritia.libuic8.register;

import android.util.Log;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8Parameter;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.operations.Change;
import com.melritia.libcentric8.operations.ModuleApparel;
import com.melritia.libcentric8.operations.ModuleProductSpec;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

public class NetworkRepositoryReviews extends NetworkRepository {

    private static final String TAG = "RepositoryReviews";

    public NetworkRepositoryReviews(IOperationResult op) {
        super(op);
    }

    public NetworkRepositoryReviews(IOperationResult op, ICustomCallbackSelectors customCallback) {
        super(op, customCallback);
    }

    public NetworkRepositoryReviews(IRequestInfo userData) {
        super(userData);
    }

    public NetworkRepositoryReviews() {
    }

    /**
     * Same ReviewStyle filter and SubType, Node Name, Iteration ordering as
     * NetworkRepositoryPages.xml.
     */
    final public static String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"+
            "<Query><Node Parameter=\"Type\" Op=\"EQ\" Value=\"ReviewStyle\"/><OrderByAttribute Id=\"SubType\"/><OrderByAttribute Id=\"Node Name\"/><OrderByAttribute Id=\"Iteration\"/></Query>";

    /**
     * Same DataSheets search as NetworkRepositoryPages.searchPages, with the last two auto-child
     * paths in swapped order.
     */
    public void searchReviews(IC8NodeImage image, String updateStamp) {
        String[] objectUrls = new String[1];
        objectUrls[0]= image.getUrl()+"?Path=Child:DataSheets";
        String[] autoChildAttributes = new String[4];
        autoChildAttributes[0] = "Child:CurrentRevision/Child:StateChangeUser";
        autoChildAttributes[1] = "Child:DataSheetSamples";
        autoChildAttributes[2] = "Child:CurrentRevision";
        autoChildAttributes[3] = "Child:CurrentRevision/Child:Pages";
        C8WebService.getInstance().searchNodeByUrl(updateStamp, App.getApplication().getC8user(), objectUrls, xml, autoChildAttributes, null, this);
    }

    /**
     * The reviewName argument becomes the new node's URL parameter, not its display name; the
     * display name comes from text. The create, rename and validate steps for that URL go out as
     * one batch, so the rename targets the node created just before it in the same operation.
     */
    public void onAdd(IC8NodeImage nodeImage, String reviewName, String text, String updateStamp) {
        Log.i(TAG, "Adding new Review");
        // The text is escaped before it becomes the Node Name value. A null, empty or
        // whitespace-only result is replaced, so text of "  " yields a review named Style Review.
        text = C8Util.escapeXMLChars(text);
        String addModule = ModuleApparel.getXml("NewDataSheet",
                new C8Parameter.C8ParameterURL(reviewName),
                new C8Parameter.C8ParameterParentUrl(nodeImage.getUrl()),
                new C8Parameter.C8ParameterType("ReviewStyle")
        );

        String changeModule = Change.getXmlChangeNode(reviewName,
                (new C8ChangeNodeAttribute("Node Name", "string", (text == null || text.trim().isEmpty()) ? "Style Review" : text))
        );

        String op = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", addModule + changeModule +
                Change.getXmlValidateNode(reviewName, true) +
                "<FlushChanges/>");
        Log.d(TAG, "Add operation:\n" + op);
        C8WebService.getInstance().opExecute(updateStamp, App.getApplication().getC8user(), op, this);
    }

    /**
     * newReviewUrl names the created node and copyUrl is the source passed to the ReviewIterate
     * module, which places the new node in the image's DataSheets attribute. The follow-up change
     * renames the new node to the escaped reviewName, or to Style Review when that is blank.
     */
    public void onCopy(IC8NodeImage nodeImage, String reviewName, String copyUrl, String newReviewUrl, String updateStamp) {
        Log.i(TAG, "Copying Review");
        reviewName = C8Util.escapeXMLChars(reviewName);
        String addModule = ModuleProductSpec.getXml("ReviewIterate",
                new C8Parameter.C8ParameterURL(newReviewUrl),
                new C8Parameter.C8ParameterParentUrl(nodeImage.getUrl()),
                new C8Parameter.C8ParameterParentAttr("DataSheets"),
                new C8Parameter.C8ParameterFromURL(copyUrl));

        String changeModule = Change.getXmlChangeNode(newReviewUrl,
                (new C8ChangeNodeAttribute("Node Name", "string", (reviewName == null || reviewName.trim().isEmpty()) ? "Style Review" : reviewName))
        );

        String op = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", addModule + changeModule +
                Change.getXmlValidateNode(newReviewUrl, true) +
                "<FlushChanges/>");
        Log.d(TAG, "Copy operation:\n" + op);
        C8WebService.getInstance().opExecute(updateStamp, App.getApplication().getC8user(), op, this);
    }

    public void onDelete(IC8NodeImage nodeImage, String reviewUrl, String updateStamp) {
        Log.i(TAG, "Deleting Review");
        // Unlike add, copy and rename, no validate element is added here: the DeleteDataSheet
        // module with the review URL, image URL and DataSheets attribute is the only element
        // before FlushChanges.
        String op = ModuleApparel.getXml("DeleteDataSheet",
                new C8Parameter.C8ParameterURL(reviewUrl),
                new C8Parameter.C8ParameterParentUrl(nodeImage.getUrl()),
                new C8Parameter.C8ParameterParentAttr("DataSheets")
        );
        op = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", op +
                "<FlushChanges/>");
        Log.d(TAG, "Delete operation:\n" + op);
        C8WebService.getInstance().opExecute(updateStamp, App.getApplication().getC8user(), op, this);
    }

    /**
     * Uses the same name rule as onAdd, so an empty reviewName sets Node Name to Style Review. A
     * validate element for reviewUrl follows the change in the same batch.
     */
    public void onRename(String reviewName, String reviewUrl, String updateStamp) {
        Log.i(TAG, "Renaming Review to the new name:" + reviewName);
        reviewName = C8Util.escapeXMLChars(reviewName);
        String op = Change.getXmlChangeNode(reviewUrl, (new C8ChangeNodeAttribute("Node Name", "string", (reviewName == null || reviewName.trim().isEmpty()) ? "Style Review" : reviewName)));
        op = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", op + Change.getXmlValidateNode(reviewUrl, true) +
                "<FlushChanges/>");
        Log.d(TAG, "Rename operation:\n" + op);
        C8WebService.getInstance().opExecute(updateStamp, App.getApplication().getC8user(), op, this);
    }

}
