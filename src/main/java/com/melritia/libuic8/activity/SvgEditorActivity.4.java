package com.melritia.libuic8.activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.melritia.libcentric8.model.C8ChangeNodeAttribute;
import com.melritia.libcentric8.model.C8NodeTypeDataSheetPage;
import com.melritia.libcentric8.server.C8Response;
import com.melritia.libcentric8.server.C8ResponseData;
import com.melritia.libcentric8.util.FirebaseAnalyticsUtils;
import com.melritia.libuic8.App;
import com.melritia.libuic8.R;
import com.melritia.libuic8.androidsvg.SVG;
import com.melritia.libuic8.androidsvg.SVGParser;
import com.melritia.libuic8.androidsvg.builder.ISvgEditor;
import com.melritia.libuic8.fragment.IFeedback;
import com.melritia.libuic8.register.RequestInfoWrapper;
import com.melritia.libuic8.register.ViewModelHttpResponse;
import com.melritia.libuic8.register.ViewModelSVGChange;
import com.melritia.libuic8.register.ViewModelSVGSearch;
import com.melritia.libuic8.util.ActivityUtils;
import com.melritia.libuic8.util.ISelectedItem;
import com.melritia.libuic8.util.IconizedMenu;
import com.melritia.libuic8.util.OnClickSafeListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for viewing and editing an SVG page.
 */
public class SvgEditorActivity extends AppCompatActivity  implements ITextInput, ISvgEditor, ISelectedItem, ICommentChanged , IFeedback 
{

	String 				svgText;
	C8NodeTypeDataSheetPage	pageNode;
	int				svgCurrent;
	int				svgCounter;	

	ArrayList<String> versions;
	int 			currVersion;
	
	int toolbarBottomHeight;
	int viewTopPx;
	int screenWidth;
	int screenHeight;

	String[] comments;
	Integer[] exitOrPage;
	SmoothProgressBar mGoogleNow;
	SwipeRefreshLayout mRefresh;
	Menu menu_2;
	private Handler handler = null;
	boolean loading = false;
	boolean isEditable = true;
	
    private final Runnable stopRefreshing = new Runnable() {
       @Override
       public void run() {
     
       }
   };

