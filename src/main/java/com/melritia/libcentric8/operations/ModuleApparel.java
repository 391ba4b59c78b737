/*
 * Builds the XML text for one Call to the Apparel module. A caller picks one of the operation-name
 * constants and supplies C8Parameter objects. getXml renders each parameter with toXml, joins the
 * pieces in order, and hands them with the operation name and the template to Module.getTemplate.
 * The array overload only copies into a list and forwards, so both entry points share one
 * rendering path. The only fields are constants, so calls are independent and can come in any
 * order.
 */
package com.melritia.libcentric8.operations;

import com.melritia.libcentric8.model.C8Parameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so nothing here needs an instance.
 */
public final class ModuleApparel {
	
	/**
	 * Each value is copied verbatim into the Operation attribute, so changing it changes the
	 * generated XML; the APPAREL_ prefix exists only on the Java side. Values such as
	 * CopyDataSheet, Endorse or MakeCurrent also appear in ModuleProductSpec, and only the Module
	 * attribute in each class's template tells those calls apart.
	 */
	public static final String APPAREL_AddColorMaterialsToThemeFromOriginalMaterial = "AddColorMaterialsToThemeFromOriginalMaterial"; 
	public static final String APPAREL_AddColorwayToBOM = "AddColorwayToBOM"; 
	public static final String APPAREL_AddColorwayToTheme = "AddColorwayToTheme"; 
	public static final String APPAREL_AggregateParentCrews = "AggregateParentCrews"; 
	public static final String APPAREL_ApparelBOMLibraryMigration111 = "ApparelBOMLibraryMigration111"; 
	public static final String APPAREL_ClassifierMigration111 = "ClassifierMigration111"; 
	public static final String APPAREL_CollectionCopyStyle = "CollectionCopyStyle"; 
	public static final String APPAREL_CollectionNewFromStyle = "CollectionNewFromStyle"; 
	public static final String APPAREL_CollectionNewStyle = "CollectionNewStyle"; 
	public static final String APPAREL_ColorColorwayContextSetAvailable = "ColorColorwayContextSetAvailable"; 
	public static final String APPAREL_ColorColorwayContextSetCarryOver = "ColorColorwayContextSetCarryOver"; 
	public static final String APPAREL_ColorMaterialAttachMaterialMaterialSample = "ColorMaterialAttachMaterialMaterialSample"; 
	public static final String APPAREL_ColorMaterialNewMaterialSample = "ColorMaterialNewMaterialSample"; 
	public static final String APPAREL_CopyDataSheet = "CopyDataSheet"; 
	public static final String APPAREL_CreateCalendar = "CreateCalendar"; 
	public static final String APPAREL_CreateMasterCalendar = "CreateMasterCalendar"; 
	public static final String APPAREL_DeleteAllLabelGenerationInfos = "DeleteAllLabelGenerationInfos"; 
	public static final String APPAREL_DeleteDataSheet = "DeleteDataSheet"; 
	public static final String APPAREL_DeleteMasterCalendar = "DeleteMasterCalendar"; 
	public static final String APPAREL_DeleteSeason = "DeleteSeason"; 
	public static final String APPAREL_Endorse = "Endorse"; 
	public static final String APPAREL_GenerateLabelFile = "GenerateLabelFile"; 
	public static final String APPAREL_GetCalendarRequest = "GetCalendarRequest"; 
	public static final String APPAREL_GetDesignIntents = "GetDesignIntents"; 
	public static final String APPAREL_GetSwatchLibraryFileDirect = "GetSwatchLibraryFileDirect"; 
	public static final String APPAREL_GetSwatchLibraryFileStatus = "GetSwatchLibraryFileStatus"; 
	public static final String APPAREL_GetSwatchLibraryFileStatusList = "GetSwatchLibraryFileStatusList"; 
	public static final String APPAREL_GlobalTradeItemAutoGenerateGTIN = "GlobalTradeItemAutoGenerateGTIN"; 
	public static final String APPAREL_GlobalTradeItemGenerateGTIN = "GlobalTradeItemGenerateGTIN"; 
	public static final String APPAREL_GlobalTradeItemGenerateMasterCartonI2of5 = "GlobalTradeItemGenerateMasterCartonI2of5"; 
	public static final String APPAREL_ImportLabelGenerationInfo = "ImportLabelGenerationInfo"; 
	public static final String APPAREL_ImportStyleType = "ImportStyleType"; 
	public static final String APPAREL_MakeCurrent = "MakeCurrent"; 
	public static final String APPAREL_MaterialAttachMaterialSample = "MaterialAttachMaterialSample"; 
	public static final String APPAREL_MaterialCompositionMigrationI120 = "MaterialCompositionMigrationI120"; 
	public static final String APPAREL_MaterialDeleteColorMaterial = "MaterialDeleteColorMaterial"; 
	public static final String APPAREL_MaterialNewMaterialSample = "MaterialNewMaterialSample"; 
	public static final String APPAREL_MaterialSampleAttachMaterialSample = "MaterialSampleAttachMaterialSample"; 
	public static final String APPAREL_MaterialSampleCopyMaterialSample = "MaterialSampleCopyMaterialSample"; 
	public static final String APPAREL_MaterialSampleDeleteMaterialSample = "MaterialSampleDeleteMaterialSample"; 
	public static final String APPAREL_MaterialSampleDetachFromMaterial = "MaterialSampleDetachFromMaterial"; 
	public static final String APPAREL_MaterialSampleMergeMaterials = "MaterialSampleMergeMaterials"; 
	public static final String APPAREL_MaterialSamplePromoteMaterial = "MaterialSamplePromoteMaterial"; 
	/**
	 * Numeric suffixes such as _49_50 are part of the operation string itself and are kept exactly
	 * as written.
	 */
	public static final String APPAREL_Material_MigrateElementType_49_50 = "Material_MigrateElementType_49_50"; 
	public static final String APPAREL_Material_MigrateSizeRangeEditability_45_46 = "Material_MigrateSizeRangeEditability_45_46"; 
	public static final String APPAREL_MoveStyleIn = "MoveStyleIn"; 
	public static final String APPAREL_MoveTo = "MoveTo"; 
	public static final String APPAREL_NewDataSheet = "NewDataSheet"; 
	public static final String APPAREL_NewFromDataSheet = "NewFromDataSheet"; 
	public static final String APPAREL_NewMaterialSample = "NewMaterialSample"; 
	public static final String APPAREL_NewStyleFromTemplateOrStyleType = "NewStyleFromTemplateOrStyleType"; 
	public static final String APPAREL_NewStyleWithStyleType = "NewStyleWithStyleType"; 
	public static final String APPAREL_NewThemeFromColorMaterials = "NewThemeFromColorMaterials"; 
	public static final String APPAREL_NewThemeFromColorways = "NewThemeFromColorways"; 
	public static final String APPAREL_ProductAddSamples = "ProductAddSamples"; 
	public static final String APPAREL_ProductAggregateProductSizes = "ProductAggregateProductSizes"; 
	public static final String APPAREL_ProductAggregateSizeRange = "ProductAggregateSizeRange"; 
	public static final String APPAREL_ProductAssignAgents = "ProductAssignAgents"; 
	public static final String APPAREL_ProductNewSample = "ProductNewSample"; 
	public static final String APPAREL_ProductSample_UpdateProductColor = "ProductSample_UpdateProductColor"; 
	public static final String APPAREL_ProductSample_UpdateProductSize = "ProductSample_UpdateProductSize"; 
	public static final String APPAREL_ProductSource_MigrateColorSizeAvailability_46_47 = "ProductSource_MigrateColorSizeAvailability_46_47"; 
	public static final String APPAREL_PropagateAttributeToColorways = "PropagateAttributeToColorways"; 
	public static final String APPAREL_PropagateThemeColorwayToStyles = "PropagateThemeColorwayToStyles"; 
	public static final String APPAREL_RefreshScene7Image = "RefreshScene7Image"; 
	public static final String APPAREL_RemoveParentCrew = "RemoveParentCrew"; 
	public static final String APPAREL_ReplaceColorColorway = "ReplaceColorColorway"; 
	public static final String APPAREL_ReplaceColorSpecifications = "ReplaceColorSpecifications"; 
	public static final String APPAREL_SampleCreateStyle = "SampleCreateStyle"; 
	public static final String APPAREL_SampleStorageAttachSample = "SampleStorageAttachSample"; 
	public static final String APPAREL_SampleStorageNewSampleStorage = "SampleStorageNewSampleStorage"; 
	public static final String APPAREL_SampleStorageUpdateSampleStorage = "SampleStorageUpdateSampleStorage"; 
	public static final String APPAREL_SetInitialSampleNumber = "SetInitialSampleNumber"; 
	public static final String APPAREL_SetInitialStyleNumber = "SetInitialStyleNumber"; 
	public static final String APPAREL_SetToSpecifiedStyles = "SetToSpecifiedStyles"; 
	public static final String APPAREL_SizeRangeAggregateSizes = "SizeRangeAggregateSizes"; 
	public static final String APPAREL_StyleAttributesBaseAggregateSizeRange = "StyleAttributesBaseAggregateSizeRange"; 
	public static final String APPAREL_StyleCarryOverColorway = "StyleCarryOverColorway"; 
	public static final String APPAREL_StyleGetCopyOptions = "StyleGetCopyOptions"; 
	public static final String APPAREL_StyleRebuildProductSizes = "StyleRebuildProductSizes"; 
	public static final String APPAREL_ThemeCreateStyle = "ThemeCreateStyle"; 
	public static final String APPAREL_ThemePushProductAlternativesToStyles = "ThemePushProductAlternativesToStyles"; 
	public static final String APPAREL_UpdateSizeChartSubranges = "UpdateSizeChartSubranges"; 
	public static final String APPAREL_UploadSwatchLibrary = "UploadSwatchLibrary"; 
	/**
	 * Module is fixed to Apparel. ____PAR1____ sits in the Operation attribute and ____PAR2____
	 * between the Call tags, in the same order in which getXml passes the operation and the joined
	 * parameter text.
	 */
	public static final String template = 
		"<Call Module=\"Apparel\" Operation=\"____PAR1____\">____PAR2____</Call>";
	
