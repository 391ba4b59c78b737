/*
 * Lists the samples of a node image by searching the path from the image through ProductSourcing
 * and ProductSources to Samples, with this repository as the callback target. The request carries
 * a Sample-type query, twelve auto-child paths and three extra request pairs, and sends no
 * auto-parent attributes.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.ICustomCallbackSelectors;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libcentric8.server.VolleyHttpClient;
import com.melritia.libcentric8.util.IOperationResult;
import com.melritia.libuic8.App;

import java.util.ArrayList;

public class NetworkRepositorySamples extends NetworkRepository {

    public NetworkRepositorySamples(IOperationResult op) {
        super(op);
    }

    public NetworkRepositorySamples(IOperationResult op, ICustomCallbackSelectors customCallback) {
        super(op, customCallback);
    }

    public NetworkRepositorySamples(IRequestInfo userData) {
        super(userData);
    }

    public NetworkRepositorySamples() {
    }

    /**
     * Keeps only nodes whose Type is Sample, ordered by SampleReviewDate.
     */
    final public static String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<Query>\n"
            + "   <Node Parameter=\"Type\" Op=\"EQ\" Value=\"Sample\" /> "
            + "  <OrderByAttribute Id=\"SampleReviewDate\" /></Query>";

    public void searchSamples(IC8NodeImage nodeImage, String updateStamp) {
        String[] objectUrls = new String[1];
        objectUrls[0]= nodeImage.getUrl()+"?Path=Child:ProductSourcing/Child:ProductSources/Child:Samples";
        ArrayList<String> autoParents = new ArrayList<>(10);
        // Several of the twelve paths climb with __Parent__. For example, entry 3 goes up three
        // levels from the sample before following ProductType to ProductionConfig, and entry 7
        // goes up one level to reach Supplier.
        String[] autoChildAttributes = new String[12];
        autoChildAttributes[0] = "Child:SampleDataSheets";
        autoChildAttributes[1] = "Child:SampleProductAlternative";
        autoChildAttributes[2] = "Child:ProductColor/Child:Images";
        autoChildAttributes[3] = "Child:__Parent__/Child:__Parent__/Child:__Parent__/Child:ProductType/Child:ProductionConfig";
        autoChildAttributes[4] = "Child:ProductSize";
        autoChildAttributes[5] = "Child:ResponsibleUsers";
        autoChildAttributes[6] = "Child:SampleStorage";
        autoChildAttributes[7] = "Child:__Parent__/Child:Supplier";
        autoChildAttributes[8] = "Child:SampleSRLineItem/Child:__Parent__";
        autoChildAttributes[9] = "Child:SamplePOProducts";
        autoChildAttributes[10] = "Child:SamplePOColors";
        autoChildAttributes[11] = "Child:Images";
        // Extra parameters are appended to the search in this order after the callback:
        // Fmt.Complete.Max=500, Fmt.Complete=Ref and Fmt.Attr.Info=Mid.
        VolleyHttpClient.Pair pair1 = new VolleyHttpClient.Pair("Fmt.Complete.Max", "500");
        VolleyHttpClient.Pair pair2 = new VolleyHttpClient.Pair("Fmt.Complete", "Ref");
        VolleyHttpClient.Pair pair3 = new VolleyHttpClient.Pair("Fmt.Attr.Info", "Mid");
        C8WebService.getInstance().searchNodeByUrl(updateStamp, App.getApplication().getC8user(), objectUrls, xml, autoChildAttributes, null, this, pair1, pair2, pair3);
    }

}
