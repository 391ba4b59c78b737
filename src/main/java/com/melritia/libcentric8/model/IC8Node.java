/*
 * Describes a node in a tree of typed items, identified by a type string usually drawn from the
 * TYPE_* constants and carrying a name, parent, position, URLs, timestamps and rights flags. Child
 * nodes are held by String key; they can be added from org.json data or as nodes, looked up or
 * removed by key, or found and removed by type. Change attributes sit in two maps, plain and
 * translated, next to one node image, a map of C8Images, a Hierarchy and hierarchy objects found
 * by key. Nodes are Serializable and Comparable, so they can be stored and sorted.
 */
package com.melritia.libcentric8.model;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extending Serializable makes every implementation serializable, so its non-transient fields must
 * be serializable too or writing a node fails at run time; Comparable obliges each implementation
 * to define compareTo against any IC8Node, including nodes of other implementing classes.
 */
public interface IC8Node extends Serializable, Comparable<IC8Node> {
    /**
     * Code testing a node's type sees these string values, which need not match the constant
     * names: TYPE_BUILT_IN_ATTRIBUTE holds "BuildInAttribute" and TYPE_LIB_SOURCES holds
     * "LibSourcing".
     */
    String TYPE_ACCEPTANCE_LIMIT = "AcceptanceLimit";
    String TYPE_APPAREL_DIMENSION = "ApparelDimension";
    String TYPE_BUILT_IN_ATTRIBUTE = "BuildInAttribute";
    String TYPE_BUSINESS_OBJECTS = "BusinessObject";
    String TYPE_CATEGORY1 = "Category1";
    String TYPE_CATEGORY2 = "Category2";
    String TYPE_COLLECTION = "Collection";
    String TYPE_COLORWAY = "Colorway";
    String TYPE_COLORWAY_SETTINGS = "ColorwaySettings";
    String TYPE_COMMENT = "Comment";
    String TYPE_CONTACT = "Contact";
    String TYPE_COUNTRY = "Country";
    String TYPE_CREATE_FORM_DEFINITION = "CreateFormDefinition";
    String TYPE_CUSTOM_ATTRIBUTE = "CustomAttribute";
    String TYPE_DATA_SHEET_PAGE = "DataSheetPage";
    String TYPE_DEFECT = "Defect";
    String TYPE_DOCUMENT = "Document";
    String TYPE_DOCUMENT_CONTAINER = "DocumentContainer";
    String TYPE_DOCUMENT_REVISION = "DocumentRevision";
    String TYPE_DSLINE_DIVIDER = "DSLineDivider";
    String TYPE_FACTORY = "Factory";
    String TYPE_FACTORY_CONFIG = "FactoryConfig";
    /**
     * Not every FACTORY_ constant has a value beginning with "Factory": this one is
     * "OperationsReview" and TYPE_FACTORY_QUESTION is "Question", so matching on a name prefix
     * would miss them.
     */
    String TYPE_FACTORY_OPERATIONS_REVIEW = "OperationsReview";
    String TYPE_FACTORY_OPERATIONS_REVIEW_TEMPLATE_REVISION = "OperationsReviewTemplateRevision";
    String TYPE_FACTORY_ORQUESTION = "ORQuestion";
    String TYPE_FACTORY_ORQUESTIONSECTION = "ORQuestionSection";
    String TYPE_FACTORY_ORQUESTIONSUBSECTION = "ORQuestionSubsection";
    String TYPE_FACTORY_ORSUBQUESTION = "ORSubQuestion";
    String TYPE_FACTORY_QUESTION = "Question";
    String TYPE_FACTORY_QUESTION_REVISION = "QuestionRevision";
    String TYPE_FACTORY_QUESTION_SECTION = "QuestionSection";
    String TYPE_FACTORY_QUESTION_SUBSECTION = "QuestionSubsection";
    String TYPE_FACTORY_REVIEW = "FactoryReview";
    String TYPE_FACTORY_REVIEW_EVENT = "FactoryReviewEvent";
    String TYPE_FACTORY_REVIEW_TEMPLATE = "FactoryReviewTemplate";
    String TYPE_FACTORY_REVIEW_TEMPLATE_REVISION = "FactoryReviewTemplateRevision";
    String TYPE_FACTORY_SUBQUESTION = "SubQuestion";
    String TYPE_FACTORY_TEMPLATE_ORTSECTION = "ORTSection";
    String TYPE_FACTORY_TEMPLATE_SUBSECTION = "TemplateSubsections";
    String TYPE_FILE_SYSTEM_FILE = "FileSystemFile";
    String TYPE_FILE_SYSTEM_FOLDER = "FileSystemFolder";
    String TYPE_FINAL_INSPECTION = "FinalInspection";
    String TYPE_FINAL_INSPECTION_BATCH = "FinalInspectionBatch";
    String TYPE_FINAL_INSPECTION_BATCH_ERROR_TYPE = "FinalInspectionBatchErrorType";
    String TYPE_FINAL_INSPECTION_BATCH_SECTION = "FinalInspectionBatchSection";
    String TYPE_FINAL_INSPECTION_BATCH_SECTION_SAMPLE = "FinalInspectionBatchSectionSample";
    String TYPE_FINAL_INSPECTION_BATCH_SECTION_SAMPLE_DIMENSION = "FinalInspectionBatchSectionSampleDimension";
    String TYPE_FINAL_INSPECTION_BATCH_TEST = "FinalInspectionBatchTest";
    String TYPE_FINAL_INSPECTION_BOM = "FinalInspectionBOM";
    String TYPE_FINAL_INSPECTION_DATA_PACKAGE = "FinalInspectionDataPackage";
    String TYPE_FINAL_INSPECTION_DEFECT = "FinalInspectionDefect";
    String TYPE_FINAL_INSPECTION_DEVIATION_RANGE = "DeviationRange";
    String TYPE_FINAL_INSPECTION_ERROR_TYPE = "FinalInspectionErrorType";
    String TYPE_FINAL_INSPECTION_IMAGE_DATA_SHEET = "FinalInspectionImageDataSheet";
    String TYPE_FINAL_INSPECTION_LABEL_IMAGE = "FinalInspectionLabeledImage";
    String TYPE_FINAL_INSPECTION_ORDER = "FinalInspectionOrder";
    String TYPE_FINAL_INSPECTION_PART_MATERIAL = "FinalInspectionPartMaterial";
    String TYPE_FINAL_INSPECTION_PICKPLAN = "FinalInspectionPickPlan";
    String TYPE_FINAL_INSPECTION_PICKPLAN_LINEITEM = "FinalInspectionPickPlanLineItem";
    String TYPE_FINAL_INSPECTION_SECTION = "FinalInspectionSection";
    String TYPE_FINAL_INSPECTION_SECTION_CONFIG = "FinalInspectionSectionConfig";
    String TYPE_FINAL_INSPECTION_SECTION_SETTINGS = "FinalInspectionSectionSettings";
    String TYPE_FINAL_INSPECTION_SECTION_SUBTYPE = "FinalInspectionSectionSubtype";
    String TYPE_FINAL_INSPECTION_SECTION_SUBTYPE_SETTINGS = "FinalInspectionSectionSubtypeSettings";
    String TYPE_FINAL_INSPECTION_SECURITY_GROUP = "FinalInspectionSecurityGroup";
    String TYPE_FINAL_INSPECTION_SHIPMENT = "FinalInspectionShipment";
    String TYPE_FINAL_INSPECTION_SIZE_CHART = "FinalInspectionSizeChart";
    String TYPE_FINAL_INSPECTION_SIZE_CHART_DIMENSION = "FinalInspectionSizeChartDimension";
    String TYPE_FINAL_INSPECTION_TEMPLATE = "FinalInspectionTemplate";
    String TYPE_IMAGE = "Image";
    String TYPE_INGREDIENT_ITEM = "IngredientItem";
    String TYPE_INSPECTION_ERROR_TYPE = "InspectionErrorType";
    String TYPE_INSPECTION_TEST_SPEC = "InspectionTestSpec";
    String TYPE_INSPECTION_TEST_SPEC_REVISION = "InspectionTestSpecRevision";
    String TYPE_LIB_SOURCES = "LibSourcing";
    String TYPE_LOCALE_SETTINGS = "LocaleSettings";
    String TYPE_MATERIAL = "Material";
    String TYPE_PRODUCT_SIZE = "ProductSize";
    String TYPE_PRODUCT_SOURCE = "ProductSource";
    String TYPE_PRODUCT_SPEC_ADMIN = "ProductSpecAdmin";
    String TYPE_PRODUCT_VERSION = "ProductVersion";
    String TYPE_REVIEW_EVENT = "ReviewEvent";
    String TYPE_REVIEW_STYLE = "ReviewStyle";
    String TYPE_REVIEW_STYLE_REVISION = "ReviewStyleRevision";
    String TYPE_SAMPLE = "Sample";
    String TYPE_SAMPLING_PLAN = "SamplingPlan";
    String TYPE_SAMPLING_PLAN_ITEM = "SamplingPlanItem";
    String TYPE_SEASON = "Season";
    String TYPE_SIZE_CHART_DIMENSION = "SizeChartDimension";
    String TYPE_SIZE_CHART_REVIEW = "SizeChartReview";
    String TYPE_SIZE_CHART_REVIEW_DIMENSION = "SizeChartReviewDimension";
    String TYPE_SIZE_CHART_REVIEW_REVISION = "SizeChartReviewRevision";
    String TYPE_SIZE_CHART_REVIEW_SIZE = "SizeChartReviewSize";
    String TYPE_SIZE_CHART_REVISION = "SizeChartRevision";
    String TYPE_SKU = "SKU";
    String TYPE_SRLINEITEM = "SRLineItem";
    String TYPE_STYLE = "Style";
    String TYPE_STYLE_ATTRIBUTES = "StyleAttributes";
    String TYPE_STYLE_SOURCING = "StyleSourcing";
    String TYPE_STYLE_TYPE = "StyleType";
    String TYPE_STYLE_TYPE_CONFIGURATION = "StyleTypeConfiguration";
    String TYPE_STYLE_TYPE_PREFERENCE_VIEW = "_CS_PreferenceView";
    String TYPE_SUPPLIER = "Supplier";
    String TYPE_SUPPLIER_REQUEST = "SupplierRequest";
    String TYPE_TAG = "Tag";
    String TYPE_UNDEFINED_TYPE = "UndefinedType";
    String TYPE_USER = "User";
    String TYPE_USER_PREFERENCES = "UserPreferences";

