package com.evvelin.xcertplay.transport;

/**
 * The charging connectors of the car, as chosen in the BYD outputs settings (stored by constant
 * name, so renaming a constant orphans the stored choice).
 */
public enum EvChargingConnectors {
    CCS2_TYPE2,
    GB_T,
    CCS1_J1772
}
