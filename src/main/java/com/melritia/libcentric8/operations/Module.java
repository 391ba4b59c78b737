/*
 * Holds the module names used in RequestHandler calls, two NODES_OPERATIONS document templates and
 * a placeholder filler for them. A template carries markers from TEMPLATE_PARAMS. getTemplate
 * swaps its first argument in for the first marker, the second for the second, and so on, and
 * returns the filled text. ModuleAQL builds its Call XML this way.
 */
package com.melritia.libcentric8.operations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Only static members; final, so it cannot be subclassed.
 */
public final class Module {
	/** Constant <code>MODULE_Configuration="Configuration"</code> **/
	public static final String MODULE_Configuration="Configuration";
	/** Constant <code>MODULE_Search="Search"</code> **/
	public static final String MODULE_Search="Search";
	/** Constant <code>MODULE_NodeBrowserSupport="NodeBrowserSupport"</code> **/
	public static final String MODULE_NodeBrowserSupport="NodeBrowserSupport";
	/** Constant <code>MODULE_NodeProcessor="NodeProcessor"</code> **/
	public static final String MODULE_NodeProcessor="NodeProcessor";
	/** Constant <code>MODULE_Reporting="Reporting"</code> **/
	public static final String MODULE_Reporting="Reporting";
	/** Constant <code>MODULE_Export="Export"</code> **/
	public static final String MODULE_Export="Export";
	/** Constant <code>MODULE_Import="Import"</code> **/
	public static final String MODULE_Import="Import";
	/** Constant <code>MODULE_NodeChange="NodeChange"</code> **/
	public static final String MODULE_NodeChange="NodeChange";
	/** Constant <code>MODULE_DocumentProcessing="DocumentProcessing"</code> **/
	public static final String MODULE_DocumentProcessing="DocumentProcessing";
	/** Constant <code>MODULE_Publisher="Publisher"</code> **/
	public static final String MODULE_Publisher="Publisher";
	/** Constant <code>MODULE_Charts="Charts"</code> **/
	public static final String MODULE_Charts="Charts";
	/** Constant <code>MODULE_Debug="Debug"</code> **/
	public static final String MODULE_Debug="Debug";
	/** Constant <code>MODULE_UnitTest="UnitTest"</code> **/
	public static final String MODULE_UnitTest="UnitTest";
	/** Constant <code>MODULE_Supplier="Supplier"</code> **/
	public static final String MODULE_Supplier="Supplier";
	/** Constant <code>MODULE_CostScenario="CostScenario"</code> **/
	public static final String MODULE_CostScenario="CostScenario";
	/** Constant <code>MODULE_Specification="Specification"</code> **/
	public static final String MODULE_Specification="Specification";
	/** Constant <code>MODULE_SiteAdmin="SiteAdmin"</code> **/
	public static final String MODULE_SiteAdmin="SiteAdmin";
	/** Constant <code>MODULE_Rollup="Rollup"</code> **/
	public static final String MODULE_Rollup="Rollup";
	/** Constant <code>MODULE_Expression="Expression"</code> **/
	public static final String MODULE_Expression="Expression";
	/** Constant <code>MODULE_Clustering="Clustering"</code> **/
	public static final String MODULE_Clustering="Clustering";
	/** Constant <code>MODULE_Apparel="Apparel"</code> **/
	public static final String MODULE_Apparel="Apparel";
	/** Constant <code>MODULE_Migration="Migration"</code> **/
	public static final String MODULE_Migration="Migration";
	/** Constant <code>MODULE_MessageProvider="MessageProvider"</code> **/
	public static final String MODULE_MessageProvider = "MessageProvider";
	/** Constant <code>MODULE_Quality="Quality"</code> **/
	public static final String MODULE_Quality = "Quality";
	/** Constant <code>MODULE_BusinessPlanning="BusinessPlanning"</code> **/
	public static final String MODULE_BusinessPlanning = "BusinessPlanning";
	/** Constant <code>MODULE_Workflow="Workflow"</code> **/
	public static final String MODULE_Workflow = "Workflow";
	/** Constant <code>MODULE_Sourcing="Sourcing"</code> **/
	public static final String MODULE_Sourcing = "Sourcing";
	/** Constant <code>MODULE_Calendar="Calendar"</code> **/
	public static final String MODULE_Calendar = "Calendar";
	/** Constant <code>MODULE_Crew="Crew"</code> **/
	public static final String MODULE_Crew = "Crew";
	/** Constant <code>MODULE_MaterialSpec="MaterialSpec"</code> **/
	public static final String MODULE_MaterialSpec = "MaterialSpec";
	/** Constant <code>MODULE_ProductSpec="ProductSpec"</code> **/
	public static final String MODULE_ProductSpec = "ProductSpec";
	/** Constant <code>MODULE_Merchandising="Merchandising"</code> **/
	public static final String MODULE_Merchandising = "Merchandising";
	/** Constant <code>MODULE_CustomViews="CustomViews"</code> **/
	public static final String MODULE_CustomViews = "CustomViews";
	/** Constant <code>MODULE_Profiler="Profiler"</code> **/
	public static final String MODULE_Profiler = "Profiler";
	/** Constant <code>MODULE_LicenseManager="LicenseManager"</code> **/
	public static final String MODULE_LicenseManager = "LicenseManager";
	/** Constant <code>MODULE_AQL="AQL"</code> **/
	public static final String MODULE_AQL = "AQL";
	/** Constant <code>MODULE_AsyncRequest="AsyncRequest"</code> **/
	public static final String MODULE_AsyncRequest = "AsyncRequest";
	/** Constant <code>MODULE_Reflection="Reflection"</code> **/
	public static final String MODULE_Reflection = "Reflection";
	/** Constant <code>MODULE_CollectionBook="CollectionBook"</code> **/
	public static final String MODULE_CollectionBook = "CollectionBook";
	/** Constant <code>MODULE_DataSourceManager="DataSourceManager"</code> **/
	public static final String MODULE_DataSourceManager = "DataSourceManager";
	/** Constant <code>MODULE_DataSource="DataSource"</code> **/
	public static final String MODULE_DataSource = "DataSource";
	/** Constant <code>MODULE_JobService="JobService"</code> **/
	public static final String MODULE_JobService = "JobService";
	/** Constant <code>MODULE_KeyGeneratorService="KeyGeneratorService"</code> **/
	public static final String MODULE_KeyGeneratorService = "KeyGeneratorService";
	/** Constant <code>MODULE_UserProvider="UserProvider"</code> **/
	public static final String MODULE_UserProvider = "UserProvider";
	/** Constant <code>MODULE_Migration78="Migration78"</code> **/
	public static final String MODULE_Migration78 = "Migration78";
	/** Constant <code>MODULE_CentricIdentityProvider="CentricIdentityProvider"</code> **/
	public static final String MODULE_CentricIdentityProvider = "CentricIdentityProvider";
	/** Constant <code>MODULE_Migration101="Migration101"</code> **/
	public static final String MODULE_Migration101 = "Migration101";	
	/** Constant <code>MODULE_Migration148="Migration148"</code> **/
	public static final String MODULE_Migration148 = "Migration148";
	/**
	 * These names follow the pattern of the documented constants above: each field's value is the
	 * module name itself.
	 */
	public static final String MODULE_Migration101_97 = "Migration101_97";
	public static final String MODULE_Migration144_149  = "Migration144_149";
	public static final String MODULE_ViewConfig = "ViewConfig";
	public static final String MODULE_DataCleanup = "DataCleanup";
	public static final String MODULE_WBS = "WBS";
	

	
	/**
	 * Constant <code>MODULE_CLASS list of module names.</code>
	 */
	@Retention( RetentionPolicy.SOURCE )
	public @interface MODULE_CLASS {
		
	}
	
	
	/**
	 * The single marker ____PAR1____ marks where the operations go; filling it with a ChangeNode
	 * block for C1 gives the XML header followed by <NODES_OPERATIONS><ChangeNode
	 * URL="C1"></ChangeNode></NODES_OPERATIONS>.
	 */
	public static final String NODES_OPERATIONS_TEMPLATE = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS>____PAR1____</NODES_OPERATIONS>";

