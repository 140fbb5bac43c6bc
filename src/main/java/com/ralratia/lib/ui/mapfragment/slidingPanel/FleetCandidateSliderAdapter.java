/*
 * Binds a list of fleet candidates to RecyclerView rows, one row per candidate. Each row shows the
 * fleet name, a fare, a payment card icon, the fleet logo and, when the candidate cannot be
 * booked, a reason. For each row the saved card list is searched for a card whose test mode
 * matches the fleet's payment support, but only when the signed-in user has a phone number. Both
 * lists can be swapped through updateData, which redraws every row, and getItem returns a
 * candidate by the same position the rows use.
 */
package com.ralratia.lib.ui.mapfragment.slidingPanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braromex.smartMove.common.ralratia.json.PCreditCardDetails;
import com.braromex.smartMove.common.ralratia.json.PFareEstimate;
import com.braromex.smartMove.common.ralratia.json.PFleetCandidate;
import com.braromex.smartMove.common.ralratia.model.BookingEligibility;
import com.ralratia.lib.R;
import com.ralratia.lib.RalraTiaApp;
import com.ralratia.lib.core.model.User;
import com.ralratia.lib.ui.util.PaymentDisplayUtil;
import com.ralratia.lib.util.FareUtil;
import com.ralratia.lib.util.ImageUtil;

import java.util.List;

public class FleetCandidateSliderAdapter extends RecyclerView.Adapter<FleetCandidateSliderAdapter.ViewHolder> {

    private Context context;
    /**
     * Saved cards searched in onBindViewHolder. The list may be null, in which case no card icon
     * is shown.
     */
    private List<PCreditCardDetails> cards;
    /**
     * Rows follow this list's order. getItemCount reads its size, so it must not be null.
     */
    private List<PFleetCandidate> fleetsData;

    /**
     * The context supplies strings and drawables, and also the RalraTiaApp used to look up the
     * current user.
     */
    public FleetCandidateSliderAdapter(List<PCreditCardDetails> cards, List<PFleetCandidate> fleetsData, Context context) {
        this.cards = cards;
        this.fleetsData = fleetsData;
        this.context = context;
    }

