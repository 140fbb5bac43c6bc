/*
 * Supplies the slider items, one vehicle image per attribute. When a fleet is given, each
 * attribute id is converted through the fleet to a global attribute id before the image is set.
 * Otherwise the raw id is used. A context is held only while the adapter is attached to a
 * RecyclerView.
 */
package com.ralratia.lib.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.ralratia.lib.R;
import com.ralratia.lib.ui.stylekit.VehicleTypeImage;

import java.util.List;

public class AttributeSliderAdapter extends RecyclerView.Adapter<AttributeSliderAdapter.ViewHolder> {

    private List<PAttribute> attributes;
    /**
     * Set in onAttachedToRecyclerView and cleared in onDetachedFromRecyclerView.
     */
    private Context context;
    private PFleet fleet;

    public AttributeSliderAdapter(List<PAttribute> attributes, PFleet fleet) {
        this.attributes = attributes;
        this.fleet = fleet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attr_pager_item, parent, false);

        return new AttributeSliderAdapter.ViewHolder(itemView);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        context = recyclerView.getContext();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        context = null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Without an attached RecyclerView the bind is skipped, leaving the holder's image as it
        // was.
        if (context != null) {
            int attrValue = getAttributeForPosition(position).getId();
            // For example, with a fleet, fleet attribute id 3 is shown as whatever global id the
            // fleet maps it to. Without a fleet, 3 is shown as 3.
            int attr = (fleet != null) ? fleet.getGlobalAttributeIdFromFleetAttributeId(attrValue) : attrValue;
            VehicleTypeImage vehicleTypeImage = holder.image;
            vehicleTypeImage.setAttributeValue(attr);
        }
    }

    @Override
    public int getItemCount() {
        return attributes.size();
    }

    private PAttribute getAttributeForPosition(int position) {
        return attributes.get(position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private VehicleTypeImage image;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.attr_pager_image);
        }
    }
}
