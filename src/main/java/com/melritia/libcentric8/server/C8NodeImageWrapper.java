/*
 * Holds one IC8NodeImage in a final field so it can be passed as IRequestInfo user data.
 */
package com.melritia.libcentric8.server;

import com.melritia.libcentric8.model.IC8NodeImage;

public class C8NodeImageWrapper implements IRequestInfo {
	public final IC8NodeImage  nodeImage;
     
     public C8NodeImageWrapper( IC8NodeImage  nodeImage ) {
          this.nodeImage  = nodeImage;       
     }
          
}
