/*
 * Gives the system settings search one navigation bar entry and one site map link, and offers no
 * XML resources or non-indexable keys. queryRawData builds a single row whose screen title is read
 * by name from the settings package's resources through getTitleString. The site map pair places
 * the same activity under the parent class name that the raw row gives as its class. Every query
 * builds a fresh cursor, and no state is kept between calls.
 */
package com.dortebex.agoldnavibar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.SearchIndexablesContract;
import android.provider.SearchIndexablesProvider;

public class NaviBarSettingSearchIndexablesProvider extends SearchIndexablesProvider {
    @Override
    public boolean onCreate() {

        // There is nothing to set up, and returning true reports that the provider started.
        return true;
    }

    @Override
    public Cursor queryXmlResources(String[] projection) {
        // An empty cursor with the XML column layout means no XML resources are indexed.
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS);
       
        return cursor;
    }

    @Override
    public Cursor queryRawData(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.INDEXABLES_RAW_COLUMNS);
        // The title comes from the settings package's resources and is empty when that package is
        // not installed or lacks the string.
        String stitle = getTitleString(getContext().getPackageManager() , "com.android.settings" , "smart_assistant_title") ;     

        // Sixteen columns; the last two stay null
        Object[] ref = new Object[] {
                1,
                getContext().getResources().getString(R.string.app_name),
                "" ,
                "" ,
                "",
                "",
                stitle,
                "com.dortebex.settings.SmartAssistantSettings",
                R.drawable.ic_sim_tsk,
                Intent.ACTION_MAIN,
                getContext().getPackageName(),
                AgoldKWButtonSwtichActivity.class.getName(),
                "navigation_bar_setting_key",
                0,
                null,
                null
               
        };
        
        // The cursor holds exactly one row, so search gets a single entry.
        cursor.addRow(ref);
        return cursor;
    }

    @Override
    public Cursor queryNonIndexableKeys(String[] projection) {
        // Staying empty means no keys are excluded from search.
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS);

        return cursor;
    }

    @Override
    public Cursor querySiteMapPairs() {
        MatrixCursor cursor = new MatrixCursor(SearchIndexablesContract.SITE_MAP_COLUMNS);
        // This is the only pair, linking the parent class name to the activity.
        cursor.newRow()
                .add(SearchIndexablesContract.SiteMapColumns.PARENT_CLASS,
                        "com.dortebex.settings.SmartAssistantSettings")
                .add(SearchIndexablesContract.SiteMapColumns.CHILD_CLASS,
                        AgoldKWButtonSwtichActivity.class.getName());       

        return cursor;
    }

    // Reads a string resource by name from another installed package
    private String getTitleString(PackageManager packageManager, String packageName , String resName){
        String title = "";
        // A missing package or a missing string both leave the empty default.
        try {                
                Resources res = packageManager.getResourcesForApplication(packageName);
                // getIdentifier returns 0 for an unknown name, and getString(0) then throws
                // Resources.NotFoundException, which the catch handles.
                int titleId = res.getIdentifier(resName , "string", packageName );
                title = res.getString(titleId);
          } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
             // After the trace is printed, the title keeps its empty default.
             e.printStackTrace();
        }
        return title;
       
    }
                

}
