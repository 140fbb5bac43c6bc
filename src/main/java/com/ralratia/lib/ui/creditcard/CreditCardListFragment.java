/*
 * Screen that lists saved cards, opens the add-card screen and asks for confirmation before
 * removing a card. The presenter is created once in onCreate, attached in onResume, detached in
 * onPause and released in onDestroy, so list updates reach displayCardList while it is attached.
 * Each list replaces the adapter and switches between the list and an empty-list message. A tap on
 * a row opens a confirm dialog whose positive button passes the card to cardRemoveAction. Removal
 * and retrieval failures come back as error dialogs.
 */
package com.ralratia.lib.ui.creditcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;
import com.ralratia.lib.R;
import com.ralratia.lib.ui.RalraTiaFragment;

import java.util.List;

public class CreditCardListFragment extends RalraTiaFragment<CreditCardListModel> implements CardListContract.View {
    private IconButton addButton;
    IconTextView emptyText;
    private RecyclerView cardList;
    private CardListAdapter adapter;
    private CardListContract.Presenter presenter;

    /**
     * Shared by every adapter built in displayCardList. Cancel only dismisses the dialog, and the
     * card is removed only after the confirm button is pressed.
     */
    private CardListAdapter.Listener itemClickListener = card -> {
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                .setTitle(R.string.dialog_title_delete_confirm)
                .setMessage(R.string.dialog_card_remove_confirm)
                .setNegativeButton(R.string.button_cancel, (dialog1, which) -> dialog1.dismiss())
                .setPositiveButton(R.string.button_confirm, (dialog12, which) -> presenter.cardRemoveAction(card))
                .create();
        dialog.show();
    };

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.CARD_FRAGMENT;
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_card_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, which runs before onCreateView and onResume, so the presenter exists
        // by the time the lifecycle methods below call it.
        presenter = new CreditCardListPresenter(this,
                getRalraTiaApplication().getPaymentManager(),
                this.getModel()
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_list, container, false);

        addButton = view.findViewById(R.id.button_card_add);
        addButton.setOnClickListener((addView) -> pushFragment(new RegisterCardFragment()));

        cardList = view.findViewById(R.id.card_list);
        cardList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        cardList.setLayoutManager(layoutManager);

        emptyText = view.findViewById(R.id.empty_list_item);
        return view;
    }

    @Override
    public void displayCardList(List<PCreditCardDetails> cards) {
        // A list delivered while the screen is not resumed is ignored, and the views are left as
        // they are.
        if (!isResumed()) {
            return;
        }
        // Clears the old adapter's listener before it is replaced, so the discarded adapter no
        // longer points at this fragment's click handler.
        if (adapter != null) {
            adapter.setOnClickListener(null);
        }
        // A new adapter for each list makes the RecyclerView bind every row again. The adapter
        // shares the caller's list instead of copying it.
        adapter = new CardListAdapter(getActivity(), cards);
        adapter.setOnClickListener(itemClickListener);
        cardList.setAdapter(adapter);

        // show/hide relevant options
        cardList.setVisibility(cards.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        // With 0 cards, the list is hidden and the empty message is shown. With 1 or more cards,
        // it is the other way round.
        emptyText.setVisibility(cards.size() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void informCardRemoveError() {
        // The dialog is shown only while the screen is resumed. An error that arrives in the
        // background is dropped and not shown later.
        if (isResumed()) {
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_card_remove_error)
                    .setNeutralButton(R.string.button_ok, (dialog1, which) -> dialog1.dismiss())
                    .create();
            dialog.show();
        }
    }

    @Override
    public void informCardListRetrievalError() {
        if (isResumed()) {
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_Light_Dialog)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_card_list_error)
                    .setNeutralButton(R.string.button_ok, (dialog1, which) -> dialog1.dismiss())
                    .create();
            dialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching after super.onPause stops list updates while the screen is not in front.
        presenter.onViewDetached();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onViewAttached();
    }

    @Override
    public void onDestroy() {
        // The presenter is released before the fragment's own teardown runs.
        presenter.onViewDestroyed();
        super.onDestroy();
    }

}
