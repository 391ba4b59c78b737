/*
 * Turns a type tag into a node object. The tag picks one of many C8Node subclasses, and the node
 * is either built from a JSON wrapper or built empty. One shared instance is reached through
 * getInstance, and it keeps no other state, so both generateNode overloads do nothing but
 * dispatch. The JSON overload reads the tag from the wrapper's "$Type" key and hands the whole
 * wrapper to the matching constructor. The String overload takes the tag directly and calls the
 * no-argument constructor. Both fall back to a plain C8Node for any tag they don't list, so they
 * return a node instead of failing.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers cannot construct this class, so it is used only through the instance from getInstance.
 * Because it has no fields besides that instance, calls on it never share or change any state.
 */
public class NodeFactory {
	/**
	 * The instance is created eagerly when the class is initialised. The JVM finishes class
	 * initialisation before any thread can call getInstance, so every caller sees this same
	 * object.
	 */
	private static NodeFactory me = new NodeFactory();
	/**
	 * Being private, this constructor stops code outside the class from making a second factory,
	 * so the field above stays the only instance.
	 */
	private NodeFactory() {}
	/**
	 * Returns the one shared factory. No lazy check is needed because the field is set during
	 * class initialisation.
	 */
	public static NodeFactory getInstance() {return me;}

	/**
	 * Builds a node from a wrapper object whose "$Type" entry names its kind. The wrapper is
	 * passed on whole to the chosen constructor, which does its own reading of the fields.
	 * optString never throws JSONException, so any JSONException that reaches the caller comes
	 * from the subclass constructor. The result is typed as the IC8Node interface, so callers must
	 * cast to reach subclass-specific methods.
	 */
	public IC8Node generateNode(JSONObject nodeWrapper) throws JSONException {
		// optString does not throw when "$Type" is missing or null. It returns its default value,
		// which matches no case below, so such a wrapper ends up as a plain C8Node rather than an
		// error.
		String type = nodeWrapper.optString("$Type");
		// The null here is only a starting value. Every branch, default included, assigns a
		// freshly constructed object, so c8n is never null by the time it is returned.
		C8Node c8n = null;
		// String switch matching is exact and case-sensitive. For example, "Sample" builds
		// C8NodeTypeSample, while "sample" or "Sample " with a trailing space matches nothing and
		// goes to the default branch. Each tag appears once, so each input leads to exactly one
		// branch.
		switch(type) {
		// Every case follows the same pattern: it constructs one subclass with the full wrapper
		// and then breaks. A missing break would fall through into the next case and replace this
		// node with the next type.
		case "SizeChartReviewDimension":
			c8n = new C8NodeTypeSizeChartReviewDimension(nodeWrapper);
			break;
		case "FactoryReview":
			c8n = new C8NodeTypeFactoryReview(nodeWrapper);
			break;
		case "FinalInspectionBatchSection":
			c8n = new C8NodeTypeFinalInspectionBatchSection(nodeWrapper);
			break;
		case "FinalInspectionBOM":
			c8n = new C8NodeTypeFinalInspectionBom(nodeWrapper);
			break;
		// The tag and the class name do not have to match. The wire tag "TemplateSubsections"
		// builds C8NodeTypeTSubSection, so renaming the class leaves incoming data unaffected, but
		// changing the tag string would.
		case "TemplateSubsections":
			c8n = new C8NodeTypeTSubSection(nodeWrapper);
			break;
		case "Sample":
			c8n = new C8NodeTypeSample(nodeWrapper);
			break;
		// This is another case where the tag and class differ: the tag "LibSourcing" maps to
		// C8NodeTypeLibSources. When adding or searching for a type, match on the tag string, not
		// on the class name.
		case "LibSourcing":
			c8n = new C8NodeTypeLibSources(nodeWrapper);
			break;
		case "Comment":
			c8n = new C8NodeTypeComment(nodeWrapper);
			break;
		case "Contact":
			c8n = new C8NodeTypeContact(nodeWrapper);
			break;
		case "Country":
			c8n = new C8NodeTypeCountry(nodeWrapper);
			break;
		case "ORQuestion":
			c8n = new C8NodeTypeORQuestion(nodeWrapper);
			break;
		case "Supplier":
			c8n = new C8NodeTypeSupplier(nodeWrapper);
			break;
		case "InspectionTestSpec":
			c8n = new C8NodeTypeInspectionTestSpec(nodeWrapper);
			break;
		case "QuestionSection":
			c8n = new C8NodeTypeQuestionSection(nodeWrapper);
			break;
		case "SizeChartReview":
			c8n = new C8NodeTypeSizeChartReview(nodeWrapper);
			break;
		case "UserPreferences":
		    c8n = new C8NodeTypeUserPreferences(nodeWrapper);
		    break;
		case "ReviewEvent":
			c8n = new C8NodeTypeReviewEvent(nodeWrapper);
			break;
		case "FinalInspectionBatchSectionSample":
			c8n = new C8NodeTypeFinalInspectionBatchSectionSample(nodeWrapper);
			break;
		case "FileSystemFolder":
			c8n = new C8NodeTypeFileSystemFolder(nodeWrapper);
			break;
		case "DSLineDivider":
			c8n = new C8NodeTypeDSLineDivider(nodeWrapper);
			break;
		case "Question":
			c8n = new C8NodeTypeQuestion(nodeWrapper);
			break;
		case "FactoryReviewEvent":
			c8n = new C8NodeTypeFactoryReviewEvent(nodeWrapper);
			break;
		case "DeviationRange":
			c8n = new C8NodeTypeDeviationRange(nodeWrapper);
			break;
		case "FinalInspectionBatch":
			c8n = new C8NodeTypeFinalInspectionBatch(nodeWrapper);
			break;
		case "FinalInspectionOrder":
			c8n = new C8NodeTypeFinalInspectionOrder(nodeWrapper);
			break;
		case "StyleAttributes":
			c8n = new C8NodeTypeStyleAttributes(nodeWrapper);
			break;
		case "OperationsReviewTemplateRevision":
			c8n = new C8NodeTypeOperationsReviewTemplateRevision(nodeWrapper);
			break;
		case "FinalInspectionErrorType":
			c8n = new C8NodeTypeFinalInspectionErrorType(nodeWrapper);
			break;
		case "LocaleSettings":
			c8n = new C8NodeTypeLocaleSettings(nodeWrapper);
			break;
		case "FactoryReviewTemplate":
			c8n = new C8NodeTypeFactoryReviewTemplate(nodeWrapper);
			break;
		case "ORQuestionSection":
			c8n = new C8NodeTypeORQuestionSection(nodeWrapper);
			break;
		case "FinalInspectionBatchErrorType":
			c8n = new C8NodeTypeFinalInspectionBatchErrorType(nodeWrapper);
			break;
		case "FinalInspectionSizeChart":
			c8n = new C8NodeTypeFinalInspectionSizeChart(nodeWrapper);
			break;
		case "ORTSection":
			c8n = new C8NodeTypeORTSection(nodeWrapper);
			break;
		case "ProductVersion":
			c8n = new C8NodeTypeProductVersion(nodeWrapper);
			break;
		case "IngredientItem":
			c8n = new C8NodeTypeIngredientItem(nodeWrapper);
			break;
		case "Category1":
			c8n = new C8NodeTypeCategory1(nodeWrapper);
			break;
		case "Category2":
			c8n = new C8NodeTypeCategory2(nodeWrapper);
			break;
		case "QuestionRevision":
			c8n = new C8NodeTypeQuestionRevision(nodeWrapper);
			break;
		case "DocumentContainer":
			c8n = new C8NodeTypeDocumentContainer(nodeWrapper);
			break;
		case "FinalInspectionSizeChartDimension":
			c8n = new C8NodeTypeFinalInspectionSizeChartDimension(nodeWrapper);
			break;
		case "Colorway":
			c8n = new C8NodeTypeColorway(nodeWrapper);
			break;
		case "StyleType":
			c8n = new C8NodeTypeStyleType(nodeWrapper);
			break;
		case "SizeChartDimension":
			c8n = new C8NodeTypeSizeChartDimension(nodeWrapper);
			break;
		case "FinalInspectionPartMaterial":
			c8n = new C8NodeTypeFinalInspectionPartMaterial(nodeWrapper);
			break;
		case "FinalInspectionSection":
			c8n = new C8NodeTypeFinalInspectionSection(nodeWrapper);
			break;
		case "SRLineItem":
			c8n = new C8NodeTypeSRLineItem(nodeWrapper);
			break;
		case "SKU":
			c8n = new C8NodeTypeSKU(nodeWrapper);
			break;
		case "Tag":
			c8n = new C8NodeTypeTag(nodeWrapper);
			break;
		case "User":
			c8n = new C8NodeTypeUser(nodeWrapper);
			break;
		case "Image":
			c8n = new C8NodeTypeImage(nodeWrapper);
			break;
		case "Style":
			c8n = new C8NodeTypeStyle(nodeWrapper);
			break;
		case "ProductSize":
			c8n = new C8NodeTypeProductSize(nodeWrapper);
			break;
		case "Collection":
			c8n = new C8NodeTypeCollection(nodeWrapper);
			break;
		case "SamplingPlan":
			c8n = new C8NodeTypeSamplingPlan(nodeWrapper);
			break;
		case "SamplingPlanItem":
			c8n = new C8NodeTypeSamplingPlanItem(nodeWrapper);
			break;
		case "InspectionErrorType":
			c8n = new C8NodeTypeInspectionErrorType(nodeWrapper);
			break;
		case "Factory":
			c8n = new C8NodeTypeFactory(nodeWrapper);
			break;
		// The tag uses "PickPlan" with a capital P, while the class is spelled
		// C8NodeTypeFinalInspectionPickplan. Only the tag's spelling decides whether a wrapper
		// matches.
		case "FinalInspectionPickPlan":
			c8n = new C8NodeTypeFinalInspectionPickplan(nodeWrapper);
			break;
		case "DataSheetPage":
			c8n = new C8NodeTypeDataSheetPage(nodeWrapper);
			break;
		case "StyleSourcing":
			c8n = new C8NodeTypeStyleSourcing(nodeWrapper);
			break;
		case "FactoryReviewTemplateRevision":
			c8n = new C8NodeTypeFactoryReviewTemplateRevision(nodeWrapper);
			break;
		case "FinalInspectionSectionSubtype":
			c8n = new C8NodeTypeFinalInspectionSectionSubtype(nodeWrapper);
			break;
		case "FileSystemFile":
			c8n = new C8NodeTypeFileSystemFile(nodeWrapper);
			break;
		case "FinalInspectionShipment":
			c8n = new C8NodeTypeFinalInspectionShipment(nodeWrapper);
			break;
		case "FinalInspectionBatchSectionSampleDimension":
			c8n = new C8NodeTypeFinalInspectionBatchSectionSampleDimension(nodeWrapper);
			break;
		case "FinalInspectionSectionSubtypeSettings":
			c8n = new C8NodeTypeFinalInspectionSectionSubtypeSettings(nodeWrapper);
			break;
		// The singular tag "BusinessObject" builds the class named in the plural,
		// C8NodeTypeBusinessObjects.
		case "BusinessObject":
			c8n = new C8NodeTypeBusinessObjects(nodeWrapper);
			break;
		case "CreateFormDefinition":
			c8n = new C8NodeTypeCreateFormDefinition(nodeWrapper);
			break;
		case "ApparelDimension":
			c8n = new C8NodeTypeApparelDimension(nodeWrapper);
			break;
		case "Document":
			c8n = new C8NodeTypeDocument(nodeWrapper);
			break;
		case "AcceptanceLimit":
			c8n = new C8NodeTypeAcceptanceLimit(nodeWrapper);
			break;
		case "StyleTypeConfiguration":
		    c8n = new C8NodeTypeStyleTypeConfiguration(nodeWrapper);
		    break;
		case "ReviewStyleRevision":
		    c8n = new C8NodeTypeReviewStyleRevision(nodeWrapper);
		    break;
		case "FinalInspection":
		    c8n = new C8NodeTypeFinalInspection(nodeWrapper);
		    break;
		case "SizeChartReviewSize":
		    c8n = new C8NodeTypeSizeChartReviewSize(nodeWrapper);
		    break;
		case "ColorwaySettings":
		    c8n = new C8NodeTypeColorwaySettings(nodeWrapper);
		    break;
		case "SizeChartReviewRevision":
		    c8n = new C8NodeTypeSizeChartReviewRevision(nodeWrapper);
		    break;
        case "DocumentRevision":
            c8n = new C8NodeTypeDocumentRevision(nodeWrapper);
            break;
		case "FinalInspectionDataPackage":
		    c8n = new C8NodeTypeFinalInspectionDataPackage(nodeWrapper);
		    break;
        case "BuildInAttribute":
            c8n = new C8NodeTypeBuildInAttribute(nodeWrapper);
            break;
        case "CustomAttribute":
            c8n = new C8NodeTypeCustomAttribute(nodeWrapper);
            break;
        case "SubQuestion":
            c8n = new C8NodeTypeSubQuestion(nodeWrapper);
            break;
		case "FactoryConfig":
			c8n = new C8NodeTypeFactoryConfig(nodeWrapper);
			break;
		case "ProductSource":
			c8n = new C8NodeTypeProductSource(nodeWrapper);
			break;
		case "FinalInspectionDefect":
			c8n = new C8NodeTypeFinalInspectionDefect(nodeWrapper);
			break;
		case "InspectionTestSpecRevision":
			c8n = new C8NodeTypeInspectionTestSpecRevision(nodeWrapper);
			break;
        case "ORQuestionSubsection":
            c8n = new C8NodeTypeORQuestionSubSection(nodeWrapper);
            break;
		case "ProductSpecAdmin":
			c8n = new C8NodeTypeProductSpecAdmin(nodeWrapper);
			break;
		case "FinalInspectionBatchTest":
			c8n = new C8NodeTypeFinalInspectionBatchTest(nodeWrapper);
			break;
		case "Defect":
			c8n = new C8NodeTypeDefect(nodeWrapper);
			break;
		case "FinalInspectionPickPlanLineItem":
			c8n = new C8NodeTypeFinalInspectionPickplanLineItem(nodeWrapper);
			break;
		case "SupplierRequest":
			c8n = new C8NodeTypeSupplierRequest(nodeWrapper);
			break;
		case "ORSubQuestion":
			c8n = new C8NodeTypeORSubQuestion(nodeWrapper);
			break;
		// The tag keeps its "_CS_" prefix and underscores exactly as written. A wrapper whose
		// "$Type" lacks the prefix, such as "PreferenceView", does not match here and becomes a
		// plain C8Node.
		case "_CS_PreferenceView":
			c8n = new C8NodeTypePreferenceView(nodeWrapper);
			break;
		case "SizeChartRevision":
			c8n = new C8NodeTypeSizeChartRevision(nodeWrapper);
			break;
		// Any unlisted tag, including one a later data model adds, still produces a usable node.
		// That node is the generic C8Node built from the same wrapper, so it gets only the base
		// class handling of the wrapper.
		default:
			c8n = new C8Node(nodeWrapper);
			break;
		}

		// The returned node is always a new object, because no node is cached or reused between
		// calls.
		return c8n;
	}

