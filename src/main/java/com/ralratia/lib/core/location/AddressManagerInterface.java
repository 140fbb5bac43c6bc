/*
 * Declares the store for address history and favourites, kept as FavouriteAddress records. Entries
 * come in through addToHistory, are changed by updateAddress and removed by deleteAddress, and
 * registered Listeners are told through updated() or error().
 */
package com.ralratia.lib.core.location;

import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.core.data.FavouriteAddress;

import java.util.List;

public interface AddressManagerInterface {

    void addToHistory(PPhoneAddress address, FavouriteAddress.Type type);
    void addToHistory(FavouriteAddress address);

    void updateAddress(FavouriteAddress address);
    void deleteAddress(FavouriteAddress address);
    void deleteAddress(PPhoneAddress paddress);

    List<FavouriteAddress> getFavourites();

    List<FavouriteAddress> getAddresses();

    List<FavouriteAddress> getAddresses(int max);

    /**
     * Both the favourite check and the favourite lookup take a PPhoneAddress rather than a stored
     * record.
     */
    boolean isFavourite(PPhoneAddress address);
    FavouriteAddress getFavourite(PPhoneAddress address);

    interface Listener {
        void error();
        void updated();
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);
}
