// Stand-in for the pen-pad device SDK (com.renreria.smartpad), which has no public artifact: only the members the app calls.
package com.renreria.smartpad.enums;

/** The pen-pad models. */
public enum DeviceType {
    BAMBOO_SPARK,
    BAMBOO_SLATE,
    BAMBOO_FOLIO,
    INTUOS_PRO,
    DISCOVERY,
    VIPER,
    COLUMBIA_CONSUMER,
    COLUMBIA_CREATIVE,
    MB_AUGMENTED_PAPER,
    MB_AUGMENTED_PAPER_PLUS
}
