/*
 * Keeps an in-memory copy of the stored favourite and history addresses, keyed by address text,
 * and notifies registered listeners of changes. The constructor starts an asynchronous fetch that
 * replaces the whole cache when it completes. Add, update and delete go to the data store first
 * and change the cache only in their completion callbacks. Each successful callback then calls
 * updated() on every listener, and each failure calls error(). Because the key is the text, only
 * one entry per text is held.
 */
package com.ralratia.lib.location;

import com.braromex.smartMove.common.ralratia.json.addresses.PPhoneAddress;
import com.ralratia.lib.core.data.DataStoreException;
import com.ralratia.lib.core.data.DataStoreInterface;
import com.ralratia.lib.core.data.FavouriteAddress;
import com.ralratia.lib.core.location.AddressManagerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class AddressManager implements AddressManagerInterface {

  /**
   * Can be swapped by setDataStore; the cache is not fetched again when that happens.
   */
  private DataStoreInterface dataStore;
  /**
   * Keyed by getAddress().getText(); the getters return empty results until the first fetch
   * completes.
   */
  private Map<String, FavouriteAddress> addresses = new HashMap<>();
  /**
   * A HashSet, so a listener added twice is called once per event, in no fixed order.
   */
  private Set<Listener> listeners = new HashSet<>();


  public AddressManager(final DataStoreInterface dataStore) {
    super();
    this.dataStore = dataStore;
    fetchAddresses();
  }

  private void fetchAddresses() {
    dataStore.getAllFavouriteAddresses(fetchListener);
  }

  public void setDataStore(final DataStoreInterface dataStore) {
    this.dataStore = dataStore;
  }

  public void addToHistory(final FavouriteAddress suggestion) {
    // If the text is already cached, the store is left alone and listeners are only told
    // updated(). The cached entry keeps its type, so adding a FAVOURITE whose text is already in
    // history does not change it.
    final FavouriteAddress existingAddress = addresses.get(suggestion.getAddress().getText());
    if (existingAddress == null) {
      dataStore.addFavouriteAddress(suggestion, addListener);
    } else {
      informListenersUpdated();
    }
  }

  public void updateAddress(final FavouriteAddress suggestion) {
    // The cache takes the suggestion once the store reports completion, whatever count it returns.
    dataStore.updateFavouriteAddress(suggestion.getRowid(), suggestion, new UpdateListener(suggestion));
  }

  @Override
  public List<FavouriteAddress> getAddresses() {
    // Returns a new list, so callers may sort or trim it without touching the cache.
    return new ArrayList<>(addresses.values());
  }

  @Override
  public List<FavouriteAddress> getAddresses(int max) {

    List<FavouriteAddress> addresses = getAddresses();
    max = Math.min(max, addresses.size());
    // Favourites sort after every other type, and equal types keep their order (map order). With 3
    // history and 2 favourite entries and max 4, all 3 history entries and 1 favourite are
    // returned.
    Collections.sort(addresses, (lhs, rhs) -> {
      if (lhs.getType() == rhs.getType()) {
        return 0;
      }
      if (lhs.getType() == FavouriteAddress.Type.FAVOURITE) {
        return 1;
      }
      return -1;
    });

    // The result is a view of the copied list, not of the cache.
    return addresses.subList(0, max);
  }

  @Override
  public List<FavouriteAddress> getFavourites() {
    final List<FavouriteAddress> addresses = new ArrayList<>();
    for (final Map.Entry<String, FavouriteAddress> entry : this.addresses.entrySet()) {
      if (entry.getValue().getType() == FavouriteAddress.Type.FAVOURITE) {
        addresses.add(entry.getValue());
      }
    }
    return addresses;
  }

  @Override
  public boolean isFavourite(final PPhoneAddress address) {
    // True for any cached entry with this text, whatever its type.
    return address != null && addresses.containsKey(address.getText());
  }

  @Override
  public FavouriteAddress getFavourite(final PPhoneAddress address){
    return address != null ? addresses.get(address.getText()) : null;
  }

  @Override
  public void addToHistory(final PPhoneAddress address, final FavouriteAddress.Type type) {
    addToHistory(new FavouriteAddress(address, type, null));
  }

  public void deleteAddress(final FavouriteAddress address) {
    // The store deletes by row id, and the cache entry is removed by text once the delete
    // completes.
    dataStore.deleteFavouriteAddress(address.getRowid(), new DeleteListener(address));
  }

  @Override
  public void deleteAddress(final PPhoneAddress address) {
    // Addresses whose text is not cached are ignored without contacting the store.
    final FavouriteAddress favourited = addresses.get(address.getText());
    if (favourited != null) {
      deleteAddress(favourited);
    }
  }

  private DataStoreInterface.RequestListener<List<FavouriteAddress>> fetchListener = new DataStoreInterface.RequestListener<List<FavouriteAddress>>() {
    @Override
    public void onComplete(final List<FavouriteAddress> addresses) {
      // Replaces the cache rather than merging, so entries removed from the store disappear. If
      // two entries share a text, the favourite wins whichever comes first.
      AddressManager.this.addresses = new HashMap<>();
      for (final FavouriteAddress address : addresses) {
        // For duplicate texts a favourite replaces the entry already kept
        final FavouriteAddress existingAddress = AddressManager.this.addresses.get(address.getAddress().getText());
        if (existingAddress == null || address.getType() == FavouriteAddress.Type.FAVOURITE) {
          AddressManager.this.addresses.put(address.getAddress().getText(), address);
        }
      }
      informListenersUpdated();
    }
    @Override
    public void onException(final DataStoreException e) {
      Timber.e( e, "Error fetching addresses");
      informListenersError();
    }
  };

  private DataStoreInterface.RequestListener<FavouriteAddress> addListener = new DataStoreInterface.RequestListener<FavouriteAddress>() {
    @Override
    public void onComplete(final FavouriteAddress address) {
      // Caches the address as returned by the store's completion callback.
      AddressManager.this.addresses.put(address.getAddress().getText(), address);
      informListenersUpdated();
    }
    @Override
    public void onException(final DataStoreException e) {
      Timber.e( e, "Error adding address");
      informListenersError();
    }
  };

  private class UpdateListener implements DataStoreInterface.RequestListener<Integer> {
    private FavouriteAddress suggestion;
    private UpdateListener(final FavouriteAddress suggestion) {
      this.suggestion = suggestion;
    }
    @Override
    public void onComplete(final Integer count){
      AddressManager.this.addresses.put(suggestion.getAddress().getText(), suggestion);
      informListenersUpdated();
    }
    @Override
    public void onException(final DataStoreException e) {
      Timber.e( e, "Error updating address");
      informListenersError();
    }
  }

  private class DeleteListener implements DataStoreInterface.RequestListener<Integer> {
    private FavouriteAddress suggestion;
    private DeleteListener(final FavouriteAddress suggestion) {
      this.suggestion = suggestion;
    }
    @Override
    public void onComplete(final Integer count){
      // Removes by the deleted entry's text whatever count the store reports, even zero.
      AddressManager.this.addresses.remove(suggestion.getAddress().getText());
      informListenersUpdated();
    }
    @Override
    public void onException(final DataStoreException e) {
      Timber.e( e, "Error updating address");
      informListenersError();
    }
  }

  private void informListenersUpdated() {
    // Each listener is called on the thread that delivered the store callback.
    for (final Listener listener : listeners) {
      listener.updated();
    }
  }

  private void informListenersError() {
    for (final Listener listener : listeners) {
      listener.error();
    }
  }

  public void addListener(final Listener listener) {
    // Listeners only receive events raised after they are added; removeListener stops further
    // calls.
    listeners.add(listener);
  }

  public void removeListener(final Listener listener) {
    listeners.remove(listener);
  }

}
