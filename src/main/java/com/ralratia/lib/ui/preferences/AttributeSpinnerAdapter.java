/*
 * Spinner adapter that shows each attribute's name alongside an image chosen by the attribute's
 * id.
 */
package com.ralratia.lib.ui.preferences;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.braromex.smartMove.common.ralratia.json.PAttribute;
import com.braromex.smartMove.common.ralratia.json.PFleet;
import com.ralratia.lib.R;
import com.ralratia.lib.core.AppStateInterface;
import com.ralratia.lib.ui.stylekit.VehicleTypeImage;

import java.util.List;

public class AttributeSpinnerAdapter extends ArrayAdapter<PAttribute> {

    private LayoutInflater inflater;
    private Context context;
    private AppStateInterface appState;

    public AttributeSpinnerAdapter(Activity activity, int resourceId, List<PAttribute> attributes, AppStateInterface appState) {
        super(activity, resourceId, attributes);
        this.inflater = activity.getLayoutInflater();
        this.context = activity;
        this.appState = appState;
    }

    /**
     * Inflates a new row on every call rather than reusing convertView.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.spinner_stylekit_item, null, false);
        updateView(position, view);
        return view;
    }

    @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows reuse a recycled view when one is passed in.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.spinner_stylekit_item, null, true);
        }
        updateView(position, convertView);
        return convertView;
    }

    private void updateView(int position, View convertView){
        PAttribute attr = getItem(position);
        if(context!=null && attr !=null) {
            ((TextView) convertView.findViewById(R.id.spinner_item_text)).setText(attr.getName());
            VehicleTypeImage image = convertView.findViewById(R.id.attr_spinner_image);
            // With exactly one custom app fleet, the fleet-specific id is mapped to its global id
            // before the image is chosen; otherwise the attribute's own id is used.
            int globalAttrId = (int)attr.getId();
            if (appState.getCustomAppFleet().size() == 1){
                globalAttrId = ((PFleet) appState.getCustomAppFleet().get(0)).getGlobalAttributeIdFromFleetAttributeId((int)attr.getId());
            }
            image.setAttributeValue(globalAttrId);
        }
    }
}