    @NonNull
    @Override
    public FleetCandidateSliderAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fleet_candidate_pager_item, parent, false);
        return new ViewHolder(view);
    }

    public void updateData(List<PCreditCardDetails> cards, List<PFleetCandidate> fleetsData) {
        this.cards = cards;
        this.fleetsData = fleetsData;
        // notifyDataSetChanged redraws every row, since no finer change information is kept.
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull FleetCandidateSliderAdapter.ViewHolder holder, int position) {
        PFleetCandidate data = fleetsData.get(position);
        String prefix = context.getString(R.string.bookingConfirmation_booking_prefix);
        // Shown as the prefix string, a space, then the fleet name.
        holder.fleetName.setText(String.format("%s %s", prefix, data.getFleet().getName()));
        PFareEstimate fareEst = data.getFareEstimate();
        // The fare text is set only for a positive estimate. Otherwise the fare view is
        // cleared.
        if (fareEst != null && fareEst.getFareEstimate() > 0) {

            String fare = FareUtil.toDisplayInDollars(context.getResources(), fareEst.getFareEstimate());
            String fareAmountTextBase;
            // The label reads as fixed price or as an estimate depending on the estimate's
            // isFixedPrice flag. The amount is formatted by FareUtil.toDisplayInDollars.
            if (data.getFareEstimate().isFixedPrice()) {
                fareAmountTextBase = context.getString(R.string.bookingConfirmation_fareAmountLabel_Fixed);
            } else {
                fareAmountTextBase = context.getString(R.string.bookingConfirmation_fareAmountLabel_Esimate);
            }
            holder.fareEstimate.setText(fareAmountTextBase + " " + fare);
        } else {
            holder.fareEstimate.setText("");
        }

        // Stays null unless the card list exists, the fleet has a payment provider and the user
        // has a phone number. A null brand hides the card icon.
        String brand = null;

        // get card info
        if (cards != null && data.getPaymentSupport() != null && data.getPaymentSupport().getPaymentProvider() != null && isPhoneContactVerified()) {
            // find the card in test or non test mode
            for (PCreditCardDetails card : cards) {
                // Takes the first card whose test flag equals the fleet's test flag, and later
                // matches are ignored.
                if (card.getIsTest() == data.getPaymentSupport().getTest()) {
                    brand = card.getBrand();
                    break;
                }
            }
        }
        if (brand == null) {
            holder.cardImageView.setVisibility(View.GONE);
        } else {
            int imageId = PaymentDisplayUtil.getCardDrawable(brand);
            holder.cardImageView.setImageResource(imageId);
            holder.cardImageView.setVisibility(View.VISIBLE);
        }

        int logoId = data.getFleet().getFleetLogoId();
        // A non-negative logo id loads a cached bitmap under "fleet_" plus the fleet id, for
        // example "fleet_42" for fleet 42, and falls back to the app icon when none is found. A
        // negative id clears the image. Every branch sets the image because rows are recycled and
        // would otherwise keep an earlier fleet's logo.
        if (logoId >= 0) {
            String fleetLogoID = "fleet_" + data.getFleet().getFleetId();
            Bitmap bitmap = ImageUtil.getImage(fleetLogoID, context);
            if (bitmap == null) {
                holder.logoImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.app_icon));
            } else {
                holder.logoImageView.setImageBitmap(bitmap);
            }
        } else {
            holder.logoImageView.setImageDrawable(null);
        }

        BookingEligibility bookingEligibility = BookingEligibility.getBookingEligibility(data.getBookingEligibilityCode());
        // Any result other than ValidBooking shows a message. A code that maps to no eligibility
        // value, or a value the switch does not list, keeps the generic unknown message.
        if (bookingEligibility != BookingEligibility.ValidBooking) {
            int errid = R.string.booking_eligibility_unknown;

            if (bookingEligibility != null) {
                switch (bookingEligibility) {
                    case BookingTimeNotSupported:
                        errid = R.string.booking_eligibility_pickup_time_not_supported;
                        break;
                    case CallerBlockedFromRalraTia:
                        errid = R.string.booking_eligibility_caller_blocked_from_ralratia;
                        break;
                    case PassengerNumberExceedsSupportedPassengers:
                        errid = R.string.booking_eligibility_too_many_passengers;
                        break;
                    case PickupLocationNotServicedByFleet:
                        errid = R.string.booking_eligibility_pickup_location_not_serviced;
                        break;
                    case VehicleTypeNotSupported:
                        errid = R.string.booking_eligibility_vehicle_type_not_supported;
                        break;
                }
            }

            String error = context.getString(errid);
            holder.fleetEligibility.setVisibility(View.VISIBLE);
            holder.fleetEligibility.setText(error);
        } else {
            holder.fleetEligibility.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return fleetsData.size();
    }

    /**
     * Uses the same index as the row position, so callers can map a scroll position back to its
     * candidate.
     */
    public PFleetCandidate getItem(int position) {
        return fleetsData.get(position);
    }

    /**
     * Looks up the row's five views once, so binding does not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView logoImageView;
        public TextView fleetName;
        public TextView fareEstimate;
        public ImageView cardImageView;
        public TextView fleetEligibility;

        public ViewHolder(View itemView) {
            super(itemView);
            logoImageView = itemView.findViewById(R.id.fleet_candidate_logo);
            fleetName = itemView.findViewById(R.id.fleet_candidate_name);
            fareEstimate = itemView.findViewById(R.id.fleet_candidate_estimate);
            cardImageView = itemView.findViewById(R.id.fleet_candidate_card);
            fleetEligibility = itemView.findViewById(R.id.fleet_candidate_eligible);
        }

    }

    /**
     * Counts a user as verified only when one is signed in and has a non-empty phone number. The
     * cast requires the application object to be a RalraTiaApp.
     */
    private boolean isPhoneContactVerified() {
        RalraTiaApp mapp = (RalraTiaApp) context.getApplicationContext();
        User user = mapp.getAuthenticationManager().getUser();
        return user != null && user.getPhoneNumber() != null && !user.getPhoneNumber().isEmpty();
    }
}
