/*
 * Declares what a hosting context offers fragments: the app's managers for addresses,
 * authentication, bookings, fleets, payments, problem reports and app state. It also offers
 * presenter models looked up by a fragment-class string, navigation by pushing and popping
 * fragments and dialog fragments, launching intents, and showing or hiding the soft keyboard for a
 * view. updateCurrentFragment takes the same RalraTiaFragment.FragmentType that fragments return
 * from getFragmentType.
 */
package com.ralratia.lib.ui;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.core.auth.AuthenticationManagerInterface;
import com.ralratia.lib.core.bookings.BookingManagerInterface;
import com.ralratia.lib.core.fleets.FleetManagerInterface;
import com.ralratia.lib.core.location.AddressClientInterface;
import com.ralratia.lib.core.messages.ProblemReportInterface;
import com.ralratia.lib.core.payment.PaymentManagerInterface;
import com.ralratia.lib.ui.base.PresenterModel;

public interface ContextInterface {
    void updateCurrentFragment(RalraTiaFragment.FragmentType fragmentType);

    PresenterModel getModel(String fragmentClass);

    AddressClientInterface getAddressClient();

    AuthenticationManagerInterface getAuthenticationManager();

    BookingManagerInterface getBookingManager();

    FleetManagerInterface getFleetManager();

    PaymentManagerInterface getPaymentManager();

    ProblemReportInterface getProblemReporter();

    AppStateInterface getAppState();

    void pushFragment(RalraTiaFragment fragment);

    void pushDialogFragment(DialogFragment dialogFragment, String tag);

    void popFragment();

    void launchIntent(Intent intent);

    void showKeyboard(View view);

    void hideKeyboard(View view);

    boolean isAlive();

}
