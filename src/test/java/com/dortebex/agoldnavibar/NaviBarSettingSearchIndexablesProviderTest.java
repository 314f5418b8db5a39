/*
 * Robolectric test for the settings-search provider: it creates the provider, queries each of its
 * four paths through a content URI and checks both the column sets and the rows returned. The raw
 * path gives a single row whose launch intent targets AgoldKWButtonSwtichActivity, and the
 * site-map path pairs that activity with one parent class. The XML-resource and non-indexable-key
 * paths return correctly shaped but empty cursors. A settings package is then installed without
 * the needed string to check that the screen title stays empty.
 */
package com.dortebex.agoldnavibar;

import static android.provider.SearchIndexablesContract.INDEXABLES_RAW_COLUMNS;
import static android.provider.SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS;
import static android.provider.SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS;
import static android.provider.SearchIndexablesContract.SITE_MAP_COLUMNS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchIndexablesContract;
import android.provider.SearchIndexablesContract.RawData;
import android.provider.SearchIndexablesContract.SiteMapColumns;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NaviBarSettingSearchIndexablesProviderTest {

    @Test
    public void answersTheSettingsSearchQueries() {
        // create() registers the provider under its manifest authority, so the resolver queries
        // built in query() reach it.
        Robolectric.buildContentProvider(NaviBarSettingSearchIndexablesProvider.class).create();
        Application app = RuntimeEnvironment.getApplication();

        Cursor raw = query(SearchIndexablesContract.INDEXABLES_RAW_PATH);
        assertArrayEquals(INDEXABLES_RAW_COLUMNS, raw.getColumnNames());
        assertEquals(1, raw.getCount());
        assertTrue(raw.moveToFirst());
        assertEquals(app.getString(R.string.app_name), text(raw, RawData.COLUMN_TITLE));
        // With no settings package installed, the screen title is the empty string rather than
        // null.
        assertEquals("", text(raw, RawData.COLUMN_SCREEN_TITLE));
        // The icon column holds a drawable resource id, compared as an int.
        assertEquals(R.drawable.ic_sim_tsk, raw.getInt(raw.getColumnIndexOrThrow(RawData.COLUMN_ICON_RESID)));
        assertEquals(Intent.ACTION_MAIN, text(raw, RawData.COLUMN_INTENT_ACTION));
        assertEquals(app.getPackageName(), text(raw, RawData.COLUMN_INTENT_TARGET_PACKAGE));
        assertEquals(AgoldKWButtonSwtichActivity.class.getName(), text(raw, RawData.COLUMN_INTENT_TARGET_CLASS));
        assertEquals("navigation_bar_setting_key", text(raw, RawData.COLUMN_KEY));
        raw.close();

        Cursor pairs = query(SearchIndexablesContract.SITE_MAP_PAIRS_PATH);
        assertArrayEquals(SITE_MAP_COLUMNS, pairs.getColumnNames());
        assertEquals(1, pairs.getCount());
        assertTrue(pairs.moveToFirst());
        assertEquals("com.dortebex.settings.SmartAssistantSettings", text(pairs, SiteMapColumns.PARENT_CLASS));
        assertEquals(AgoldKWButtonSwtichActivity.class.getName(), text(pairs, SiteMapColumns.CHILD_CLASS));
        pairs.close();

        Cursor xml = query(SearchIndexablesContract.INDEXABLES_XML_RES_PATH);
        assertArrayEquals(INDEXABLES_XML_RES_COLUMNS, xml.getColumnNames());
        // Both remaining cursors carry the contract's full column list even with no rows.
        assertEquals(0, xml.getCount());
        xml.close();
        Cursor keys = query(SearchIndexablesContract.NON_INDEXABLES_KEYS_PATH);
        assertArrayEquals(NON_INDEXABLES_KEYS_COLUMNS, keys.getColumnNames());
        assertEquals(0, keys.getCount());
        keys.close();

        // Installed, but without the title string: the title stays empty.
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        shadowOf(app.getPackageManager()).installPackage(settings);
        raw = query(SearchIndexablesContract.INDEXABLES_RAW_PATH);
        assertTrue(raw.moveToFirst());
        assertEquals("", text(raw, RawData.COLUMN_SCREEN_TITLE));
        raw.close();
    }

    private static Cursor query(String path) {
        // The path is appended to the provider's authority.
        Uri uri = Uri.parse("content://com.dortebex.agoldnavibar.search/" + path);
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow fails the test on a missing column instead of returning -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
