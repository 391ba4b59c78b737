package com.melritia.libcentric8.util;

import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.IC8Node;

import java.util.Comparator;

/**
 * Orders nodes by the numeric value of one attribute. A missing or unparsable value gives -1 on
 * the first node and 1 on the second, and two bad values compare as equal.
 */
public class AttrNumberComparator implements Comparator<IC8Node> {

  String attrName;

  public AttrNumberComparator(String attrName) {
    super();
    this.attrName = attrName;
  }

  @Override
  public int compare(IC8Node obj1, IC8Node obj2) {
    // A null first node sorts first, unless obj2 is also null or has no usable value.
    if (obj1 == null) {
      return isBad(obj2) ? 0 : -1;
    }

    C8ChangeNodeAttribute att1 = null;
    if (attrName != null) {
      att1 = obj1.getChangeAttributes().get(attrName);
    }
    if (att1 == null) {

      return isBad(obj2) ? 0 : -1;
    }
    double value1;
    try {
      value1 = Double.parseDouble(att1.getValue());
    } catch (Throwable e) {
      return isBad(obj2) ? 0 : -1;
    }
    if (obj2 == null) {
      return 1;
    }
    C8ChangeNodeAttribute att2 = null;
    if (attrName != null) {
      att2 = obj2.getChangeAttributes().get(attrName);
    }
    if (att2 == null) {
      return 1;
    }
    // an unparsable second value sorts the first node after it
    try {
      double value2 = Double.parseDouble(att2.getValue());

      return Double.valueOf(value1).compareTo(Double.valueOf(value2));
    } catch (Throwable e) {
      return 1;
    }
  }

  private boolean isBad(IC8Node node) {
    if (node == null) {
      return true;
    }
    C8ChangeNodeAttribute att = null;
    if (attrName != null) {
      att = node.getChangeAttributes().get(attrName);
    }
    if (att == null) {
      return true;
    }
    try {
      Double.parseDouble(att.getValue());
      return false;
    } catch (Throwable e) {
      return true;
    }
  }

}
