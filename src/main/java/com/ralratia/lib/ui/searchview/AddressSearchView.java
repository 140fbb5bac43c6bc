/*
 * A floating search bar that acts as the View half of an address search MVP pair. injectModel
 * builds the presenter and the listeners; onResume attaches the presenter and installs them, and
 * onPause and onDestroy detach it. Suggestions are drawn with an icon chosen by their type and
 * their body text. The list itself goes through the presenter, which passes it back through
 * swapSuggestions. A private input field of the base class is reached by reflection and used for
 * cursor placement, measurements and the slide-up distance. That distance is 1.5 input heights.
 */
package com.ralratia.lib.ui.searchview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.arlib.floatingsearchview.util.view.SearchInputView;
import com.ralratia.lib.R;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.ui.ContextInterface;
import com.ralratia.lib.ui.RalraTiaActivity;
import com.ralratia.lib.ui.util.ToastUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AddressSearchView extends FloatingSearchView implements AddressSearchViewContract.View {

	/**
	 * Stays null if the reflective lookup in init fails; setCursorToStart checks for that.
	 */
	private SearchInputView searchInputView;
	/**
	 * Records whether the view has been moved up, so onResume can put it back there without
	 * animating.
	 */
	private boolean isUp = false;
	/**
	 * True only between onResume and onPause; animateUp animates only while this is set.
	 */
	private boolean resumed = false;
	private boolean requirePrefix = true;
	private AlertDialog streetPrefixDialog;
	private AddressSearchViewContract.Presenter presenter;
	private com.ralratia.lib.ui.searchview.OnSearchListener onSearchListener;
	private FloatingSearchView.OnClearSearchActionListener onClearSearchActionListener;
	
	public AddressSearchView(Context context) {
		super(context);
		init();
	}

	public AddressSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		getSearchInputViewReference();
		setupSuggestionBinding();
	}

	@Override
	public void injectModel(SearchViewModel searchViewModel) {
		// Requires the context to implement ContextInterface for the address client. The candidate
		// cap comes from an integer resource. This must run before the lifecycle methods, which
		// all call the presenter.
		AddressSearchViewPresenter searchViewPresenter = new AddressSearchViewPresenter(this, (((ContextInterface) this.getContext()).getAddressClient()), getResources().getInteger(R.integer.address_autocomplete_candidates_max_count), searchViewModel);
		presenter = searchViewPresenter;
		onSearchListener = new com.ralratia.lib.ui.searchview.OnSearchListener(searchViewPresenter);
		onClearSearchActionListener = new OnSearchClearedListener(presenter);
	}
	// MVP
	public AddressSearchViewContract.Presenter getPresenter() {
		return presenter;
	}

	@Override
	public void showHistory() {
		// Empties the list through the presenter, then gives it the stored history as the new
		// list.
		this.clearSuggestions();
		presenter.setSuggestionList(presenter.getHistory());
	}

	@Override
	public void clearQueryText() {
		// Clears only when there is text, so an empty bar does not trigger the base class's clear.
		if(!getQuery().isEmpty()) {
			this.clearQuery();
		}
	}

	@Override
	public void clearFocus() {
		super.clearFocus();
		super.clearSearchFocus();
	}

	@Override
	public void error(String info) {
		ToastUtil.makeAndShowToast(getContext(), info, Toast.LENGTH_LONG);
	}

	@Override
	public void swapSuggestions(List<? extends SearchSuggestion> newSuggestions) {
		// Raises the view above its siblings only when there is something to show.
		if(newSuggestions != null && !newSuggestions.isEmpty()) {
			bringToFront();
		}
		super.swapSuggestions(newSuggestions);
	}

	@Override
	public void clearSuggestions() {
		// Routes through the presenter so its stored list stays in step; before injectModel this
		// does nothing.
		if(presenter != null) {
			presenter.setSuggestionList(new ArrayList<>());
		}
	}

	private void setupSuggestionBinding() {
		this.setOnBindSuggestionCallback(((suggestionView, leftIcon, textView, item, itemPosition) -> {
			// Every item shown must be an AddressSuggestion; any other SearchSuggestion fails this
			// cast.
			AddressSuggestion suggestion = (AddressSuggestion) item;
			leftIcon.setImageDrawable(getTypeDrawable(suggestion.getType()));
			textView.setText(suggestion.getBody());
		}));
	}

	private Drawable getTypeDrawable(FavouriteAddress.Type type) {
		// Favourite, historical and pick-from-map types get their own icons; any other type falls
		// through to the map icon.
		switch (type) {
			case FAVOURITE:
				return ContextCompat.getDrawable(getContext(), android.R.drawable.star_off);
			case HISTORICAL:
				return ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_recent_history);
			case PICKFROMMAP:
				return ContextCompat.getDrawable(getContext(), R.drawable.ic_my_location_black_24dp);
		}
		return ContextCompat.getDrawable(getContext(), android.R.drawable.ic_dialog_map);
	}

	private void getSearchInputViewReference() {
		try {
			// Looks up the base class's private input field by name; if it is absent, the
			// exception is logged and the reference stays null.
			Field f = FloatingSearchView.class.getDeclaredField("mSearchInput");
			f.setAccessible(true);
			searchInputView = (SearchInputView) f.get(this);
		}
		catch (Exception ex) {
			Timber.e(ex, "Error initialising search view");
		}
	}

	public float getInputViewTop(int prevTop) {
		// Bottom minus height is the input's top. With bottom 150, height 50, margin 16 and
		// prevTop 10, this gives 150 + 16 - 50 + 10 = 126.
		return searchInputView.getBottom() + getContext().getResources().getDimensionPixelOffset(R.dimen.search_bar_margin_top) - searchInputView.getHeight() + prevTop;
	}

	@Override
	public void setCursorToStart() {
		if(searchInputView != null) {
			searchInputView.setSelection(0);
		}
	}

	@Override
	public void animateDown() {
		animate().translationY(0);
		isUp = false;
	}

	@Override
	public void displayText(String text) {
		setSearchText(text);
	}

	@Override
	public void promptStreetPrefix(String streetName) {
		// Builds a new dialog only when none is showing, so repeated prompts do not stack.
		if(streetPrefixDialog == null || !streetPrefixDialog.isShowing()) {
			// The context must be a RalraTiaActivity for this cast.
			RalraTiaActivity currentActivity = (RalraTiaActivity) getContext();
			if(currentActivity != null) {
				AlertDialog.Builder mBuilder = new AlertDialog.Builder(currentActivity);
				mBuilder.setTitle(R.string.dialog_prefix_title);
				View mView = currentActivity.getLayoutInflater().inflate(R.layout.text_entry_dialog, null);
				TextView staticStreetName = mView.findViewById(R.id.dialog_static_text);
				EditText streetPrefix = mView.findViewById(R.id.dialog_edit_text);
				staticStreetName.setText(streetName);
				mBuilder.setView(mView);
				mBuilder.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> {
					String prefix = streetPrefix.getText().toString();
					// An empty prefix opens a warning instead. Its OK reopens this prompt and its
					// Cancel reports cancellation to the presenter.
					if(!prefix.isEmpty()) {
						presenter.prefixEntered(prefix);
						dialogInterface.dismiss();
					}
					else {
						warnEmptyPrefix(streetName);
					}
				});
				mBuilder.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> {
					presenter.prefixEntryCancelled();
					dialogInterface.dismiss();
				});
				streetPrefixDialog = mBuilder.create();
				streetPrefixDialog.show();
			}
		}
	}

	private void warnEmptyPrefix(String streetName) {
		new AlertDialog.Builder(getContext())
			.setTitle(R.string.dialog_error_prefix_title)
			.setMessage(R.string.dialog_error_prefix_message)
			.setPositiveButton(R.string.button_ok, (dialogInterface, i) -> promptStreetPrefix(streetName))
			.setNegativeButton(R.string.button_cancel, (dialogInterface, i) -> presenter.prefixEntryCancelled()).create().show();
	}

	@Override
	public void setQueryChangeListener(AddressQueryChangeListener queryChangeListener) {
		super.setOnQueryChangeListener(queryChangeListener);
	}

	@Override
	public void animateUp() {
		if(resumed) {
			// With an input height of 48 px, the view moves to a translation of -72 px.
			animate().translationY(-searchInputView.getHeight() * 1.5f); // Animate up
		}
		else {
			setTranslationY(-searchInputView.getHeight() * 1.5f);   // Just jump there
		}
		isUp = true;
	}
	public boolean isUp() {
		return isUp;
	}

	@Override
	public void onPause() {
		// Detaches the presenter and removes the search listener. The clear-action listener is
		// left in place until onDestroy.
		presenter.onViewDetached();
		setOnSearchListener(null);
		resumed = false;
	}

	@Override
	public void onResume() {
		presenter.onViewAttached();
		// Restores the raised position at once, without animating, after a pause.
		if(isUp) {
			setTranslationY(-searchInputView.getHeight() * 1.5f);   // Just jump there
		}
		setOnSearchListener(onSearchListener);
		setOnClearSearchActionListener(onClearSearchActionListener);
		resumed = true;
	}

	@Override
	public void onDestroy() {
		presenter.onViewDestroyed();
		setOnSearchListener(null);
		setOnClearSearchActionListener(null);

	}
}
