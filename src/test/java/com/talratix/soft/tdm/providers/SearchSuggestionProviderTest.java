/*
 * Checks that a query saved through SearchRecentSuggestions under the app's provider authority
 * comes back from that provider's suggestion URI when the prefix "mus" is queried. The save
 * happens on its own thread, so the test polls for up to ten seconds, then reads both suggestion
 * text columns.
 */
package com.talratix.soft.tdm.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionProviderTest {

    @Test
    public void savedQueryIsSuggestedBack() throws Exception {
        String authority = "com.talratix.soft.tdm.providers.SearchSuggestionProvider";
        Context app = RuntimeEnvironment.getApplication();
        new SearchRecentSuggestions(app, authority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES
                | SearchRecentSuggestionsProvider.DATABASE_MODE_2LINES).saveRecentQuery("music video", "a second line");

        // The suggest path under the authority. The selection argument "mus" is the typed prefix
        // the saved query must match.
        Uri suggest = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        long end = System.currentTimeMillis() + 10000;
        Cursor cursor;
        // the query is saved on a thread of its own
        while ((cursor = app.getContentResolver().query(suggest, null, null, new String[] {"mus"}, null))
                .getCount() == 0 && System.currentTimeMillis() < end) {
            // Each empty cursor is closed before retrying every 20 ms. If the deadline passes, the
            // last, empty cursor is kept and moveToFirst fails the test.
            cursor.close();
            Thread.sleep(20);
        }
        assertTrue(cursor.moveToFirst());
        assertEquals("music video", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("a second line", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        cursor.close();
    }
}
