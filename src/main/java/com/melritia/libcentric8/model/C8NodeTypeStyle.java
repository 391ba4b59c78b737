/*
 * Models a Style node. Most of the class is a flat table of public string constants naming Style
 * attribute keys, and each value is the key string itself. The JSON constructor lets C8Node read
 * the object and throws RuntimeException unless getType() returns Style. It then registers only
 * two of those keys: ProductType as a reference and ProductSizes as a vector tagged refvector. The
 * no-argument constructor only fixes the type string for a new node.
 */
package com.melritia.libcentric8.model;

import org.json.JSONException;
import org.json.JSONObject;

public class C8NodeTypeStyle extends C8Node {

	
	/**
	 * A constant's name does not always spell its value, so go by the value when matching keys:
	 * BUSINESS_PLAN holds BusinessPlans, CNT_PURHASE_ORDER holds CntPurchasedOrder, and PROJETS
	 * holds Projects.
	 */
	public static final String ACTIVE = "Active";
	public static final String ACTIVE_COLORWAYS = "ActiveColorways";
	public static final String ADOPTED_FROM_INSPIRATION_STYLE = "AdoptedFromInspirationStyle";
	public static final String ADOPTED_TO_STYLES = "AdoptedToStyles";
	public static final String AFFECTED_ITEMS = "AffectedItems";
	public static final String ASSIGNED_AGENTS = "AssignedAgents";
	public static final String ASSORTMENT_BOM = "AssortmentBOM";
	public static final String ASSORTMENT_FOODS = "AssortmentFoods";
	public static final String ASSORTMENT_STYLES = "AssortmentStyles";
	public static final String ASSORTMENT_STYLE_PART_MATERIAL = "AssortmentStylePartMaterials";
	public static final String ATTRIBUTES = "Attributes";
	public static final String AUTHORITY_BOM = "AuthorityBOM";
	public static final String BOM_MATERIALS = "BOMMaterials";
	public static final String BOM_USED_COLORS = "BOMUsedColors";
	public static final String BUSINESS_PLAN = "BusinessPlans";
	public static final String CALENDAR = "Calendar";
	public static final String CALENDAR_LEVEL = "CalendarLevel";
	public static final String CARRIED_OVER_FROM_STYLES = "CarriedOverFromStyles";
	public static final String CARRY_OVER = "CarryOver";
	public static final String CATEGORY1 = "Category1";
	public static final String CATEGORY2 = "Category2";
	/**
	 * The four Cnt-prefixed keys sit together here; SKU defines CNT_DOCUMENTS with the same
	 * CntDocuments value.
	 */
	public static final String CNT_COLORWAY = "CntColorway";
	public static final String CNT_DOCUMENTS = "CntDocuments";
	public static final String CNT_ORDER = "CntOrder";
	public static final String CNT_PURHASE_ORDER = "CntPurchasedOrder";
	public static final String CODE = "Code";
	public static final String COLLECTION = "Collection";
	public static final String COMPETITIVE_STYLES = "CompetitiveStyles";
	public static final String CONTAINED_BY = "ContainedBy";
	public static final String COPIED_FROM = "CopiedFrom";
	public static final String CREATED_FROM_SAMPLE = "CreatedFromSample";
	public static final String CREW = "Crew";
	public static final String CREW_TYPE = "CrewType";
	public static final String CUSTOMER_EARLIEST_TARGET_DATE = "CustomerEarliestTargetDate";
	public static final String CUSTOMER_TOTAL_ORDER_VOLUME = "CustomerTotalOrderVolume";
	public static final String DATA_SHEETS = "DataSheets";
	public static final String DEFAULT_COLOR = "DefaultColor";
	public static final String DEFAULT_SIZE = "DefaultSize";
	public static final String DESCRIPTION = "Description";
	public static final String DEVELOPMENT_TYPE = "DevelopmentType";
	/**
	 * DOMAIN_KEY is the one value wrapped in double underscores, unlike the plain camel-case keys
	 * around it.
	 */
	public static final String DOMAIN_KEY = "__DomainKey__";
	public static final String EARLIEST_TARGET_DATE = "EarliestTargetDate";
	public static final String FINAL_INSPECTION_RELEVANT_ASSORTMENT_STYLES = "FinalInspectionRelevantAssortmentStyles";
	public static final String IMAGES = "Images";
	public static final String INACTIVE_SIZES = "InactiveSizes";
	public static final String INLINE = "Inline";
	public static final String INSPIRATION_SR = "InspirationSR";
	public static final String INSPIRATION_THEME = "InspirationTheme";
	public static final String ISSUE_LOG = "IssueLog";
	public static final String IS_INSPIRATION = "IsInspiration";
	public static final String IS_SIZE_OWNER = "IsSizeOwner";
	public static final String LAST_CHILD_COMMENT_DATE = "LastChildCommentDate";
	public static final String MARKETING_MAIN_MATERIAL = "MarketingMainMaterial";
	public static final String MASS_COPY = "MassCopy";
	public static final String MASTER_CONTAINER = "MasterContainer";
	public static final String MATERIAL_ROLLUP = "MaterialRollup";
	/**
	 * The value is OKVariationByBOMSize, not the VARIANT wording of the name.
	 */
	public static final String OK_VARIANT_BY_BOM_SIZE = "OKVariationByBOMSize";
	public static final String PACKAGES = "Packages";
	public static final String PARENT_SEASON = "ParentSeason";
	public static final String PP_SET_ITEMS = "PPSetItems";
	/**
	 * The value is PreventDuplicateCarryover with a lower-case o, while CARRY_OVER holds
	 * CarryOver, so the two spellings are not interchangeable.
	 */
	public static final String PREVENT_DUPLIATE_CARRY_OVER = "PreventDuplicateCarryover";
	public static final String PRODUCTION_COLORWAYS = "ProductionColorways";
	public static final String PRODUCT_ALTERNATIVES = "ProductAlternatives";
	public static final String PRODUCT_COLORS = "ProductColors";
	public static final String PRODUCT_SALES_REGIONS = "ProductSalesRegions";
	public static final String PRODUCT_SHIPMENTS = "ProductShipments";
	/**
	 * PRODUCT_SIZES and PRODUCT_TYPE are the only constants the JSON constructor below passes to
	 * its helpers.
	 */
	public static final String PRODUCT_SIZES = "ProductSizes";
	public static final String PRODUCT_SOURCING = "ProductSourcing";
	public static final String PRODUCT_TYPE = "ProductType";
	public static final String PROJETS = "Projects";
	public static final String PURCHASE_ORDER_PRODUCTS = "PurchasedOrderProducts";
	public static final String REALIZED_PRODUCTS = "RealizedProducts";
	public static final String RECENT_CHILD_COMMENTS = "RecentChildComments";
	/**
	 * The value is ReportSpecDataSheets, without the REPORTED form the name suggests.
	 */
	public static final String REPORTED_SPEC_DATASHEETS = "ReportSpecDataSheets";
	public static final String SALES_VOLUME = "SalesVolume";
	public static final String SAMPLE_COLORWAYS = "SampleColorways";
	public static final String SHAPE = "Shape";
	public static final String SHARED_SECTION_ITEM_MAP = "SharedSectionItemMap";
	public static final String SHARED_SPEC_SECTIONS = "SharedSpecSections";
	public static final String SIZE_ON_PRODUCTS = "SizeOnProducts";
	public static final String SLACK_CHANNELS = "SlackChannels";
	public static final String SPEC = "Spec"; 
	public static final String SPECIAL = "Special";
	public static final String STYLE_AVATAR = "StyleAvatars";
	public static final String STYLE_MPV = "StyleMPV";
	public static final String STYLE_SUPPLIER_ATTRIBUTES = "StyleSupplierAttributes";
	public static final String THEME = "Theme";
	public static final String TOTAL_ORDER_VOLUME = "TotalOrderVolume";
	public static final String TOTAL_SHIPMENT_QTY = "TotalShipmentQTY";
	public static final String TURNTABLE = "Turntable";
	/**
	 * SKU and Style both define WBS, WbsEnabled and WbsRequest with identical values; Style adds
	 * WbsReportsEnabled.
	 */
	public static final String WBS = "WBS";
	public static final String WBS_ENABLED = "WbsEnabled";
	public static final String WBS_REPORTS_ENABLED = "WbsReportsEnabled";
	public static final String WBS_REQUEST = "WbsRequest";



    /**
     * Creates an empty Style node; no attributes are registered here, only the type string.
     */
    public C8NodeTypeStyle() {
        super("Style");
    }


    public C8NodeTypeStyle(JSONObject json) throws JSONException {
        super(json);
        if(!this.getType().equals("Style")) {
            throw new RuntimeException("Wrong node type " + this.getType() + " Should be Style JSON:" + json.toString(2));
        }
        // These two calls pass the class constants instead of literals, so changing a constant's
        // value changes which JSON key is read; ProductSizes uses the refvector tag, as Pages does
        // in the revision types.
        addAttrRef(json,PRODUCT_TYPE);
        addAttrVector(json,PRODUCT_SIZES,"refvector");
    }
}
