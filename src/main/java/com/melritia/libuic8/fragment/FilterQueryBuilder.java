/*
 * Builds the query XML and limit paths used to fetch images, and the values used to fetch tags,
 * for one of six image sources fixed at construction. Each source has a supplier of limit paths
 * and a supplier of query XML; buildMap stores them in two maps keyed by source, and getLimitPath
 * and getQueryXML look up and run the one for type. The suppliers read the filter fields setTags,
 * isAll, isNonBlanks and isNewestFirst only when run, so updateTags and clearFilters change later
 * results without rebuilding the maps. The tag-request methods pick per-source values by switch,
 * several depending on C8Util.c864OrLater().
 */
package com.melritia.libuic8.fragment;

import com.melritia.libcentric8.model.CImageTag;
import com.melritia.libcentric8.model.IC8Node;
import com.melritia.libcentric8.model.IC8NodeImage;
import com.melritia.libcentric8.util.C8Constants;
import com.melritia.libcentric8.util.C8Util;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.util.ActivityUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.function.Supplier;

public class FilterQueryBuilder implements Serializable {

     /**
      * The six sources; each one has an entry in both maps built by buildMap, and type selects
      * which entry is used.
      */
     public enum IMAGE_SOURCE {
        IMAGE_SOURCE_ITEM,
        IMAGE_SOURCE_LIBRARY,
        IMAGE_SOURCE_SITE,
        IMAGE_SOURCE_TYPES,
        IMAGE_SOURCE_SYSTEM_FOLDERS,
        IMAGE_SOURCE_TYPE_MYUPLOADS
     };

     /**
      * Base URL for the ITEM limit paths and for getLimitPathsC864Up; it must be non-null before
      * those suppliers run.
      */
     IC8NodeImage nodeImage;
     /**
      * Base URL for the SYSTEM_FOLDER limit path and read nowhere else.
      */
     IC8Node node;
     /**
      * Final, so one builder serves one source for its whole life; it must be non-null, since a
      * null key finds no supplier in the maps and the lookup result is then dereferenced.
      */
     final IMAGE_SOURCE type;
     /**
      * Also serves as the Type value in the TYPES tag request when subTitleType is null.
      */
     String title;//key of the fragment filter data
    /**
     * The Type value placed in the TYPES image query and, when non-null, in the TYPES tag request.
     */
    String subTitleType;
    /**
     * Chooses DESC over ASC in every ModifiedAt ordering; queries built from getTagFilterClause
     * order by Name and ignore it.
     */
    boolean isNewestFirst;

    /**
     * Selected tags in insertion order, so the OR clauses and the text from getFiltersString
     * follow the order in which tags were stored.
     */
    LinkedHashSet<CImageTag> setTags;

    /**
     * Both maps are filled once by buildMap and map each source to a supplier that runs on demand.
     */
    LinkedHashMap<IMAGE_SOURCE, Supplier<String[]>> mapPathLimits;
    LinkedHashMap<IMAGE_SOURCE, Supplier<String>> mapXml;

    /**
     * Tested before isNonBlanks in ITEM_XML, LIBRARY_XML, SITE_XML and getFiltersString, so when
     * both are true the "all" form wins; TYPES_XML and MY_UPLOAD_XML never read it.
     */
    boolean isAll;
    /**
     * True selects the "tag not empty" FS attribute in place of one attribute per tag.
     */
    boolean isNonBlanks;
    /**
     * Seven child paths under nodeImage's URL, searched for the ITEM source; the URL is read on
     * each call, not captured at construction.
     */
    protected Supplier<String[]> ITEM = () -> {
        return new String[]{nodeImage.getUrl() + "?Path=Child:DataSheets",
                nodeImage.getUrl() + "?Path=Child:Images",
                nodeImage.getUrl() + "?Path=Child:DocumentsAndComments/Child:Documents/Child:Images",
                nodeImage.getUrl() + "?Path=Child:ProductColors/Child:Images",
                nodeImage.getUrl() + "?Path=Child:DataSheets/Child:Images",
                nodeImage.getUrl() + "?Path=Child:DataSheets/Child:CurrentRevision/Child:CurrentReview/Child:Images",
                nodeImage.getUrl() + "?Path=Child:Shape/Child:Images",

        };
    };