	/**
	 * With SOURCE retention the compiler drops this marker, so it is absent from class files and
	 * cannot be found by reflection at run time; it has no members and adds no behavior.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface MODULE_APPAREL_METHOD {}	
	
	/**
	 * Gives the same result as the list overload for the same parameters in the same order.
	 * Calling it with no parameters passes an empty array, not null, so the list overload gets an
	 * empty list and an empty body string. Null comes back only when the array reference itself is
	 * null.
	 */
	public static final String getXml(final String operation, final C8Parameter... parameters) {
		if(parameters == null) return null;
		
		// The list is sized to the argument count, so it never has to grow, and the argument order
		// is kept.
		final List<C8Parameter> list = new ArrayList<C8Parameter>(parameters.length);
		for(final C8Parameter p: parameters) {
			list.add(p);
		}
		
		return getXml(operation, list);
	}
	
	/**
	 * Parameters are rendered in list order with no separator, so list order is the only control
	 * over element order. A null list returns null before Module.getTemplate is reached, and a
	 * null element makes p.toXml() throw NullPointerException. The operation is not checked, so
	 * any string, not just the constants above, is passed through.
	 */
	public static final String getXml(final String operation, final List<C8Parameter> parameters) {
		if(parameters == null) return null;
		
		// 100 is only a starting capacity that grows as needed; fragments X and Y produce the body
		// text XY.
		final StringBuilder pars = new StringBuilder(100);
		for(final C8Parameter p : parameters) {
			// Each fragment is appended exactly as toXml returns it, with no escaping or
			// validation at this point.
			pars.append(p.toXml());
		}
		
		// The arguments go in the order template, operation, joined body, which matches the PAR1
		// and PAR2 placeholders.
		return Module.getTemplate(template, operation, pars.toString());
	}
	
