/*
 * Address sources; None marks an unset source that readers and writers reject.
 */
package com.braromex.smartMove.common.ralratia.json.addresses;

public enum PAddressSource {
    None,
    SmartMoveDB,
    GoogleMaps,
}