    /**
     * Shared clauses with no XML header, wrapped into full queries by SITE_XML's tag branch and by
     * the SITE case of getTagRequestXml.
     */
    public static final String SITE_QUERY_XML_PREFIX =
          "   <Attribute Id=\"__Parent__\" Op=\"EQ\" RValue=\"centric:\" />"
    + "   <Attribute Id=\"IgnoreInSearch\" Op=\"EQ\" Value=\"false\" />"
    + "   <Access Right=\"Read\" Path=\"Parent:Images\" />";

    /**
     * Three outcomes: isAll gives every image ordered by ModifiedAt, isNonBlanks gives images with
     * an FS test on Tags, otherwise the selected-tag clause is used.
     */
    protected Supplier<String> ITEM_XML = () -> {
        if (isAll) {
            if (isNewestFirst) {
                return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                        "<Query>" +
                        "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                        "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>" +
                        "</Query>\n";
            }
            return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                    "<Query>" +
                    "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                    "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>" +
                    "</Query>\n";
        } else {
        if (isNonBlanks) {
                if (isNewestFirst) {
                    return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                            "<Query>" +
                            "<Attribute Id=\"Tags\" Op=\"FS\"/>" +
                            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                            "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>" +
                            "</Query>\n";
                }
                return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                        "<Query>" +
                        "<Attribute Id=\"Tags\" Op=\"FS\"/>" +
                        "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                        "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>" +
                        "</Query>\n";
            }
        }
        // Reached only when isAll and isNonBlanks are both false; getTagFilterClause's exception
        // propagates from here, so getQueryXML throws for an empty tag set.
        return C8Constants.getTemplateAny("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY>____PAR1____</QUERY>", true,
                getTagFilterClause());
    };

    /**
     * One fixed library URL, independent of the node fields.
     */
    protected Supplier<String[]> LIBRARY = () -> new String[] {"centric://REFLECTION/INSTANCE/ImageFolder/Image Library?Path=Child:Images",};
    /**
     * Only the isAll case differs from ITEM; any other state gives exactly ITEM_XML's result.
     */
    protected Supplier<String> LIBRARY_XML = () -> {
        if (isAll) {
            if (isNewestFirst) {
                return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                        "<Query>" +
                        "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                        "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>" +
                        "</Query>";
            }
            return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                    "<Query>" +
                    "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                    "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>" +
                    "</Query>\n";
        } else {
            return ITEM_XML.get();
        }
    };

    /**
     * SITE and TYPES have no limit paths, so getLimitPath returns null for them.
     */
    protected Supplier<String[]> SITE = () -> null;
    /**
     * Like ITEM_XML, but the non-blank form depends on c864OrLater, and the tag form prefixes
     * SITE_QUERY_XML_PREFIX.
     */
    protected Supplier<String> SITE_XML = () -> {
        if (isAll) {
            if (isNewestFirst) {
                return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                        "<Query>" +
                        "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                        "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>" +
                        "</Query>";
            }
            return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                    "<Query>" +
                    "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                    "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>" +
                    "</Query>\n";
        } else {
            if (isNonBlanks) {
                // When true, the tag test uses the Node Name attribute on the Child:Tags path;
                // when false, the Tags attribute directly.
                boolean is864up = C8Util.c864OrLater();
                if (isNewestFirst) {
                    if (!is864up) {
                        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                                "<Query>" +
                                "<Attribute Id=\"Tags\" Op=\"FS\"/>" +
                                "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                                "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>" +
                                "</Query>\n";
                    } else {
                        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                                "<Query>" +
                                "<Attribute Id=\"Node Name\" Op=\"FS\" Path=\"(Image)Child:Tags(Tag)\"/>" +
                                "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                                "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>" +
                                "</Query>\n";
                    }
                } else {
                    if (!is864up) {
                        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                                "<Query>" +
                                "<Attribute Id=\"Tags\" Op=\"FS\"/>" +
                                "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                                "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>" +
                                "</Query>\n";
                    } else {
                        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                                "<Query>" +
                                "<Attribute Id=\"Node Name\" Op=\"FS\"  Path=\"(Image)Child:Tags(Tag)\"/>" +
                                "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                                "<OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>" +
                                "</Query>\n";
                    }
                }

            }
        }

        // isAll and isNonBlanks both false: the prefix clauses and then the selected-tag clause,
        // throwing as getTagFilterClause does when there are no tags.
        return  C8Constants.getTemplateAny("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY>____PAR1____</QUERY>", true,
                SITE_QUERY_XML_PREFIX + getTagFilterClause());
    };

