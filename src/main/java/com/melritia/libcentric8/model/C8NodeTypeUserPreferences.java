/*
 * Typed wrapper for UserPreferences nodes. The JSON constructor lets C8Node parse the object and
 * throws a RuntimeException when the type differs; it registers no attributes itself. The two
 * groups of constants are key strings that this class never reads.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeUserPreferences extends C8Node {

    /**
     * Capitalized attribute names of the preferences node.
     */
    public static final String Contacts                      = "Contacts";
    public static final String Favorites                     = "Favorites";
    public static final String IsEventCalendarEnabled        = "IsEventCalendarEnabled";
    public static final String LastVisited                   = "LastVisited";
    public static final String ContactLists                  = "ContactLists";
    public static final String PrimaryEventCalendar          = "PrimaryEventCalendar";
    public static final String UserImages                    = "UserImages";
    public static final String DefaultViews                  = "DefaultViews";
    public static final String HomePageLayout                = "HomePageLayout";

    /**
     * Lower-case key strings kept as a second group; each constant is named exactly like its
     * value, so a reference such as C8NodeTypeUserPreferences.id stands for the literal "id".
     */
    public static final String title                         = "title";
    public static final String layout                        = "layout";
    public static final String open                          = "open";
    public static final String id                            = "id";
    public static final String contextUrl                    = "contextUrl";
    public static final String view                          = "view";
    public static final String panes                         = "panes";
    public static final String column                        = "column";

    public C8NodeTypeUserPreferences() {
        super("UserPreferences");
    }

    public C8NodeTypeUserPreferences(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        if (!getType().equals("UserPreferences")) {
            throw new RuntimeException("Wrong node type " + getType() + " Should be UserPreferences JSON:" + jsonObject.toString(2));
        }
    }
}
