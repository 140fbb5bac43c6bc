/*
 * Shows saved payment cards in a RecyclerView. Each row gets a brand image and name, the expiry,
 * the last four digits, and a warning icon that is visible only for test cards. The adapter keeps
 * the list it was given and reads it on every bind, so a caller that wants new data builds a new
 * adapter. Tapping a row passes that card to the one Listener, which decides what happens next.
 */
package com.ralratia.lib.ui.creditcard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.joanzapata.iconify.widget.IconTextView;
import com.ralratia.lib.R;
import com.ralratia.lib.ui.util.PaymentDisplayUtil;

import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.ViewHolder> {

    private List<PCreditCardDetails> cards;
    private Listener listener;
    private Context context;

    public CardListAdapter(Context context, List<PCreditCardDetails> cards) {
        this.context = context;
        this.cards = cards;
    }

    public void setOnClickListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.credit_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The card is captured as final so the click lambda below keeps this row's card rather
        // than looking it up by position later.
        final PCreditCardDetails card = cards.get(position);
        holder.cardType.setImageResource(PaymentDisplayUtil.getCardDrawable(card.getBrand()));
        holder.cardTypeText.setText(card.getBrand());
        holder.expiryText.setText(context.getString(R.string.card_expiry, card.getExpMonth(), card.getExpYear()));
        // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not the
        // card is a test card.
        holder.warningImage.setVisibility(card.getIsTest() ? View.VISIBLE : View.INVISIBLE);
        holder.last4Text.setText(context.getString(R.string.card_last4, card.getLast4()));
        // The listener field is read when the row is tapped, not when it is bound, so the listener
        // set most recently is the one called.
        holder.baseView.setOnClickListener(v -> listener.promptDelete(card));
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Receives the card of the tapped row.
     */
    public interface Listener {
        void promptDelete(PCreditCardDetails card);
    }


    /**
     * Caches the row's child views once at creation, so binding does not repeat findViewById for
     * every row shown.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        View baseView;
        ImageView cardType;
        TextView cardTypeText;
        TextView expiryText;
        IconTextView warningImage;
        TextView last4Text;

        ViewHolder(View itemView) {
            super(itemView);
            baseView = itemView;
            cardType = itemView.findViewById(R.id.credit_card_image);
            cardTypeText = itemView.findViewById(R.id.credit_card_type_text);
            expiryText = itemView.findViewById(R.id.credit_card_expiry_text);
            warningImage = itemView.findViewById(R.id.credit_card_warning_icon);
            last4Text = itemView.findViewById(R.id.credit_card_last4_text);
        }

    }
}
