/*
 * Produces the XML text for one Call to the ProductSpec module. getXml turns each C8Parameter into
 * XML through toXml and concatenates the fragments in order. It then gives that text, the chosen
 * operation name and this class's template to Module.getTemplate. The array overload copies its
 * arguments into a list and forwards them. All members are static and the only fields are
 * constants, so no state is shared between calls.
 */
package com.melritia.libcentric8.operations;

import com.melritia.libcentric8.model.C8Parameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the other two module classes this one is not declared final; since every member is
 * static, a subclass would gain only access to the same constants and methods.
 */
public class ModuleProductSpec {
	
	/**
	 * Every value is the literal operation name placed in the Operation attribute, while the
	 * PRODUCTSPEC_ prefix stays in Java. Values like AddColorwayToTheme, StyleCarryOverColorway
	 * and SampleCreateStyle match constants in ModuleApparel. The same string therefore targets a
	 * different module depending on which class's getXml builds the call.
	 */
	public static final String PRODUCTSPEC_AddColorwayToTheme = "AddColorwayToTheme";
	public static final String PRODUCTSPEC_BOMAggregateProductColor = "BOMAggregateProductColor";
	public static final String PRODUCTSPEC_BOMAggregateProductSize = "BOMAggregateProductSize";
	public static final String PRODUCTSPEC_BOMNewFromPartMaterial = "BOMNewFromPartMaterial";
	public static final String PRODUCTSPEC_BOMNewPartMaterialFromMaterial = "BOMNewPartMaterialFromMaterial";
	public static final String PRODUCTSPEC_BOMNewPartMaterialFromStyle = "BOMNewPartMaterialFromStyle";
	public static final String PRODUCTSPEC_BOMNewPartMaterialOfMaterial = "BOMNewPartMaterialOfMaterial";
	public static final String PRODUCTSPEC_BOMNewPartMaterialOfStyle = "BOMNewPartMaterialOfStyle";
	public static final String PRODUCTSPEC_BOMNewSpecialPartMaterial = "BOMNewSpecialPartMaterial";
	public static final String PRODUCTSPEC_BOMRemoveColorTrackingComment = "BOMRemoveColorTrackingComment";
	public static final String PRODUCTSPEC_BOMRemoveMaterialTrackingComment = "BOMRemoveMaterialTrackingComment";
	public static final String PRODUCTSPEC_BOMRemoveProductColor = "BOMRemoveProductColor";
	public static final String PRODUCTSPEC_BOMRemoveProductSize = "BOMRemoveProductSize";
	public static final String PRODUCTSPEC_BOMRepositionProductColor = "BOMRepositionProductColor";
	public static final String PRODUCTSPEC_BOMSortCareSymbols = "BOMSortCareSymbols";
	public static final String PRODUCTSPEC_BOMTrackItems = "BOMTrackItems";
	public static final String PRODUCTSPEC_BOMValidate = "BOMValidate";
	public static final String PRODUCTSPEC_CopyDataSheet = "CopyDataSheet";
	public static final String PRODUCTSPEC_CopyStyleBOMTemplate = "CopyStyleBOMTemplate";
	public static final String PRODUCTSPEC_DataPackageNewFromTemplate = "DataPackageNewFromTemplate";
	public static final String PRODUCTSPEC_DeleteDataSheet = "DeleteDataSheet";
	public static final String PRODUCTSPEC_Endorse = "Endorse";
	public static final String PRODUCTSPEC_GetCareSymbolsFromBOM = "GetCareSymbolsFromBOM";
	public static final String PRODUCTSPEC_ImportMaterialType = "ImportMaterialType";
	public static final String PRODUCTSPEC_ImportMaterialTypeCompatibility = "ImportMaterialTypeCompatibility";
	public static final String PRODUCTSPEC_ImportProductSpecAdmin = "ImportProductSpecAdmin";
	public static final String PRODUCTSPEC_IncrementAggregateBaseSize = "IncrementAggregateBaseSize";
	public static final String PRODUCTSPEC_IncrementAggregateDimensions = "IncrementAggregateDimensions";
	public static final String PRODUCTSPEC_IncrementAggregateSizes = "IncrementAggregateSizes";
	public static final String PRODUCTSPEC_IncrementDimensionImportIncrements = "IncrementDimensionImportIncrements";
	public static final String PRODUCTSPEC_MakeCurrent = "MakeCurrent";
	public static final String PRODUCTSPEC_MaterialNewBOM = "MaterialNewBOM";
	public static final String PRODUCTSPEC_MaterialNewFromBOM = "MaterialNewFromBOM";
	/**
	 * Numeric suffixes are part of the operation name and go into the XML unchanged.
	 */
	public static final String PRODUCTSPEC_MigrateSizeChartDimensionCustomView_49_50 = "MigrateSizeChartDimensionCustomView_49_50";
	public static final String PRODUCTSPEC_MigrateSizeChartRevision_50_51 = "MigrateSizeChartRevision_50_51";
	public static final String PRODUCTSPEC_MigrateSizeChartRevision_52_521 = "MigrateSizeChartRevision_52_521";
	public static final String PRODUCTSPEC_MoveTo = "MoveTo";
	public static final String PRODUCTSPEC_NewDataSheet = "NewDataSheet";
	public static final String PRODUCTSPEC_NewFromDataSheet = "NewFromDataSheet";
	public static final String PRODUCTSPEC_PartMaterialUpdateAttributesFromMaterialAll = "PartMaterialUpdateAttributesFromMaterialAll";
	public static final String PRODUCTSPEC_ProductAggregateProductSizes = "ProductAggregateProductSizes";
	public static final String PRODUCTSPEC_ReviewIterate = "ReviewIterate";
	public static final String PRODUCTSPEC_SampleBOMUpdateMaterialSKUs = "SampleBOMUpdateMaterialSKUs";
	public static final String PRODUCTSPEC_SampleCreateMainMaterialsList = "SampleCreateMainMaterialsList";
	public static final String PRODUCTSPEC_SampleCreateReviewStyle = "SampleCreateReviewStyle";
	public static final String PRODUCTSPEC_SampleCreateStyle = "SampleCreateStyle";
	public static final String PRODUCTSPEC_SampleDeleteMainMaterialsList = "SampleDeleteMainMaterialsList";
	public static final String PRODUCTSPEC_SamplePaste = "SamplePaste";
	public static final String PRODUCTSPEC_SizeChartAggregateIncrement = "SizeChartAggregateIncrement";
	public static final String PRODUCTSPEC_SizeChartAggregateProductGroup = "SizeChartAggregateProductGroup";
	public static final String PRODUCTSPEC_SizeChartAggregateSizeRange = "SizeChartAggregateSizeRange";
	public static final String PRODUCTSPEC_SizeChartAggregateSizes = "SizeChartAggregateSizes";
	public static final String PRODUCTSPEC_SizeChartAggregateSubranges = "SizeChartAggregateSubranges";
	public static final String PRODUCTSPEC_SizeChartBlank = "SizeChartBlank";
	public static final String PRODUCTSPEC_SizeChartDimensionAggregateActual = "SizeChartDimensionAggregateActual";
	public static final String PRODUCTSPEC_SizeChartDimensionLink = "SizeChartDimensionLink";
	/**
	 * Constants carry only the operation name; which parameters an operation needs, and in what
	 * order, is not recorded in this class.
	 */
	public static final String PRODUCTSPEC_SizeChartDimensionRestoreIncrementAtIndex = "SizeChartDimensionRestoreIncrementAtIndex";
	public static final String PRODUCTSPEC_SizeChartDimensionRestoreIncrements = "SizeChartDimensionRestoreIncrements";
	public static final String PRODUCTSPEC_SizeChartGetCopyWithIncrementLibraryValues = "SizeChartGetCopyWithIncrementLibraryValues";
	public static final String PRODUCTSPEC_SizeChartNewDimension = "SizeChartNewDimension";
	public static final String PRODUCTSPEC_SizeChartNewFromDimension = "SizeChartNewFromDimension";
	public static final String PRODUCTSPEC_SizeChartPaste = "SizeChartPaste";
	public static final String PRODUCTSPEC_SizeChartResetPatterns = "SizeChartResetPatterns";
	public static final String PRODUCTSPEC_SizeChartRestoreDimensionIncrements = "SizeChartRestoreDimensionIncrements";
	public static final String PRODUCTSPEC_SizeChartRestoreDimensionIncrementsBlankValues = "SizeChartRestoreDimensionIncrementsBlankValues";
	public static final String PRODUCTSPEC_SizeChartRestoreShrinkage = "SizeChartRestoreShrinkage";
	public static final String PRODUCTSPEC_SizeChartReviewStart = "SizeChartReviewStart";
	public static final String PRODUCTSPEC_SizeChartRoundToFraction = "SizeChartRoundToFraction";
	public static final String PRODUCTSPEC_SizeChartSaveAsTemplate = "SizeChartSaveAsTemplate";
	public static final String PRODUCTSPEC_SizeChartSetAbsoluteFormat = "SizeChartSetAbsoluteFormat";
	public static final String PRODUCTSPEC_SizeChartSetIncrementFormat = "SizeChartSetIncrementFormat";
	public static final String PRODUCTSPEC_SizeChartSetShrinkageFormat = "SizeChartSetShrinkageFormat";
	public static final String PRODUCTSPEC_SizeChartSetToleranceDeltaFormat = "SizeChartSetToleranceDeltaFormat";
	public static final String PRODUCTSPEC_SizeChartSetToleranceDeltaValue = "SizeChartSetToleranceDeltaValue";
	public static final String PRODUCTSPEC_SizeChartSetUnitsValue = "SizeChartSetUnitsValue";
	public static final String PRODUCTSPEC_SizeChartUnblank = "SizeChartUnblank";
	public static final String PRODUCTSPEC_StyleCarryOverColorway = "StyleCarryOverColorway";
	public static final String PRODUCTSPEC_StyleCarryOverSKU = "StyleCarryOverSKU";
	public static final String PRODUCTSPEC_StyleCopySizeChart = "StyleCopySizeChart";
	public static final String PRODUCTSPEC_StyleCreateSizeChart = "StyleCreateSizeChart";
	public static final String PRODUCTSPEC_StyleGetCopyOptions = "StyleGetCopyOptions";
	public static final String PRODUCTSPEC_StyleNewBOM = "StyleNewBOM";
	public static final String PRODUCTSPEC_StyleNewFromBOM = "StyleNewFromBOM";
	public static final String PRODUCTSPEC_StyleNewImageDataSheet = "StyleNewImageDataSheet";
	public static final String PRODUCTSPEC_StyleRebuildProductSizes = "StyleRebuildProductSizes";
	public static final String PRODUCTSPEC_Style_MigrateAssortments_46_47 = "Style_MigrateAssortments_46_47";
	public static final String PRODUCTSPEC_SubrangeAggregateBaseSize = "SubrangeAggregateBaseSize";
	public static final String PRODUCTSPEC_SubrangeAggregateIncrement = "SubrangeAggregateIncrement";
	public static final String PRODUCTSPEC_SubrangeAggregateSizes = "SubrangeAggregateSizes";
	
