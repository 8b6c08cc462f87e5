package com.renreria.mate.preferences.inkdevice

/** The pen devices the newer pairing screens set up. */
enum class RenreriaDeviceType {
    BAMBOO_SPARK, BAMBOO_SLATE, BAMBOO_FOLIO, INTUOS_PRO, MB_AUGMENTED_PAPER, MB_AUGMENTED_PAPER_PLUS
}
