package com.melritia.libcentric8.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Collects attribute changes for one node URL and writes them as a single <ChangeNode> element.
 */
public class C8ChangeNode implements Serializable {

	ArrayList<C8ChangeNodeAttribute> childs = new ArrayList<C8ChangeNodeAttribute>(3);
	String url;
	String name;

	public C8ChangeNode(String url) {
		super();
		this.url = url;
	}

	public C8ChangeNode(String url, String name) {
		this(url);
		this.name = name;
	}

	/**
	 * Null attributes are ignored, so serialization never sees a null child.
	 */
	public void addNode(C8ChangeNodeAttribute att) {

		if(att != null){
			childs.add(att);
		}

	}

	/**
	 * The URL and Name attributes are left out when null, and their values are escaped. Child XML
	 * is appended exactly as attr.toXml() returns it. For example, url "a&b" is written as
	 * URL="a&amp;b".
	 */
	public String toXml() {

		StringBuilder buf = new StringBuilder("<ChangeNode ");

		if (url != null) {
			buf.append("URL=\"").append(escapeXmlAttr(url)).append('"');
		}
		if (name != null) {
			buf.append(" Name=\"").append(escapeXmlAttr(name)).append('"');
		}
		buf.append(">");

		for (C8ChangeNodeAttribute attr : childs) {
			buf = buf.append(attr.toXml());
		}

		return buf.append("</ChangeNode>").toString();

	}
	
	
	/**
	 * Same as toXml but uses each attribute's toLongXml form.
	 */
	public String toLongXml(){
        StringBuilder buf = new StringBuilder("<ChangeNode ");

        if (url != null) {
            buf.append("URL=\"").append(escapeXmlAttr(url)).append('"');
        }
        if (name != null) {
            buf.append(" Name=\"").append(escapeXmlAttr(name)).append('"');
        }
        buf.append(">");

        for (C8ChangeNodeAttribute attr : childs) {
            buf = buf.append(attr.toLongXml());
        }

        return buf.append("</ChangeNode>").toString();
		
	}

    public String toLongXmlWithVerify(String urlToValidate){

        StringBuilder buf = new StringBuilder("<ChangeNode ");

        if (url != null) {
            buf.append("URL=\"").append(escapeXmlAttr(url)).append('"');
        }
        if (name != null) {
            buf.append(" Name=\"").append(escapeXmlAttr(name)).append('"');
        }
        buf.append(">");

        for (C8ChangeNodeAttribute attr : childs) {
            buf = buf.append(attr.toLongXml());
        }

        // <ValidateNode> is a sibling after </ChangeNode>, so the result is two top-level
        // elements. A null urlToValidate is written as the text "null".
        buf.append("</ChangeNode>").append("<ValidateNode URL=\"" + escapeXmlAttr(urlToValidate) +"\" WithAttributes=\"true\" />");


        return buf.toString();

    }

    /**
     * Escapes all five XML special characters, so quotes or markup in a value cannot end the
     * attribute early. For example, a"b&c becomes a&quot;b&amp;c. Null is returned unchanged.
     */
    private static String escapeXmlAttr(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