    /**
     * Declared to return IC8Node rather than the implementing type, so a copy of an IC8NodeImage
     * has to be cast back to reach its image accessors.
     */
    IC8Node copy();

    /**
     * The three putChild overloads take a JSON object, a JSON array or a built node; a bare null
     * argument fits all three and fails to compile without a cast.
     */
    void putChild(JSONObject childJson);

    void putChild(JSONArray childrenJson);

    void putChild(IC8Node child);

    void updateAttributes(IC8Node node);

    void updateValues(IC8Node node);

    /**
     * The attribute is passed without a key, so the String key in getChangeAttributes must come
     * from the attribute itself, while removeChangeAttribute takes that key and returns a
     * C8ChangeNodeAttribute.
     */
    void putChangeAttribute(C8ChangeNodeAttribute attribute);

    C8ChangeNodeAttribute removeChangeAttribute(String key);

    void setChangeAttributes(Map<String, C8ChangeNodeAttribute> attributes);

    /**
     * The translated map is separate from the plain one and has put and set methods here but no
     * remove method.
     */
    void putChangeAttributeTranslated(C8ChangeNodeAttribute attribute);

    void setChangeAttributesTranslated(Map<String, C8ChangeNodeAttribute> attributes);

    IC8Node getChild(String key);

    /**
     * Returns children keyed by the same String key that getChild and removeChild take.
     */
    Map<String, IC8Node> getAllChild();

