/*
 * Holds one C8Node in a final field so it can serve as IRequestInfo user data.
 */
package com.melritia.libcentric8.server;

import com.melritia.libcentric8.model.C8Node;

public class C8NodeWrapper implements IRequestInfo {
	public final C8Node  node;
     
     public C8NodeWrapper( C8Node  node ) {
          this.node  = node;       
     }
     
}