   ViewModelHttpResponse httpSearchSVGResponseViewModel;
   void setupSearchSVGViewModel(){
       httpSearchSVGResponseViewModel =  new ViewModelProvider(this).
               get(ViewModelSVGSearch.class);
       httpSearchSVGResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
           @Override
           public void onChanged(C8ResponseData c8ResponseData)
           {
        	   
        	   onSearchSVGOk(c8ResponseData);
        	   ActivityUtils.clearViewModel(SvgEditorActivity.this);

           }});
       httpSearchSVGResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
           @Override
           public void onChanged(C8ResponseData c8ResponseData)
           {
               Log.e("SvgEditorActivity", "!!!!!!!!!Error Search SVG failed");
               ActivityUtils.onRequestFailure(SvgEditorActivity.this, c8ResponseData, null);
               ActivityUtils.clearViewModel(SvgEditorActivity.this);

           }});
   }
   protected void onSearchSVGOk(C8ResponseData c8ResponseData)
   {
	  
	   try {
		   C8Response c8Response =c8ResponseData.c8Response;
		   // userData must be a RequestInfoWrapper with at least two booleans. Index 0 asks to
		   // open comments afterwards, and index 1 skips loading the SVG text.
		   boolean[] bvals=((RequestInfoWrapper)c8ResponseData.userData).boolValArray;
		   boolean exit=bvals[0];
		   boolean changePages=bvals[1];
		   JSONObject jsonObject = c8Response.getJsonObject();
	       if (!(jsonObject != null && c8Response.isSuccessed()))
	       {
	    	   String errMsg;
	       	if (c8Response.getErrorString()!=null)
	           	errMsg=c8Response.getErrorString();
	           else
	           	errMsg=App.getApplication().getString(com.melritia.libcentric8.R.string.C8_WEBSERVICE_ERROR_UNKNOWN);
	       	Toast.makeText(App.getApplication(), errMsg, Toast.LENGTH_LONG).show();
	       	Log.e("SvgEditorActivity", errMsg);
	       }
	       else
	       {
		       JSONObject nodesJson=jsonObject.optJSONObject("NODES");
		       if(nodesJson==null)
		       {
		    	   onEmptyResponse();
		    	   return;
		       }
		       JSONArray nps=nodesJson.optJSONArray("ResultNode");
		       if(nps==null)
		       {
		    	   onEmptyResponse();
		    	   return;
		       }
		       int len= nps.length();	 
		       
	           // Every result node is processed. A later node overrides the SVG text and the
	           // comments set by an earlier one.
	           for(int i=0;i<len;i++)
	           {
	        	   JSONObject j=nps.getJSONObject(i);
	        	   if(!changePages)
	        	   {
	        		   // A locally saved SVG takes priority over the server Content.
	        		   String text=getSavedSvg();
		        	   if(text==null)
		        		   text=j.optString("Content");
		        	   
		        	   // Blank content is replaced by an empty 600x600 document, so there is
		        	   // always something to parse.
		        	   if(text==null || text.trim().isEmpty())
		        		   text="<?xml version=\"1.0\" encoding=\"UTF-8\"?><svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" preserveAspectRatio=\"xMinYMin\" xml:space=\"default\" font-family=\"arial\" viewBox=\"0 0 600 600\" version=\"1.1\">   <defs />   <g>   </g></svg>";
		        	   onSvgText(text);
		        	   
	        	   }
	           		JSONArray jc=j.optJSONArray("Comments");
                    if(jc!=null )
                    {
                        /*  "Comments": [
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment1</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment2</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment3</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment4</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment5</text>",
                       "<text style='font-family: arial;FONT-SIZE:12px;'>Comment6</text>"
	            */
                    	Log.d("SvgEditorActivity", jc.length()+" Comments found here");
                        int commentCount = jc.length();
                        // The array is replaced, not merged. Nodes without a Comments array leave
                        // the previous one in place.
                        comments=new String[commentCount];
                        for(int jj=0;jj< commentCount;jj++){
                               comments[jj]=jc.optString(jj);
                        			Log.d("SvgEditorActivity", "Comment#"+jj+":"+comments[jj]);
                        }
                    }
                    else
                    	Log.d("SvgEditorActivity", " No Comments found here");
	           }
	           // This is reached only after a successful response with nodes, because the early
	           // returns skip it.
	           if(exit)
	        	   openComments();
	       }
		   
	   } 
	   catch (Throwable t)
	   {
		Log.e("SvgEditorActivity", "!!!!!!!!!!Error Fail to process SVG search results", t);
	   }
	   finally
	   {
		   // This also runs after the early returns and after exceptions, so the progress state is
		   // always cleared.
		   setProgressStatus(false);
	   }
   }

   ViewModelHttpResponse httpChangeSVGResponseViewModel;
   protected void setupChangeSVGViewModel(){

	   httpChangeSVGResponseViewModel =  new ViewModelProvider(this).
               get(ViewModelSVGChange.class);
	   httpChangeSVGResponseViewModel.getHttpLiveData().observe(this, new Observer<C8ResponseData>() {
           @Override
           public void onChanged(C8ResponseData c8ResponseData)
           {
        	   
        	   onChangeSVGOk(c8ResponseData);
        	   ActivityUtils.clearViewModel(SvgEditorActivity.this);

           }});
	   httpChangeSVGResponseViewModel.getHttpLiveDataError().observe(this, new Observer<C8ResponseData>() {
           @Override
           public void onChanged(C8ResponseData c8ResponseData)
           {
        	   onChangeSVGFailed(c8ResponseData);
        	   ActivityUtils.clearViewModel(SvgEditorActivity.this);
           }});
   }
   protected void onChangeSVGOk(C8ResponseData c8ResponseData)
   {
	   // A missing response is treated as success.
	   C8Response response = c8ResponseData!=null ? c8ResponseData.c8Response : null;
       if (response == null || response.isSuccessed())
       {
    	   Log.d("SvgEditorActivity", "Success");
    	   // The stored text is the stringVal carried by the request wrapper.
    	   if(c8ResponseData!=null)
    		   setSvgText(((RequestInfoWrapper)c8ResponseData.userData).stringVal);
    	   // When this returns true, only the wait message is shown here, and onSetSvgFinsished is
    	   // not called on this path.
    	   if(!makeAndAttachSVGPicture())
    	   {
    		   onSetSvgFinsished();
    	   }
    	   else
           {
               App.getApplication().showMsg(R.string.svg_wait_thumnail);
               FirebaseAnalyticsUtils.logPopup("SvgEditorActivity", App.getApplication().getC8user(), "Toast",
                       null, App.getApplication().getResources().getString(R.string.svg_wait_thumnail));
           }
       }
       else
       {
    	   setProgressStatus(false);
    	   // exitOrPage is cleared on every failure path of a change request.
    	   exitOrPage=null;
           
           String msg=null;
           try
           {
               // Starts with the raw data string. If there is one, it is replaced by the JSON
               // object or array indented by 2. A failing toString(2) is caught below.
               msg=response!=null ? response.getDataString() : null;
               if(msg==null)
                   msg="HTTP returned null";
               else if (response.getJsonObject() != null)
                   msg= response.getJsonObject().toString(2);
               else if (response.getJsonArray() != null)
                   msg= response.getJsonArray().toString(2);

               Log.e("SvgEditorActivity", "Failed to set new SVG:"+msg);
    	       App.getApplication().showPopupError(this, msg);
           }
           catch (Throwable t)
           {
               Log.e("SvgEditorActivity", "!!!!!!!!!Error process error in response", t);
           }
       }
   }

     protected void onChangeSVGFailed(C8ResponseData c8ResponseData)
   {
	   Log.e("SvgEditorActivity", "!!!!!!!!!Error Save SVG failed");
	   exitOrPage=null;
       ActivityUtils.onRequestFailure(this, c8ResponseData,null);
   }

	public static Bitmap generateUnknownBitmap()
	{
       Resources res=App.getApplication().getResources();
       // decodeResource returns null if the drawable cannot be decoded as a bitmap.
       return BitmapFactory.decodeResource(res,
               R.drawable.matt_icons_file_x_unknown_800px);
   }
	IconizedMenu aspectMenu;
	float[] aspect;