    IC8Node removeChild(String key);

    Map<String, C8ChangeNodeAttribute> getChangeAttributes();

    Map<String, C8ChangeNodeAttribute> getChangeAttributesTranslated();

    /**
     * Type lookup returns a List while key lookup returns one node, so several children may share
     * a type; removeChildsByType returns nothing, so callers needing the removed nodes must call
     * findChildren first.
     */
    List<IC8Node> findChildren(String type);

    void removeChildsByType(String type);

    /**
     * A node holds one IC8NodeImage through this setter and getter, apart from the C8Images map
     * below; putC8Images gets no key, so its map key must come from the C8Images value, and
     * removeC8NodeImage takes a String key.
     */
    void setC8NodeImage(IC8NodeImage nodeImage);

    IC8NodeImage getC8NodeImage();

    Map<String, C8Images> getAllC8Images();

    void putC8Images(C8Images images);

    void removeC8NodeImage(String key);

    Hierarchy getHierarchy();

    void setHierarchy(Hierarchy hierarchy);

    String getName();

    void setName(String name);

    String getType();

    void setType(String type);

    /**
     * The parent is exposed twice, as a String here and as an IC8NodeImage through getParentNode;
     * no method in this interface links the two, so a change to one is not declared to affect the
     * other.
     */
    String getParent();

    void setParent(String parent);

    int getPos();

    void setPos(int pos);

    String getUrl();

    void setUrl(String url);

    String getFavUrl();

    void setFavUrl(String favUrl);

    /**
     * The three timestamps are longs with getters only; this interface gives no way to set them.
     */
    long getCreationTime();

    long getLastModifyTime();

    long getPublishTime();

    String getNameCnt();

    IC8NodeImage getParentNode();

    void setParentNode(IC8NodeImage parentNode);

    String getParentSeason();

    void setParentSeason(String parentSeason);

    void setCntStyleCounter(int count);

    int getCntStyleCounter();

    /**
     * Hierarchy objects are added without a key but looked up by String key, so
     * findHierarchyObject relies on a key each IC8NodeImage carries itself.
     */
    void addHierarchyObject(IC8NodeImage hierarchyObject);

    IC8NodeImage findHierarchyObject(String key);

    /**
     * Rights are read-only here: three separate boolean getters, so hasRightsAdmin returning true
     * is not declared to imply the other two.
     */
    boolean hasRightsWrite();

    boolean hasRightsAdmin();

    boolean hasRightsRead();

    // Source-only marker for the TYPE_* node type strings
    @Retention(RetentionPolicy.SOURCE)
    @interface NODE_TYPE {
    }
}