    protected Supplier<String[]> TYPES = () -> null;
    /**
     * Builds a Type node from subTitleType, then an OR of tag attributes and the ModifiedAt order;
     * unlike getTagFilterClause it does not throw on an empty set and yields an empty OR element
     * instead.
     */
    protected Supplier<String> TYPES_XML = () -> {
        // This local shadows the title field and holds the Type node clause, not the fragment key.
        String title = C8Constants.getTemplateAny("<Node Parameter=\"Type\" Op=\"EQ\" Path=\"Parent:Images\" Value=\"____PAR1____\" />",
                true, FilterQueryBuilder.this.subTitleType);
        StringBuilder attrSet = new StringBuilder(300);
        boolean is864up = C8Util.c864OrLater();
        if (!isNonBlanks) {
            for (CImageTag tag: setTags) {
                String val = tag.getFieldVal("Value");
                // A tag with an empty or null Value becomes a US test, otherwise an EQ test on its
                // value. Example with c864OrLater false and tags "Red" then blank: an EQ attribute
                // for Red is appended, then the Tags US attribute.
                if (ActivityUtils.isEmtyOrNull(val)) {
                    if (!is864up) {
                        attrSet.append("<Attribute Id=\"Tags\" Op=\"US\" />");
                    } else {
                        attrSet.append("<Attribute Id=\"Node Name\" Op=\"US\" Path=\"(Image)Child:Tags(Tag)\"/>");
                    }
                } else {
                    if (!is864up) {
                        attrSet.append(C8Constants.getTemplateAny("<Attribute Id=\"Tags\" Op=\"EQ\" SValue=\"____PAR1____\" />",
                                true, val));
                    } else {
                        attrSet.append(C8Constants.getTemplateAny("<Attribute Id=\"Node Name\" Op=\"EQ\"  Path=\"(Image)Child:Tags(Tag)\" SValue=\"____PAR1____\"/>",
                                true, val));
                    }

                }
            }
        } else {
            // In non-blank mode the stored tag set is ignored and a single FS attribute stands in
            // for it.
            if (!is864up) {
                attrSet.append("<Attribute Id=\"Tags\" Op=\"FS\" />");
            } else {
                attrSet.append("<Attribute Id=\"Node Name\" Op=\"FS\"  Path=\"(Image)Child:Tags(Tag)\"/>");
            }
        }
        // Final layout inside QUERY: the Type node, the OR group, then the Image node and the
        // ModifiedAt order chosen by isNewestFirst.
        String attrs = C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY>____PAR1____</QUERY>", true,
                        title +
                        C8Constants.getTemplateAny("<OR>____PAR1____</OR>",
                                true, attrSet.toString())
                        + (isNewestFirst ? "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/><OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>"
                        : "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/><OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>"));

