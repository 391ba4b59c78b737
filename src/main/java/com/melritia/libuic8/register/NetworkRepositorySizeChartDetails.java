/*
 * Sends reads and changes for a size chart node. onAction runs a site admin operation on the first
 * SizeChartRevision child, updateSizeData loads the node and related paths, onToggleLink toggles a
 * dimension link, onChangeName renames and validates the node, and setField applies a prepared
 * change. Each change method wraps its operation XML in a NODES_OPERATIONS document through
 * Module.getTemplate and sends it with C8WebService.opExecute. All requests use this repository as
 * the callback. The methods share no state of their own and can be called in any order.
 */
package com.melritia.libuic8.register;

import android.util.Log;

import com.melritia.libcentric8.model.C8ChangeNode;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8Parameter;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.operations.Change;
import com.melritia.libcentric8.operations.ModuleProductSpec;
import com.melritia.libcentric8.operations.ModuleSiteAdmin;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;
import com.melritia.libuic8.util.ActivityUtils;

public class NetworkRepositorySizeChartDetails extends NetworkRepository {

    private static final String TAG = "NRSizeChartDetails";


    /**
     * Query for updateSizeData: matches nodes of type SizeChartReview or ProductSpecAdmin, ordered
     * by Node Name.
     */
    public static final String xmlSizeCharts = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
            "<Query>" +
            "<OR>" +
            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"SizeChartReview\"/>" +
            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"ProductSpecAdmin\"/>" +
            "</OR>" +
            "<OrderByAttribute Id=\"Node Name\"/>" +
            "</Query>";

    public NetworkRepositorySizeChartDetails(IOperationResult operationResult) {
        super(operationResult);
    }

    public NetworkRepositorySizeChartDetails(IOperationResult operationResult, ICustomCallbackSelectors customCallbackSelectors) {
        super(operationResult, customCallbackSelectors);
    }

    public NetworkRepositorySizeChartDetails(IRequestInfo requestInfo) {
        super(requestInfo);
    }
    public NetworkRepositorySizeChartDetails() {
    }

    /**
     * Runs a site admin operation on the first revision of the size chart
     */
    public void onAction(String operation, IC8Node iNode, String requestTag) {


        // Precondition: iNode must have at least one SizeChartRevision child; only the first one
        // found is acted on.
        IC8Node revision = iNode.findChildren("SizeChartRevision").get(0);

        String urlRevision = revision.getUrl();
        String parentUrl = revision.getParent();

        // The operation targets the revision URL and names its parent URL and the parent attribute
        // Revisions; the toggle is set to true.
        C8Parameter paramRevisionURL = new C8Parameter.C8ParameterURL(urlRevision);
        C8Parameter paramParentURL = new C8Parameter.C8ParameterParentUrl(parentUrl);
        C8Parameter paramParentAttribute = new C8Parameter.C8ParameterParentAttr("Revisions");
        C8Parameter paramForceAll = new C8Parameter.C8ParameterToggle(true);


        String operationXml = ModuleSiteAdmin.getXml(operation, paramRevisionURL, paramParentURL, paramParentAttribute, paramForceAll);
        // The single operation is placed inside the NODES_OPERATIONS wrapper, which is the form
        // opExecute sends.
        String requestParams = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", operationXml);


        // ReturnNodes False asks the server not to send the changed node back; Fmt.Attr.Info is
        // set to Mid.
        VolleyHttpClient.Pair pair = new VolleyHttpClient.Pair("ReturnNodes", "False");             // do not reload node
        VolleyHttpClient.Pair pair2 = new VolleyHttpClient.Pair("Fmt.Attr.Info", "Mid");


        Log.d(TAG, "Action xml:\n" + requestParams);
        C8WebService.getInstance().opExecute(requestTag, App.getApplication().getC8user(), requestParams, this, pair, pair2);
    }

    /**
     * Loads the node together with the ProductSpecAdmin reflection instance; the two URLs match
     * the two node types in xmlSizeCharts.
     */
    public void updateSizeData(IC8Node iNode, String requestTag) {                                      // read in data for this object

        String[] urls = new String[2];
        urls[0] = iNode.getUrl();
        urls[1] = "centric://REFLECTION/INSTANCE/ProductSpecAdmin/null";

        String xml = xmlSizeCharts;                                                                 // search pattern as per the above
        // Child paths loaded along with each matched node, covering review items, their images,
        // sample sizes, comments and sizes.
        String[] pathes = new String[]{
                "Child:CurrentRevision/Child:Pages",
                "Child:ReviewSizeChart/Child:Items/Child:Actual/Child:Images",
                "Child:ReviewSizeChart/Child:Items/Child:ReviewData/Child:ReviewSize/Child:ReviewSizeSamples/Child:ProductSize",
                "Child:ReviewSizeChart/Child:RevisionComments",
                "Child:ReviewSizeChart/Child:Sizes",
                "Child:ReviewSizes",


        };
        String[] additionalVars = null;

        // Passing this routes the results to this repository's own callbacks.
        ICustomCallbackSelectors requestInfo = this;                    // calls onSuccess of this object for the results

        C8WebService.getInstance().searchNodeByUrl(requestTag, App.getApplication().getC8user(), urls, xml, pathes, additionalVars, requestInfo);  // get nodes data
    }


    /**
     * Reads the node's Original value and sends SizeChartDimensionLink with it as the target URL
     * and this dimension as parent under Items. The toggle flag decides link or unlink on the
     * server; FlushChanges follows the operation in the same document.
     */
    public void onToggleLink(IC8Node iNode, String requestTag) {
        String nodeSizeChartDimension = iNode.getUrl();
        String original = ActivityUtils.getValue(iNode, "Original");            // original URL

        Log.i(TAG, "Unlink image from nodeSizeChartDimension:" + nodeSizeChartDimension + " Original:" + original);

        String requestParams = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>",
                ModuleProductSpec.getXml("SizeChartDimensionLink",
                        new C8Parameter.C8ParameterURL(original),
                        new C8Parameter.C8ParameterParentUrl(nodeSizeChartDimension),
                        new C8Parameter.C8ParameterParentAttr("Items"),
                        new C8Parameter.C8ParameterToggle(true)
                ) + "<FlushChanges/>"
        );

        Log.d(TAG, "Unlink/Link toggle operation:\n" + requestParams);
        C8WebService.getInstance().opExecute(requestTag, App.getApplication().getC8user(), requestParams, this);

    }


    /**
     * Builds three steps in order: set Node Name as a string, validate the node with the flag
     * false, then FlushChanges. Validation runs only after the change in the same request.
     */
    public void onChangeName(IC8Node iNode, String newValue, String requestTag) {

        String operationXml = Change.getXmlChangeNode(iNode.getUrl(), new C8ChangeNodeAttribute("Node Name", "string", newValue)) +
                Change.getXmlValidateNode(iNode.getUrl(), false) +
                "<FlushChanges/>";


        String requestParams = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>", operationXml);

        Log.d(TAG, "onChangeName:\n" + requestParams);
        C8WebService.getInstance().opExecute(requestTag, App.getApplication().getC8user(), requestParams, this);
    }

    /**
     * Same shape as onChangeName but uses the caller's prepared change and validates with the flag
     * true. url should be the node that c8ChangeNode changes.
     */
    public void setField(C8ChangeNode c8ChangeNode, String url, String requestTag) {
        String template = com.melritia.libcentric8.operations.Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>",
                c8ChangeNode.toXml() + Change.getXmlValidateNode(url, true) + "<FlushChanges/>");
        C8WebService.getInstance().opExecute(requestTag, App.getApplication().getC8user(), template, this);          // send it off
    }



}