	/**
	 * Builds an empty node of the named kind for the caller to fill in. Its tag list is the same
	 * as the JSON overload's, in the same order. If a tag were added to only one switch, that
	 * overload would return the typed subclass while the other returned a plain C8Node for the
	 * same tag.
	 */
	public IC8Node generateNode(String type) {
		// As in the JSON overload, this starting null is always overwritten, because every case
		// and the default construct a node.
		C8Node c8n = null;
		// Java's switch on a String throws NullPointerException when the value is null, so a null
		// type fails here instead of reaching the default branch. The JSON overload cannot hit
		// this, because optString never returns null.
		switch(type) {
		case "SizeChartReviewDimension":
            // Each case calls the no-argument constructor, so the node starts with whatever
            // defaults that subclass sets. The JSON overload's cases do their setup from the
            // wrapper instead.
            c8n = new C8NodeTypeSizeChartReviewDimension();
            break;
        case "FactoryReview":
            c8n = new C8NodeTypeFactoryReview();
            break;
        case "FinalInspectionBatchSection":
            c8n = new C8NodeTypeFinalInspectionBatchSection();
            break;
        case "FinalInspectionBOM":
            c8n = new C8NodeTypeFinalInspectionBom();
            break;
        // As in the JSON overload, the tag "TemplateSubsections" builds C8NodeTypeTSubSection
        // here, so both overloads give the same class for this tag.
        case "TemplateSubsections":
            c8n = new C8NodeTypeTSubSection();
            break;
        case "Sample":
            c8n = new C8NodeTypeSample();
            break;
        case "LibSourcing":
            c8n = new C8NodeTypeLibSources();
            break;
        case "Comment":
            c8n = new C8NodeTypeComment();
            break;
        case "Contact":
            c8n = new C8NodeTypeContact();
            break;
        case "Country":
            c8n = new C8NodeTypeCountry();
            break;
        case "ORQuestion":
            c8n = new C8NodeTypeORQuestion();
            break;
        case "Supplier":
            c8n = new C8NodeTypeSupplier();
            break;
        case "InspectionTestSpec":
            c8n = new C8NodeTypeInspectionTestSpec();
            break;
        case "QuestionSection":
            c8n = new C8NodeTypeQuestionSection();
            break;
        case "SizeChartReview":
            c8n = new C8NodeTypeSizeChartReview();
            break;
        case "UserPreferences":
            c8n = new C8NodeTypeUserPreferences();
            break;
        case "ReviewEvent":
            c8n = new C8NodeTypeReviewEvent();
            break;
        case "FinalInspectionBatchSectionSample":
            c8n = new C8NodeTypeFinalInspectionBatchSectionSample();
            break;
        case "FileSystemFolder":
            c8n = new C8NodeTypeFileSystemFolder();
            break;
        case "DSLineDivider":
            c8n = new C8NodeTypeDSLineDivider();
            break;
        case "Question":
            c8n = new C8NodeTypeQuestion();
            break;
        case "FactoryReviewEvent":
            c8n = new C8NodeTypeFactoryReviewEvent();
            break;
        case "DeviationRange":
            c8n = new C8NodeTypeDeviationRange();
            break;
        case "FinalInspectionBatch":
            c8n = new C8NodeTypeFinalInspectionBatch();
            break;
        case "FinalInspectionOrder":
            c8n = new C8NodeTypeFinalInspectionOrder();
            break;
        case "StyleAttributes":
            c8n = new C8NodeTypeStyleAttributes();
            break;
        case "OperationsReviewTemplateRevision":
            c8n = new C8NodeTypeOperationsReviewTemplateRevision();
            break;
        case "FinalInspectionErrorType":
            c8n = new C8NodeTypeFinalInspectionErrorType();
            break;
        case "LocaleSettings":
            c8n = new C8NodeTypeLocaleSettings();
            break;
        case "FactoryReviewTemplate":
            c8n = new C8NodeTypeFactoryReviewTemplate();
            break;
        case "ORQuestionSection":
            c8n = new C8NodeTypeORQuestionSection();
            break;
        case "FinalInspectionBatchErrorType":
            c8n = new C8NodeTypeFinalInspectionBatchErrorType();
            break;
        case "FinalInspectionSizeChart":
            c8n = new C8NodeTypeFinalInspectionSizeChart();
            break;
        case "ORTSection":
            c8n = new C8NodeTypeORTSection();
            break;
        case "ProductVersion":
            c8n = new C8NodeTypeProductVersion();
            break;
        case "IngredientItem":
            c8n = new C8NodeTypeIngredientItem();
            break;
        case "Category1":
            c8n = new C8NodeTypeCategory1();
            break;
        case "Category2":
            c8n = new C8NodeTypeCategory2();
            break;
        case "QuestionRevision":
            c8n = new C8NodeTypeQuestionRevision();
            break;
        case "DocumentContainer":
            c8n = new C8NodeTypeDocumentContainer();
            break;
        case "FinalInspectionSizeChartDimension":
            c8n = new C8NodeTypeFinalInspectionSizeChartDimension();
            break;
        case "Colorway":
            c8n = new C8NodeTypeColorway();
            break;
        case "StyleType":
            c8n = new C8NodeTypeStyleType();
            break;
        case "SizeChartDimension":
            c8n = new C8NodeTypeSizeChartDimension();
            break;
        case "FinalInspectionPartMaterial":
            c8n = new C8NodeTypeFinalInspectionPartMaterial();
            break;
        case "FinalInspectionSection":
            c8n = new C8NodeTypeFinalInspectionSection();
            break;
        case "SRLineItem":
            c8n = new C8NodeTypeSRLineItem();
            break;
        case "SKU":
            c8n = new C8NodeTypeSKU();
            break;
        case "Tag":
            c8n = new C8NodeTypeTag();
            break;
        case "User":
            c8n = new C8NodeTypeUser();
            break;
        case "Image":
            c8n = new C8NodeTypeImage();
            break;
        case "Style":
            c8n = new C8NodeTypeStyle();
            break;
        case "ProductSize":
            c8n = new C8NodeTypeProductSize();
            break;
        case "Collection":
            c8n = new C8NodeTypeCollection();
            break;
        case "SamplingPlan":
            c8n = new C8NodeTypeSamplingPlan();
            break;
        case "SamplingPlanItem":
            c8n = new C8NodeTypeSamplingPlanItem();
            break;
        case "InspectionErrorType":
            c8n = new C8NodeTypeInspectionErrorType();
            break;
        case "Factory":
            c8n = new C8NodeTypeFactory();
            break;
        // This is the same PickPlan/Pickplan spelling difference as in the JSON overload: the tag
        // needs the capital P, the class name does not have it.
        case "FinalInspectionPickPlan":
            c8n = new C8NodeTypeFinalInspectionPickplan();
            break;
        case "DataSheetPage":
            c8n = new C8NodeTypeDataSheetPage();
            break;
        case "StyleSourcing":
            c8n = new C8NodeTypeStyleSourcing();
            break;
        case "FactoryReviewTemplateRevision":
            c8n = new C8NodeTypeFactoryReviewTemplateRevision();
            break;
        case "FinalInspectionSectionSubtype":
            c8n = new C8NodeTypeFinalInspectionSectionSubtype();
            break;
        case "FileSystemFile":
            c8n = new C8NodeTypeFileSystemFile();
            break;
        case "FinalInspectionShipment":
            c8n = new C8NodeTypeFinalInspectionShipment();
            break;
        case "FinalInspectionBatchSectionSampleDimension":
            c8n = new C8NodeTypeFinalInspectionBatchSectionSampleDimension();
            break;
        case "FinalInspectionSectionSubtypeSettings":
            c8n = new C8NodeTypeFinalInspectionSectionSubtypeSettings();
            break;
        case "BusinessObject":
            c8n = new C8NodeTypeBusinessObjects();
            break;
        case "CreateFormDefinition":
            c8n = new C8NodeTypeCreateFormDefinition();
            break;
        case "ApparelDimension":
            c8n = new C8NodeTypeApparelDimension();
            break;
        case "Document":
            c8n = new C8NodeTypeDocument();
            break;
        case "AcceptanceLimit":
            c8n = new C8NodeTypeAcceptanceLimit();
            break;
        case "StyleTypeConfiguration":
            c8n = new C8NodeTypeStyleTypeConfiguration();
            break;
        case "ReviewStyleRevision":
            c8n = new C8NodeTypeReviewStyleRevision();
            break;
        case "FinalInspection":
            c8n = new C8NodeTypeFinalInspection();
            break;
        case "SizeChartReviewSize":
            c8n = new C8NodeTypeSizeChartReviewSize();
            break;
        case "ColorwaySettings":
            c8n = new C8NodeTypeColorwaySettings();
            break;
        case "SizeChartReviewRevision":
            c8n = new C8NodeTypeSizeChartReviewRevision();
            break;
        case "DocumentRevision":
            c8n = new C8NodeTypeDocumentRevision();
            break;
        case "FinalInspectionDataPackage":
            c8n = new C8NodeTypeFinalInspectionDataPackage();
            break;
        case "BuildInAttribute":
            c8n = new C8NodeTypeBuildInAttribute();
            break;
        case "CustomAttribute":
            c8n = new C8NodeTypeCustomAttribute();
            break;
        case "SubQuestion":
            c8n = new C8NodeTypeSubQuestion();
            break;
        case "FactoryConfig":
            c8n = new C8NodeTypeFactoryConfig();
            break;
        case "ProductSource":
            c8n = new C8NodeTypeProductSource();
            break;
        case "FinalInspectionDefect":
            c8n = new C8NodeTypeFinalInspectionDefect();
            break;
        case "InspectionTestSpecRevision":
            c8n = new C8NodeTypeInspectionTestSpecRevision();
            break;
        case "ORQuestionSubsection":
            c8n = new C8NodeTypeORQuestionSubSection();
            break;
        case "ProductSpecAdmin":
            c8n = new C8NodeTypeProductSpecAdmin();
            break;
        case "FinalInspectionBatchTest":
            c8n = new C8NodeTypeFinalInspectionBatchTest();
            break;
        case "Defect":
            c8n = new C8NodeTypeDefect();
            break;
        case "FinalInspectionPickPlanLineItem":
            c8n = new C8NodeTypeFinalInspectionPickplanLineItem();
            break;
        case "SupplierRequest":
            c8n = new C8NodeTypeSupplierRequest();
            break;
        case "ORSubQuestion":
            c8n = new C8NodeTypeORSubQuestion();
            break;
        // The prefixed tag must be passed exactly as written, "_CS_PreferenceView", to get a
        // C8NodeTypePreferenceView.
        case "_CS_PreferenceView":
            c8n = new C8NodeTypePreferenceView();
            break;
        case "SizeChartRevision":
            c8n = new C8NodeTypeSizeChartRevision();
            break;
        // Unknown tags give an empty generic C8Node, matching the JSON overload's fallback, so
        // callers never receive null for an unrecognised type.
        default:
            c8n = new C8Node();
			break;
		}
		// Each call returns a new, independent node. Two calls with the same tag give two separate
		// objects, not a shared one.
		return c8n;
	}
}
