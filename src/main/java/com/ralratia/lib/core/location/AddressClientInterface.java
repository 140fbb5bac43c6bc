/*
 * Declares the address lookup operations, whose results come back through listeners rather than
 * return values. Each request returns void and reports to a listener, which receives either a list
 * of results, a single resolved PPhoneAddress, or an error string. The completions delivered to
 * AddressCompletionListener are PAddressCompletion values, which is the type the first
 * resolveAddress form accepts.
 */
package com.ralratia.lib.core.location;

import com.braromex.smartMove.common.ralratia.json.addresses.PAddressCompletion;
import com.braromex.smartMove.common.ralratia.json.addresses.PAddressReference;
import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;

import java.util.List;

public interface AddressClientInterface {

    interface AddressResolveListener {
        void addressReceived(PPhoneAddress address);
        void error(String error);
    }

    void resolveAddress(PAddressCompletion completion, AddressResolveListener listener);
    /**
     * This form resolves from a PAddressReference and also needs an addressRequestToken; both
     * forms report to the same AddressResolveListener.
     */
    void resolveAddress(PAddressReference reference, String addressRequestToken, AddressClientInterface.AddressResolveListener listener);

    interface AddressLookupListener {
        void addressesReceived(List<PPhoneAddress> addresses);
        void error(String error);
    }

    /**
     * radius is a plain int, while latitude and longitude are boxed Doubles and so can be passed
     * as null.
     */
    void requestAddressLookup(int radius, Double latitude, Double longitude, boolean airports, AddressLookupListener listener);

    interface AddressCompletionListener {
        void addressesReceived(List<PAddressCompletion> addresses);
        void error(String error);
    }

    /**
     * maxResults and fuzziness are ints, while the bounding latitude, longitude and radius are
     * boxed Doubles.
     */
    void requestAddressCompletion(String partialMatch,
                                  int maxResults,
                                  Double bbLatitude,
                                  Double bbLongitude,
                                  Double radius,
                                  int fuzziness,
                                  AddressCompletionListener listener);

    /**
     * Takes the same arguments as requestAddressCompletion except fuzziness.
     */
    void requestGoogleAddressCompletion(String partialMatch,
                                        int maxResults,
                                        Double bbLatitude,
                                        Double bbLongitude,
                                        Double radius,
                                        AddressCompletionListener listener);

    /**
     * Resolves a place id to a single address on AddressResolveListener.
     */
    void requestGoogleAddressResolution(String placeId,
                                        Double bbLatitude,
                                        Double bbLongitude,
                                        Double radius,
                                        AddressResolveListener  listener);
}