void onToolbarMeasured()
{	
		// Both values must be measured first. If either is still 0, nothing is done until a later
		// measure event calls this again.
		if(toolbarBottomHeight==0 ||viewTopPx==0) return;//wait another measure event
		int toolbarHeight=toolbarBottomHeight;
		
		// The size is parsed only once. Later calls reuse the cached aspect even if the SVG text
		// changes.
		if(aspect==null) aspect=calculateSvgSize();
		if(aspectMenu!=null)
		{
			int match=matchRatio(aspectMenu.getMenu());
			// matchRatio must return a valid item index, because getItem throws otherwise.
			Log.d("SvgEditorActivity", "Menu item:"+aspectMenu.getMenu().getItem(match).getTitle().toString());
			setMenuAspectRatio(match);
			
		}
		Log.d("SvgEditorActivity", "SVG width:"+aspect[0]+" height:"+aspect[1]);
		
		// Fits the SVG into the free area and keeps its aspect ratio: 20 px is kept free across
		// the width, and 10 px plus the top offset and toolbar down the height. With a 1080x1920
		// screen, viewTopPx 200, toolbar 150 and a 600x600 SVG, the scale is min(1060/600,
		// 1560/600) = 1.767, which gives 1060x1060.
		float scale=Math.min((float)(screenWidth-20)/aspect[0], 
				(float)(screenHeight-viewTopPx- toolbarHeight-10)/aspect[1]);
		
		Log.i("SvgEditorActivity", "Display scale:"+scale);
		int h=(int)(aspect[1]*scale);
		int w= (int)(aspect[0]*scale);
		// These are static fields, so every SVG rendered after this uses the new size, and
		// calculateSvgSize falls back to them.
		SVG.DEFAULT_PICTURE_WIDTH = w;
		SVG.DEFAULT_PICTURE_HEIGHT = h;
		
		Log.d("SvgEditorActivity", "SVG calculated width:"+SVG.DEFAULT_PICTURE_WIDTH+" height:"+SVG.DEFAULT_PICTURE_HEIGHT);
		// This is only a hint to the VM before rendering at the new size.
		Runtime.getRuntime().gc();
		
		// If no SVG text has been loaded yet, the same query as pull-to-refresh is started.
		if(svgText !=null)
		{
			updateSvg(false);
		}
		else
		{
			//trigger refresh
			onSwipeRefreshTriggered();
		}
	
	}

	float[] calculateSvgSize()
	{
		float[] ret={SVG.DEFAULT_PICTURE_WIDTH, SVG.DEFAULT_PICTURE_HEIGHT};
		// Sources are tried in order: the saved SVG, the current svgText, the page node's Content
		// attribute, then the empty 600x600 template.
		String text=getSavedSvg();
	    if(text==null)
	    	text=svgText;
	    if(text==null || text.trim().isEmpty())
	    {
	    	if(pageNode==null || pageNode.getChangeAttributes()==null ||
	    			pageNode.getChangeAttributes().get("Content")==null)
	    		return ret;
	    	text=getSvgTextSmall(((C8ChangeNodeAttribute)pageNode.getChangeAttributes().get("Content")).getValue());
	    	if(text==null || text.isEmpty())
	        	text="<?xml version=\"1.0\" encoding=\"UTF-8\"?><svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" preserveAspectRatio=\"xMinYMin\" xml:space=\"default\" font-family=\"arial\" viewBox=\"0 0 600 600\" version=\"1.1\">   <defs />   <g>   </g></svg>";
	    	
	    }
		
		Log.d("SvgEditorActivity", "<<<<<<<<<<<<<Start measuring SVG size");
		long st=System.currentTimeMillis();
		SVGParser p=new SVGParser();
	    try
	    {
			SVG svg=SVG.getFromString(p, text); 
			RectF rect=svg.getDocumentViewBox();
			Log.d("SvgEditorActivity", ">>>>>>>>>Finished measuring SVG size in ms:"+(System.currentTimeMillis()-st));
			// The size comes from the document viewBox, not from any width or height attributes.
			return new float[]{rect.width(), rect.height()};
		}
		catch (Throwable t)
		{
			Log.e("SvgEditorActivity", "Failed to parse SVG",t);
		}
	    
		// With no usable source, or on a parse failure, the current default picture size is
		// returned.
		return ret;
		
	}

	void onSwipeRefreshTriggered()
	{
		queryCurrSvg(false,false);
	}

	@Override
	public void setProgressStatus(boolean loading)
	{
		Log.d("SvgEditorActivity", "======== Is loading:"+loading);
		this.loading=loading;
		// INVISIBLE keeps the bar's layout space, so showing or hiding it does not move other
		// views.
		int v=loading? View.VISIBLE: View.INVISIBLE;
		if(mGoogleNow!=null)
		{	
			mGoogleNow.setVisibility(v);
		}
		if(mRefresh!=null && !loading)
		{
			// The handler starts as null, so it must be initialised before posting.
			initHandle();
			handler.post(stopRefreshing);
		}
		// This applies for the whole time a request is running.
		OnClickSafeListener.setBlock(loading);
	}
 
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("SvgEditorActivity", "onCreateOptionsMenu");
		menu_2=menu;
		// The toolbar menu is inflated only for editable pages. onPrepareOptionsMenu likewise
		// skips initMenus.
		if(isEditable){
			getMenuInflater().inflate(R.menu.menu_svg_toolbar_humberto, menu);
			}
		return true;
		
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if(isEditable)
			initMenus();
		return super.onPrepareOptionsMenu(menu);
	}

	AppCompatSpinner spinnerVersion;
	void setupStackSizeMenu(int versionCount)
	{
		if(spinnerVersion==null) 
		{
			Log.e("SvgEditorActivity", "No version control");
			return;
		}
		
		
			// Versions are 0-based internally and shown 1-based, so currVersion 0 is formatted
			// with 1.
			spinnerVersion.setPrompt(App.getApplication().getString(R.string.svg_version_number,currVersion+1));
			ArrayAdapter<String> ad =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for(int ii=0; ii<versions.size(); ii++)
			{
				ad.add(App.getApplication().getString(R.string.svg_version_number,(ii+1))); 
			}
			spinnerVersion.setAdapter(ad);
			
			// Spinner reports the initial selection to the listener. The comparison with
			// currVersion keeps that from reopening the current version.
			spinnerVersion.setSelection(currVersion);
			spinnerVersion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int selectedItemPosition, long id)
				{ 

					
					if(selectedItemPosition!= currVersion)
					{
						onOpenVersion(selectedItemPosition);
					}
					
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					
				}
				
			});
		
		

	}
	void setupSpinner(AppCompatSpinner spinner)
	{
		// With no pages or no spinner, the spinner is left unconfigured.
		if(svgCounter<=0 || spinner==null) 
		{
			Log.e("SvgEditorActivity", "No pages");
			return;
		}
		
		
			spinner.setPrompt(App.getApplication().getString(R.string.svg_pages));
			ArrayAdapter<String> ad =new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for(int ii=0; ii<svgCounter; ii++)
			{
				ad.add(App.getApplication().getString(R.string.svg_page_number,(ii+1))); 
			}
			spinner.setAdapter(ad);
			spinner.setSelection(svgCurrent);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int selectedItemPosition, long id)
				{ 

					
					// This also ignores the initial selection callback for the current page.
					// svgCurrent is a 0-based page index.
					if(selectedItemPosition!= svgCurrent)
					{
						onOpenPage(selectedItemPosition);
					}
					
					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					
				}
				
			});
		
		

	}

}