	/**
	 * Same shape as the other module templates, differing only in the fixed Module attribute
	 * ProductSpec. ____PAR1____ takes the operation name and ____PAR2____ takes the concatenated
	 * parameter XML.
	 */
	public static final String template = 
		"<Call Module=\"ProductSpec\" Operation=\"____PAR1____\">____PAR2____</Call>";
	
	/**
	 * SOURCE retention means the compiler discards this marker, so nothing reads it at run time
	 * and it has no effect on the generated XML.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface MODULE_PRODUCTSPEC_METHOD {}	
	
	/**
	 * A call with no parameters produces an empty array rather than null and continues with an
	 * empty list. Null is returned only when the array reference itself is null.
	 */
	public static final String getXml(final String operation, final C8Parameter... parameters) {
		if(parameters == null) return null;
		
		// The list is presized to the argument count and keeps the arguments in their original
		// order.
		final List<C8Parameter> list = new ArrayList<C8Parameter>(parameters.length);
		for(final C8Parameter p: parameters) {
			list.add(p);
		}
		
		return getXml(operation, list);
	}
	
	/**
	 * Returns null at once for a null list without calling Module.getTemplate. A null element
	 * inside the list makes p.toXml() throw NullPointerException. The operation string is
	 * forwarded without any check, so values outside the constants above are accepted too.
	 */
	public static final String getXml(final String operation, final List<C8Parameter> parameters) {
		if(parameters == null) return null;
		
		// The capacity of 100 is only a hint; longer output simply grows the builder.
		final StringBuilder pars = new StringBuilder(100);
		for(final C8Parameter p : parameters) {
			// Fragments are joined with no separator or escaping, so two parameters rendering as X
			// and Y give the body XY.
			pars.append(p.toXml());
		}
		
		// Arguments are passed as template, operation, body, matching the PAR1 and PAR2
		// placeholders.
		return Module.getTemplate(template, operation, pars.toString());
	}
}
