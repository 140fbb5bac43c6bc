package com.ralratia.lib.util;

import com.braromex.smartMove.common.ralratia.json.PAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the fleet attributes that stand for vehicle types.
 */
public class VehicleTypeUtil {

    /**
     * Keys each attribute by its id. A later attribute with the same id replaces an earlier one.
     */
    public static Map<Integer, PAttribute> createAttributeMap(List<PAttribute> attributes) {
        Map<Integer, PAttribute> map = new HashMap<>();
        for (PAttribute attribute : attributes) {
            map.put(attribute.getId(), attribute);
        }
        return map;
    }
}