	/**
	 * Prints the XML for NewDataSheet twice with the same three values: first from parameters
	 * built with explicit name, type and value strings, then from the C8Parameter subclasses that
	 * take only the value.
	 */
	public static void main(String[] args) {
		// The constructor takes name, type and value in that order; URL and ParentURL are typed
		// ref, while Type is typed string.
		C8Parameter par1 = new C8Parameter("URL", "ref", "C513915");
		C8Parameter par2 = new C8Parameter("ParentURL", "ref", "C2224");
		C8Parameter par3 = new C8Parameter("Type", "string", "ReviewStyle");
		
		System.out.println(getXml(APPAREL_NewDataSheet, par1, par2, par3));
		
		// shorter version
		C8Parameter.C8ParameterURL par1b = new C8Parameter.C8ParameterURL("C513915");
		// The subclasses fill in the name and type that par2 and par3 spell out, so only the value
		// is passed.
		C8Parameter.C8ParameterParentUrl par2b = new C8Parameter.C8ParameterParentUrl("C2224");
		C8Parameter.C8ParameterType par3b = new C8Parameter.C8ParameterType("ReviewStyle");
		
		// Printing both forms lets the two outputs be compared side by side.
		System.out.println(getXml(APPAREL_NewDataSheet, par1b, par2b, par3b));
	}
	
	
}