        return attrs;
    };
    /**
     * The path is built from node, so node must be non-null when this source is used.
     */
    protected Supplier<String[]> SYSTEM_FOLDER = () -> new String[] {node.getUrl() + "?Path=Child:Files",};
    /**
     * SYSTEM_FOLDER has no query, so getQueryXML returns null for it.
     */
    protected Supplier<String> SYSTEM_FOLDER_XML = () -> null;

    /**
     * Limit path under the current application user's preferences URL, read on each call.
     */
    protected Supplier<String[]> MY_UPLOAD = () -> new String[]{App.getApplication().getC8user().getUserPreferncesUrl() + "?Path=Child:UserImages",};
    /**
     * Same tag attributes as TYPES_XML but without a Type node, and it also yields an empty OR for
     * an empty tag set.
     */
    protected Supplier<String> MY_UPLOAD_XML = () -> {
        boolean is864up = C8Util.c864OrLater();
        StringBuilder attrSet = new StringBuilder(300);
        if (!isNonBlanks) {
            for (CImageTag tag: setTags) {
                String val = tag.getFieldVal("Value");
                if (ActivityUtils.isEmtyOrNull(val)) {
                    if (!is864up) {
                        attrSet.append("<Attribute Id=\"Tags\" Op=\"US\" />");
                    } else {
                        attrSet.append("<Attribute Id=\"Node Name\" Op=\"US\" Path=\"(Image)Child:Tags(Tag)\"/>");
                    }
                } else {
                    if (!is864up) {
                        attrSet.append(C8Constants.getTemplateAny("<Attribute Id=\"Tags\" Op=\"EQ\" SValue=\"____PAR1____\" />",
                                true, val));
                    } else {
                        attrSet.append(C8Constants.getTemplateAny("<Attribute Id=\"Node Name\" Op=\"EQ\"  Path=\"(Image)Child:Tags(Tag)\" SValue=\"____PAR1____\"/>",
                                true, val));
                    }

                }
            }
        } else {
            if (!is864up) {
                attrSet.append("<Attribute Id=\"Tags\" Op=\"FS\" />");
            } else {
                attrSet.append("<Attribute Id=\"Node Name\" Op=\"FS\"  Path=\"(Image)Child:Tags(Tag)\"/>");
            }
        }

        return C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY>____PAR1____</QUERY>",
                true,
                C8Constants.getTemplateAny("<OR>____PAR1____</OR>",
                        true, attrSet.toString())
                        + (isNewestFirst ? "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/><OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"DESC\"/>"
                        : "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/><OrderByAttribute Id=\"ModifiedAt\" Path=\"\" Sequence=\"ASC\"/>")
        );
    };

    /**
     * Fields are set before updateTags because the stored filter keys are built from title. The
     * supplier fields are already assigned by their initializers at this point, so buildMap stores
     * real suppliers.
     */
    public FilterQueryBuilder(IC8NodeImage nodeImage, IC8Node node, IMAGE_SOURCE type, String fragmentTitle, String subTitle_onPageText, boolean sortDsc) {
        this.nodeImage = nodeImage;
        this.node = node;
        this.type = type;
        title = fragmentTitle;
        this.subTitleType = subTitle_onPageText;
        isNewestFirst = sortDsc;

        updateTags();
        buildMap();
    }

    /**
     * Stores the supplier objects held at this moment; assigning a new lambda to one of the
     * supplier fields later changes nothing unless buildMap runs again.
     */
    void buildMap() {
        mapPathLimits = new LinkedHashMap<>(IMAGE_SOURCE.values().length);
        mapPathLimits.put(IMAGE_SOURCE.IMAGE_SOURCE_ITEM, ITEM);
        mapPathLimits.put(IMAGE_SOURCE.IMAGE_SOURCE_LIBRARY, LIBRARY);
        mapPathLimits.put(IMAGE_SOURCE.IMAGE_SOURCE_SITE, SITE);
        mapPathLimits.put(IMAGE_SOURCE.IMAGE_SOURCE_TYPES, TYPES);
        mapPathLimits.put(IMAGE_SOURCE.IMAGE_SOURCE_SYSTEM_FOLDERS, SYSTEM_FOLDER);
        mapPathLimits.put(IMAGE_SOURCE.IMAGE_SOURCE_TYPE_MYUPLOADS, MY_UPLOAD);


        mapXml = new LinkedHashMap<>(IMAGE_SOURCE.values().length);
        mapXml.put(IMAGE_SOURCE.IMAGE_SOURCE_ITEM, ITEM_XML);
        mapXml.put(IMAGE_SOURCE.IMAGE_SOURCE_LIBRARY, LIBRARY_XML);
        mapXml.put(IMAGE_SOURCE.IMAGE_SOURCE_SITE, SITE_XML);
        mapXml.put(IMAGE_SOURCE.IMAGE_SOURCE_TYPES, TYPES_XML);
        mapXml.put(IMAGE_SOURCE.IMAGE_SOURCE_SYSTEM_FOLDERS, SYSTEM_FOLDER_XML);
        mapXml.put(IMAGE_SOURCE.IMAGE_SOURCE_TYPE_MYUPLOADS, MY_UPLOAD_XML);
    }

    //builds the tag part of the query; throws when no tags are selected
    protected String getTagFilterClause() {

        // Same per-tag rule as TYPES_XML, in setTags order, but it appends Node and Name ordering
        // and sorts by name instead of ModifiedAt.
        StringBuilder attrSet = new StringBuilder(200);
        boolean is864up = C8Util.c864OrLater();
        for (CImageTag tag: setTags) {
            String val = tag.getFieldVal("Value");
            if (ActivityUtils.isEmtyOrNull(val)) {
                if (!is864up) {
                    attrSet.append("<Attribute Id=\"Tags\" Op=\"US\" />");
                } else {
                    attrSet.append("<Attribute Id=\"Node Name\" Op=\"US\" Path=\"(Image)Child:Tags(Tag)\"/>");
                }
            } else {
                if (!is864up) {
                    attrSet.append(C8Constants.getTemplateAny("<Attribute Id=\"Tags\" Op=\"EQ\" SValue=\"____PAR1____\" />",
                            true, val));
                } else {
                    attrSet.append(C8Constants.getTemplateAny("<Attribute Id=\"Node Name\" Op=\"EQ\"  Path=\"(Image)Child:Tags(Tag)\" SValue=\"____PAR1____\"/>",
                            true, val));

                }

            }
        }

        // An empty set leaves the builder empty and leads to the exception below; every tag, blank
        // or not, appends something, so any non-empty set passes.
        if (attrSet.length() >  0) {
            return C8Constants.getTemplateAny("<OR>____PAR1____</OR>", true, attrSet.toString())
                    + "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\" />"
                    + "<OrderByNode Parameter=\"Name\" />";
        }
        throw new RuntimeException("No TAGS defined");
    }

    /**
     * Runs the source's path supplier; it returns null for SITE and TYPES.
     */
    public String[] getLimitPath() {
        Supplier<String[]> r  = mapPathLimits.get(type);
        return r.get();
    }

    /**
     * Runs the source's XML supplier with the current filter fields; it returns null for
     * SYSTEM_FOLDERS and may throw for ITEM, LIBRARY or SITE when no tag is selected.
     */
    public String getQueryXML() {
        Supplier<String> r  = mapXml.get(type);
        return r.get();
    }

    /**
     * Defaults when nothing is stored under this title: an empty set, non-blank off and "all" on.
     * Values stored under these keys must be a LinkedHashSet of tags and Booleans, or the casts
     * fail.
     */
    public void updateTags() {
        setTags = (LinkedHashSet<CImageTag>) App.getApplication().getFragmentData(FragmentImageFilter.getImageDataKey(FragmentImageFilter.KEY_TAGS_SET, title),
                new LinkedHashSet<CImageTag>());
        isNonBlanks = (Boolean) App.getApplication().getFragmentData(FragmentImageFilter.getImageDataKey(FragmentImageFilter.KEY_TAGS_NOT_EMPTY, title), false);
        isAll = (Boolean) App.getApplication().getFragmentData(FragmentImageFilter.getImageDataKey(FragmentImageFilter.KEY_TAGS_All, title), true);
    }

    /**
     * Paths that bound the tag request; ITEM's depend on c864OrLater, and the remaining three
     * sources return null.
     */
    public String[] getTagRequestLimitPath() {
        switch (type) {
            case IMAGE_SOURCE_ITEM:
                // When c864OrLater is true, the eleven revision-aware paths from
                // getLimitPathsC864Up are used; otherwise one fixed document manager URL.
                return !C8Util.c864OrLater() ? new String[]{"centric://REFLECTION/INSTANCE/DocumentManager/Instance"} : getLimitPathsC864Up();
            case IMAGE_SOURCE_LIBRARY:
                return new String[] {"centric://REFLECTION/INSTANCE/ImageFolder/Image Library?Path=Child:Images",};
            case IMAGE_SOURCE_TYPE_MYUPLOADS:
                return new String[] {"centric://REFLECTION/INSTANCE/UserPreferences/null?Path=Child:UserImages"};
            case IMAGE_SOURCE_SITE://fall down
            case IMAGE_SOURCE_TYPES:
            case IMAGE_SOURCE_SYSTEM_FOLDERS:
            default:
                return null;
        }
    }
    /**
     * Returns true or null, never false, so callers must treat null as a distinct answer.
     */
    public Boolean getTagRequestExtFileInfo() {
        switch (type) {
            case IMAGE_SOURCE_ITEM:
            case IMAGE_SOURCE_LIBRARY:
            case IMAGE_SOURCE_TYPE_MYUPLOADS:
                return true;
            case IMAGE_SOURCE_SITE://fall down
            case IMAGE_SOURCE_TYPES:
            case IMAGE_SOURCE_SYSTEM_FOLDERS:
            default:
                return null;
        }
    }

    public String getTagRequestXml() {

        // For ITEM the query depends on c864OrLater; when it is false no return is reached in that
        // case and control falls through to the SYSTEM_FOLDERS case, so the result is null.
        switch (type) {
            case IMAGE_SOURCE_ITEM:
                if (C8Util.c864OrLater()) {
                    return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                            "<Query>" +

                            "<Attribute Id=\"IgnoreInSearch\" Op=\"EQ\" Value=\"false\"/>" +

                            "<Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/>" +
                            "<OrderByAttribute Id=\"ModifiedAt\" Sequence=\"DESC\"/>" +
                            "</Query>";

                }
            case IMAGE_SOURCE_SYSTEM_FOLDERS:
                return null;
            case IMAGE_SOURCE_SITE:
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Query>" + SITE_QUERY_XML_PREFIX
                        + "   <Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\" />   <OrderByNode Parameter=\"Name\" /></Query>";
            case IMAGE_SOURCE_TYPES:
                // Asks for nodes of the named type whose Images attribute is not empty;
                // subTitleType takes precedence and title is the fallback.
                return C8Constants.getTemplate("<?xml version=\"1.0\" encoding=\"utf-8\" ?><QUERY>____PAR1____</QUERY>", true,
                    C8Constants.getTemplate("<Attribute Id=\"Images\" Op=\"NE\" Dimension=\"0\"/><Node Parameter=\"Type\" Op=\"EQ\" Value=\"____PAR1____\"/>",
                            true, subTitleType == null ? title : subTitleType));

            case IMAGE_SOURCE_LIBRARY:
            case IMAGE_SOURCE_TYPE_MYUPLOADS:
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QUERY><Node Parameter=\"Type\" Op=\"EQ\" Value=\"Image\"/></QUERY>";
            default:
                return null;
        }
    }

    /**
     * Name of the tag value attribute for each source. Example: ITEM gives Node Name when
     * c864OrLater is true and ImageTags otherwise, while LIBRARY gives Node Name or Tags.
     */
    public String getTagQueryValueAttr() {
        boolean is864Up = C8Util.c864OrLater();
        String tagAttrName = is864Up ? "Node Name" : "ImageTags";
        switch (type) {
            case IMAGE_SOURCE_ITEM:
                return tagAttrName;
            case IMAGE_SOURCE_LIBRARY:
                return is864Up ? "Node Name": "Tags";
            case IMAGE_SOURCE_SITE://fall down
            case IMAGE_SOURCE_TYPES:
            case IMAGE_SOURCE_TYPE_MYUPLOADS:
                return "Tags";
            case IMAGE_SOURCE_SYSTEM_FOLDERS:
            default:
                return tagAttrName;
        }
    }

    /**
     * Every branch, default included, returns null.
     */
    public String getTagQueryValueNode() {
        switch (type) {
            case IMAGE_SOURCE_ITEM:
                return null;
            case IMAGE_SOURCE_LIBRARY:
                return null;
            case IMAGE_SOURCE_SITE:
                return null;
            case IMAGE_SOURCE_TYPES:
                return null;
            case IMAGE_SOURCE_SYSTEM_FOLDERS:
                return null;
            case IMAGE_SOURCE_TYPE_MYUPLOADS:
                return null;
            default:
                return null;
        }
    }
    /**
     * Null and the empty string are distinct results: SITE and MY_UPLOADS give an empty path,
     * SYSTEM_FOLDERS gives null, and ITEM and LIBRARY give the Tags child path only when
     * c864OrLater is true.
     */
    public String getTagQueryValuePath() {
        switch (type) {
            case IMAGE_SOURCE_ITEM:
            case IMAGE_SOURCE_LIBRARY:
                return C8Util.c864OrLater() ? "(Image)Child:Tags(Tag)" : null;
            case IMAGE_SOURCE_SITE:
                return "";
            case IMAGE_SOURCE_TYPES:
                return "Child:Images";
            case IMAGE_SOURCE_SYSTEM_FOLDERS:
                return null;
            case IMAGE_SOURCE_TYPE_MYUPLOADS:
                return "";
            default:
                return null;
        }
    }

    /**
     * Clears the stored tag set and non-blank flag, stores "all" as true, then re-reads so the
     * fields match the stored state.
     */
    public void clearFilters() {
        App.getApplication().clearFragmentDataEntry(FragmentImageFilter.getImageDataKey(FragmentImageFilter.KEY_TAGS_SET, title));
        App.getApplication().clearFragmentDataEntry(FragmentImageFilter.getImageDataKey(FragmentImageFilter.KEY_TAGS_NOT_EMPTY, title));
        App.getApplication().addFragmentData(FragmentImageFilter.getImageDataKey(FragmentImageFilter.KEY_TAGS_All, title), true);
        updateTags();
    }

    /**
     * Text describing the current filter; "all" wins over non-blank, which wins over the tag list.
     */
    public String getFiltersString() {
        if (isAll) {
            return ActivityUtils.getAllName();
        }
        if (isNonBlanks) {
            return ActivityUtils.getNotBlankName();
        }

        StringBuffer res = new StringBuffer(300);
        int size = setTags.size();
        int i =0;
        String comma = App.getApplication().getString(R.string.punctuation_comma_list_separation);
        // Blank tag values show the blank label. Example with three tags, Red, blank and Blue: i
        // runs 0, 1, 2, and the separator plus a space follows i=0 and i=1 only, giving Red, the
        // blank label, Blue with no trailing separator.
        for (CImageTag tag: setTags) {
            String val = tag.getFieldVal("Value");
            if (ActivityUtils.isEmtyOrNull(val)) {
                res.append(ActivityUtils.getBlankName());
            } else {
                res.append(val);
            }
            if (i < size -1) {
                res.append(comma).append(' ');
            }
            i++;
        }
        return res.toString();
    }

    /**
     * Eleven paths under nodeImage's URL, covering latest revisions of own and referenced
     * documents and product sourcing samples and supplier items; it is used for ITEM tag requests
     * when c864OrLater is true, and nodeImage must be non-null.
     */
    public String[] getLimitPathsC864Up() {

        String[] res = {
                nodeImage.getUrl() + "?Path=Child:Images",
                nodeImage.getUrl() + "?Path=Child:DocumentsAndComments/Child:Documents/Child:LatestRevision/Child:Images",
                nodeImage.getUrl() + "?Path=Child:DocumentsAndComments/Child:ReferencedDocuments/Child:LatestRevision/Child:Images",
                nodeImage.getUrl() + "?Path=Child:ProductColors/Child:Images",
                nodeImage.getUrl() + "?Path=Child:DataSheets/Child:Images",
                nodeImage.getUrl() + "?Path=Child:DataSheets/Child:CurrentRevision/Child:CurrentReview/Child:Images",
                nodeImage.getUrl() + "?Path=Child:Shape/Child:Images",
                nodeImage.getUrl() + "?Path=Child:ProductSourcing/Child:ProductSources/Child:Samples/Child:Images",
                nodeImage.getUrl() + "?Path=Child:ProductSourcing/Child:ProductSources/Child:SupplierItems/Child:Images",
                nodeImage.getUrl() + "?Path=Child:ProductSourcing/Child:ProductSources/Child:Samples/Child:DocumentsAndComments/Child:Documents/Child:LatestRevision/Child:Images",
                nodeImage.getUrl() + "?Path=Child:ProductSourcing/Child:ProductSources/Child:Samples/Child:DocumentsAndComments/Child:ReferencedDocuments/Child:LatestRevision/Child:Images",
        };
        return res;
    }
}