	/**
	 * Same as the plain template but with a FormatVersion="2" attribute on the root element.
	 */
	public static final String NODES_OPERATIONS_TEMPLATE_FORMAT_VERSIONS  =  "<?xml version=\"1.0\" encoding=\"utf-8\" ?><NODES_OPERATIONS  FormatVersion=\"2\">____PAR1____</NODES_OPERATIONS>";
	
	/**
	 * Ten markers; argument i of getTemplate fills TEMPLATE_PARAMS[i], so at most ten arguments
	 * can take effect and any beyond that are skipped by the catch below.
	 */
	public static final String TEMPLATE_PARAMS[] = { "____PAR1____","____PAR2____","____PAR3____","____PAR4____","____PAR5____","____PAR6____","____PAR7____","____PAR8____","____PAR9____","____PAR10____"};
	
	/**
	 * Arguments are applied in order, each replacing every occurrence of its own marker, and
	 * values are inserted as given, not escaped. Later passes run over text produced by earlier
	 * ones, so a first argument that itself contains ____PAR2____ has that marker filled by the
	 * second argument. With a null or empty array the template comes back unchanged.
	 */
	public static final String getTemplate(String template, String ... parameters){
		
		if(parameters!=null && parameters.length>0){
			for(int i=0;i<parameters.length;i++){
				// a failing parameter (null or beyond the known placeholders) leaves the template unchanged
				try{
					String param = parameters[i];
					// String.replace already replaces every occurrence, so ret holds the full
					// substitution after this call. A null param makes replace throw
					// NullPointerException, and an index of ten or more throws
					// ArrayIndexOutOfBoundsException.
					String ret = template.replace(Module.TEMPLATE_PARAMS[i], param);
					String pre = template;
					// After the full replace above, the next pass finds nothing, so the loop ends
					// on its second check; for param "x" the text changes once and then stays the
					// same. The contains test stops it from looping without end when a param holds
					// its own marker, since each pass would reinsert it.
					while(!ret.equals(pre) && !param.contains(TEMPLATE_PARAMS[i])){
						pre=ret;
						ret=ret.replace(TEMPLATE_PARAMS[i], param);
					}
					template=ret;
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		}
	    
		return template;
	}
}
