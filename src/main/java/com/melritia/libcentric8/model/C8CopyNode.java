/*
 * Builds a CopyNode XML element that copies a node from fromUrl to url. It can also carry
 * attribute changes to apply to the copy. Each of the three attributes is written only when it is
 * non-null, and the children are written through their own toXml in the order they were added.
 */
package com.melritia.libcentric8.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class C8CopyNode implements Serializable {
    String url;
    String fromUrl;
    Boolean noReflect;

    public C8CopyNode(String url, String fromUrl, Boolean noReflect){
       this.url = url;
       this.fromUrl = fromUrl;
       this.noReflect = noReflect;
    }


    ArrayList<C8ChangeNodeAttribute> childs = new ArrayList<>(3);

    public void addNode(C8ChangeNodeAttribute changeNode){
        // Null children are dropped, so toXml never has to skip them.
        if (changeNode != null) {
            childs.add(changeNode);
        }
    }

    public String toXml(){
        StringBuilder xml = new StringBuilder("<CopyNode ");
        if (url != null) {
            xml.append(" URL=\"").append(TextUtils.htmlEncode(url)).append('"');
        }
        if (fromUrl != null) {
            xml.append(" FromURL=\"").append(TextUtils.htmlEncode(fromUrl)).append('"');
        }
        if (noReflect != null) {
            // Written as the text true or false.
            xml.append(" NoReflect=\"").append(noReflect.booleanValue()).append('"');
        }
        if (childs.isEmpty()) {
            xml.append("/>");
        }else {
            xml.append(">");
            for (C8ChangeNodeAttribute changeAttribute : childs) {
                // Children always use toXml, not toLongXml, so a collection value stays in the
                // Value attribute here.
                xml = xml.append(changeAttribute.toXml());
            }
            xml.append(" </CopyNode>");
        }
        return xml.toString();
    }
}
