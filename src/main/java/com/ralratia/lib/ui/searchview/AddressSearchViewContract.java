/*
 * Defines the MVP contract between the address search view and its presenter. The view exposes
 * display, focus, animation and prompt operations. The abstract presenter holds the suggestion
 * list, the history, the chosen suggestion and the street-prefix flow. Most presenter methods are
 * package-private, so only classes in this package can implement or call them.
 */
package com.ralratia.lib.ui.searchview;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.ralratia.lib.ui.base.BasePresenter;
import com.ralratia.lib.ui.base.BaseView;

import java.util.List;

public interface AddressSearchViewContract {
	
	interface View extends BaseView<SearchViewModel> {
		
		void clearFocus();
		void clearQueryText();
		void setCursorToStart();
		void swapSuggestions(List<? extends SearchSuggestion> newSuggestions);
		void showProgress();
		void hideProgress();
		void error(String info);
		void animateDown();
		void animateUp();
		void showHistory();
		void displayText(String text);
		void promptStreetPrefix(String streetName);
		void setQueryChangeListener(AddressQueryChangeListener queryChangeListener);
	}
	
	/**
	 * Subclasses must pass the shared SearchViewModel to the BasePresenter constructor.
	 */
	abstract class Presenter extends BasePresenter<SearchViewModel> {
		
		public Presenter(SearchViewModel model) {
			super(model);
		}
		
		abstract void setSuggestionList(List<AddressSuggestion> list);
		abstract List<AddressSuggestion> getSuggestionList();
		abstract List<AddressSuggestion> getHistory();
		abstract void setHistory(List<AddressSuggestion> history);
		/**
		 * Accepts any AddressSuggestion, while the getter below returns an
		 * AddressResolvedSuggestion.
		 */
		abstract void setAddressSuggestion(AddressSuggestion addressReference);
		abstract void clearAddressSuggestion();
		abstract AddressResolvedSuggestion getAddressSuggestion();
		abstract void setQuery(String text);
		abstract void setSuppressQueryChangeListener(boolean debounce);
		abstract boolean isSuppressQueryChangeListener();
		/**
		 * Called by the view's prefix dialog: prefixEntered with non-empty text only,
		 * prefixEntryCancelled on either Cancel button.
		 */
		abstract void prefixEntered(String prefix);
		abstract void prefixEntryCancelled();
		
		/**
		 * Callback that receives the suggestion once an address has been set.
		 */
		public abstract interface AddressSetListener {
			void addressSet(AddressSuggestion queryString);
		}
	}
}
