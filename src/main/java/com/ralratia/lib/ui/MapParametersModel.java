package com.ralratia.lib.ui;

import com.ralratia.lib.core.model.MapParameters;
import com.ralratia.lib.ui.base.PresenterModel;

/**
 * The visible map area and the fleet serving it, which address searches are scoped to.
 */
public class MapParametersModel extends PresenterModel {
    public static final String EVENT_MAP_PARAMETERS = "map_parameters";
    public static final String EVENT_FLEET_ID = "fleet_id";

    private MapParameters mapParameters;
    private int fleetId;

    public MapParameters getMapParameters() {
        return mapParameters;
    }

    public void setMapParameters(MapParameters mapParameters) {
        MapParameters previous = this.mapParameters;
        this.mapParameters = mapParameters;
        broadcast(EVENT_MAP_PARAMETERS, previous, mapParameters);
    }

    public int getFleetId() {
        return fleetId;
    }

    public void setFleetId(int fleetId) {
        int previous = this.fleetId;
        this.fleetId = fleetId;
        broadcast(EVENT_FLEET_ID, previous, fleetId);
    }
}
