/*
 * Stores recent search queries, each with a second display line, as suggestions; clients saving
 * queries must use this same authority string.
 */
package com.talratix.soft.tdm.providers;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {

	public SearchSuggestionProvider() {
		setupSuggestions("com.talratix.soft.tdm.providers.SearchSuggestionProvider", DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES);
	}

}
