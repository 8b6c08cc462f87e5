/*
 * Names each screen started by class name as a single object of a sealed class, so a when over
 * Activities must cover every screen listed here.
 */
package com.renreria.mate.util

/** The screens that are started by name. */
sealed class Activities(override val className: String) : AddressableActivity {
    object Library : Activities("com.renreria.mate.LibraryActivity")
    object Settings : Activities("com.renreria.mate.settings.SettingsActivity")
    object PairDevice : Activities("com.renreria.mate.PairNewSparkActivity")
    object ConnectivityPreconditions : Activities("com.renreria.mate.connectivity.ConnectivityPreconditionsActivity")
    object TemplateManager : Activities("com.renreria.mate.templates.TemplateManagerActivity")
}
