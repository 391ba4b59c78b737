/*
 * Saves a user's language on the server. It builds one operation XML that holds a change node
 * setting the user's Locale attribute, a validation node for the same user URL, and a FlushChanges
 * element, then runs it through C8WebService with this repository as callback. The result reaches
 * the LiveData or custom listener inherited from NetworkRepository.
 */
package com.melritia.libuic8.register;

import com.melritia.libcentric8.model.C8ChangeNode;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.operations.Change;
import com.melritia.libcentric8.operations.Module;
import com.melritia.libcentric8.server.C8WebService;
import com.melritia.libcentric8.server.IRequestInfo;
import com.melritia.libuic8.App;

public class NetworkRepositoryChangeUserProfile extends NetworkRepository {
    private static final String TAG = "NRSizeChartDetails";

    public NetworkRepositoryChangeUserProfile(){
        super();
    }

    public NetworkRepositoryChangeUserProfile(IRequestInfo userData) {
        super(userData);
    }

    public void setFieldLang(String language, String userUrl, String rootPath) {
        C8ChangeNode node = makeLangChangeNode(language, userUrl);
         // Module.getTemplate gets the change node, the validation node and the flush element, in
         // that order, as the three values for the template.
         String requestXml =
                Module.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1________PAR2________PAR3____</NODES_OPERATIONS>",
                        node.toXml(),
                        Change.getXmlValidateNode(userUrl, true),
                "<FlushChanges/>" ) ;
        C8WebService.getInstance().opExecute(rootPath, App.getApplication().getC8user(), requestXml, this);
    }

    public static C8ChangeNode makeLangChangeNode(String language, String userUrl) {
        // The language goes in as a string-typed attribute named Locale, so a value such as "de"
        // is stored as given.
        C8ChangeNodeAttribute attribute =  new C8ChangeNodeAttribute("Locale", "string", language);
        C8ChangeNode node = new C8ChangeNode(userUrl);
        node.addNode(attribute);
        return node;
    }
}
