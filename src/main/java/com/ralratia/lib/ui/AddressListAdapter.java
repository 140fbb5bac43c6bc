/*
 * Shows a list of favourite addresses in a RecyclerView, where tapping a row reveals delete and
 * edit buttons, and edit switches the row into a label editor. Rows report deletions and label
 * changes through one internal relay listener, which forwards to whatever outside listener is set
 * at that moment. The adapter keeps the caller's list by reference and reads it on every bind and
 * count, so changes to that list appear only after the caller notifies the adapter.
 */
package com.ralratia.lib.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.widget.IconButton;
import com.ralratia.lib.R;
import com.ralratia.lib.core.data.FavouriteAddress;

import java.util.List;

public class AddressListAdapter extends RecyclerView.Adapter<AddressListAdapter.ViewHolder> {

    /**
     * Read directly by getItemCount and onBindViewHolder, so positions always refer to the
     * caller's current list contents.
     */
    private List<FavouriteAddress> objects;
    private Listener listener;
    /**
     * Every ViewHolder gets this relay instead of the outside listener, so holders never keep an
     * old listener. Each call checks listener for null when the event happens, so events are
     * dropped while no listener is set.
     */
    private AddressListAdapter.Listener viewHolderListener = new AddressListAdapter.Listener() {
        @Override
        public void favouriteDeleted(FavouriteAddress address) {
            if (listener != null) listener.favouriteDeleted(address);
        }

        @Override
        public void favouriteLabelUpdated(FavouriteAddress address) {
            if (listener != null) listener.favouriteLabelUpdated(address);
        }
    };

    public AddressListAdapter(List<FavouriteAddress> objects) {
        this.objects = objects;
    }

    /**
     * Can be called before or after rows exist. The new listener takes effect for existing rows at
     * once through viewHolderListener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item_address, parent, false);
        // Holders receive the relay, not listener, so a later setListener still reaches them.
        return new ViewHolder(itemView, viewHolderListener);
    }

    @Override
    public void onBindViewHolder(AddressListAdapter.ViewHolder holder, int position) {
        holder.setData(objects.get(position));
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * A holder is reused for different positions, so setData rewires every click handler for the
     * newly bound address.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private Listener listener;
        private final IconButton icon, delete, edit, confirmLabel, cancelLabel;
        private final TextView addressText;
        private final EditText labelText;
        private final ViewSwitcher switcher;

        private ViewHolder(View v, Listener listener) {
            super(v);
            icon = v.findViewById(R.id.address_item_icon);
            delete = v.findViewById(R.id.address_remove_icon);
            edit = v.findViewById(R.id.address_edit_icon);
            switcher = v.findViewById(R.id.address_label_switcher);
            labelText = v.findViewById(R.id.address_label_field);
            addressText = v.findViewById(R.id.address_item_text);
            cancelLabel = v.findViewById(R.id.address_label_cancel);
            confirmLabel = v.findViewById(R.id.address_label_confirm);
            this.listener = listener;

            // A row tap toggles the buttons only while the read-only view (child 0) is shown, so
            // taps during label editing do not animate them.
            v.setOnClickListener((view) -> {
                if (switcher.getDisplayedChild() == 0) toggleIcon();
            });
        }

        private void setData(final FavouriteAddress address) {
            resetLabel(address);
            // A recycled holder may still be showing the editor from another row, so every bind
            // returns to the read-only child.
            switcher.setDisplayedChild(0);

            delete.setOnClickListener((v) -> {
                if (listener != null) listener.favouriteDeleted(address);
            });
            edit.setOnClickListener((v) -> switcher.setDisplayedChild(1));
            // Seeds the editor with the current label, so opening edit starts from the stored
            // value.
            labelText.setText(address.getLabel());
            // Writes the edited text into the address object in place before notifying, so the
            // listener receives the already-updated object. The row text is then rebuilt from that
            // object.
            confirmLabel.setOnClickListener((v) -> {
                address.setLabel(labelText.getText().toString());
                switcher.setDisplayedChild(0);
                toggleIcon();
                resetLabel(address);
                listener.favouriteLabelUpdated(address);
            });
            // Cancel discards the edit by restoring the field from the label, which is unchanged.
            cancelLabel.setOnClickListener((v) -> {
                switcher.setDisplayedChild(0);
                toggleIcon();
                labelText.setText(address.getLabel());
            });
        }

        /**
         * With label "Home" and address text "1 Main St", the row shows "Home (1 Main St)". A null
         * or empty label shows just "1 Main St".
         */
        private void resetLabel(FavouriteAddress address) {
            boolean hasLabel = (address.getLabel() != null) && !address.getLabel().isEmpty();
            String addressString;
            if (hasLabel) {
                addressString = address.getLabel() + " (" + address.getAddress().getText() + ")";
            } else {
                addressString = address.getAddress().getText();
            }
            addressText.setText(addressString);
        }

        /**
         * Uses delete's visibility as the state. If delete is visible, the icon fades and rotates
         * back in, while delete fades out and edit fades out sliding 200 pixels right; both end
         * GONE. Otherwise the reverse runs. Visibility changes only when an animation ends, so a
         * second tap during an animation still reads the old state.
         */
        private void toggleIcon() {
            boolean showIcon = delete.getVisibility() == View.VISIBLE ? true : false;
            if (showIcon) {
                icon.animate().alpha(1).rotation(0).withEndAction(() -> icon.setVisibility(View.VISIBLE));
                delete.animate().alpha(0).rotation(90).withEndAction(() -> delete.setVisibility(View.GONE));
                edit.animate().alpha(0).translationX(200).withEndAction(() -> edit.setVisibility(View.GONE));
            } else {
                delete.animate().alpha(1).rotation(0).withEndAction(() -> delete.setVisibility(View.VISIBLE));
                edit.animate().alpha(1).translationX(0).withEndAction(() -> edit.setVisibility(View.VISIBLE));
                icon.animate().alpha(0).rotation(90).withEndAction(() -> icon.setVisibility(View.GONE));
            }
        }
    }

    public interface Listener {
        void favouriteDeleted(FavouriteAddress address);
        void favouriteLabelUpdated(FavouriteAddress address);
    }
}
