/*
 * Searches the size charts of a product. searchSizeCharts starts from the product's DataSheets
 * path and the ProductSpecAdmin reflection instance, then matches review, chart and admin nodes
 * and loads a fixed set of child paths. C8WebService.searchNodeByUrl sends the request, and
 * results come back to this repository's callbacks.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

public class NetworkRepositorySizeChartReviews extends NetworkRepository {


    /**
     * Matches SizeChartReview, SizeChart or ProductSpecAdmin nodes, ordered by Node Name.
     */
    public static final String xmlSizeCharts = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
            "<Query>" +
            "<OR>" +
            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"SizeChartReview\"/>" +
            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"SizeChart\"/>" +
            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"ProductSpecAdmin\"/>" +
            "</OR>" +
            "<OrderByAttribute Id=\"Node Name\"/>" +
            "</Query>";

     public NetworkRepositorySizeChartReviews(IOperationResult operationResult) {
        super(operationResult);
    }

     public NetworkRepositorySizeChartReviews(IOperationResult operationResult, ICustomCallbackSelectors customCallbackSelectors) {
        super(operationResult, customCallbackSelectors);
    }

     public NetworkRepositorySizeChartReviews(IRequestInfo requestInfo) {
        super(requestInfo);
    }

     public NetworkRepositorySizeChartReviews() {
    }


    public void searchSizeCharts(IC8NodeImage product, String requestTag) {

        // Adding ?Path=Child:DataSheets starts the search from the product's datasheets rather
        // than the product node itself.
        String productId = product.getUrl()+"?Path=Child:DataSheets";

        String urls[] = new String[2];
        urls[0] = productId;
        urls[1] = "centric://REFLECTION/INSTANCE/ProductSpecAdmin/null";


        String xml = xmlSizeCharts;
        // Nearly every path appears twice: once from the matched node, and once behind the
        // CurrentRevision/CurrentRevision/CurrentReview chain. Both forms of result node therefore
        // load the same related data, such as items, images, sample sizes, comments, sizes,
        // supplier and review sizes.
        String pathes[] = new String[]{
                "Child:CurrentRevision/Child:Pages",
                "Child:CurrentRevision/Child:CurrentRevision/Child:CurrentReview/Child:CurrentRevision/Child:Pages",

                "Child:ReviewSizeChart/Child:Items/Child:Original",
                "Child:CurrentRevision/Child:CurrentRevision/Child:CurrentReview/Child:ReviewSizeChart/Child:Items/Child:Original",

                "Child:ReviewSizeChart/Child:Items/Child:Actual/Child:Images",
                "Child:CurrentRevision/Child:CurrentRevision/Child:CurrentReview/Child:ReviewSizeChart/Child:Items/Child:Actual/Child:Images",
                "Child:ReviewSizeChart/Child:Items/Child:ReviewData/Child:ReviewSize/Child:ReviewSizeSamples/Child:ProductSize",
                "Child:CurrentRevision/Child:CurrentRevision/Child:CurrentReview/Child:ReviewSizeChart/Child:Items/Child:ReviewData/Child:ReviewSize/Child:ReviewSizeSamples/Child:ProductSize",
                "Child:ReviewSizeChart/Child:RevisionComments",
                "Child:CurrentRevision/Child:CurrentRevision/Child:CurrentReview/Child:ReviewSizeChart/Child:RevisionComments",

                "Child:ReviewSizeChart/Child:Sizes",
                "Child:CurrentRevision/Child:CurrentRevision/Child:CurrentReview/Child:ReviewSizeChart/Child:Sizes",


                "Child:ReviewSupplier",
                "Child:CurrentRevision/Child:CurrentRevision/Child:CurrentReview/Child:ReviewSupplier",
                "Child:ReviewSizes",
                "Child:CurrentRevision/Child:CurrentRevision/Child:CurrentReview/Child:ReviewSizes"
        };
        String additionalVars[] = null;

        // Passing this sends the search results to this repository's own callbacks.
        ICustomCallbackSelectors requestInfo = this;                      // all NetworkRepositories are ICustomCallbackSelectors

        C8WebService.getInstance().searchNodeByUrl(requestTag, App.getApplication().getC8user(), urls, xml, pathes, additionalVars, requestInfo);
    }

}
