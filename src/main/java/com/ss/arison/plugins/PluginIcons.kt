/*
 * Maps plugin ids to their drawable icons and lists the ids in declaration order. The launcher's
 * slots and the plugin picker both get their icons through iconFor, and the picker relies on ids
 * to turn a row position into a plugin id.
 */
package com.ss.arison.plugins

import aris.hacker.launcher.madrid.R

/**
 * Plugin id -> icon, the ids being those of the plugin rewards in GoPremiumFreeActivity.
 */
object PluginIcons {

    /**
     * mapOf keeps insertion order, so ids follows this listing and ids[31] is 33, because 32 has
     * no entry. Any id outside the map, such as 32 or the unset value -1, gets plugin_terminal,
     * the same icon as id 8.
     */
    private val icons = mapOf(
        1 to R.drawable.plugin_my_location, 2 to R.drawable.plugin_globe, 3 to R.drawable.plugin_folder,
        4 to R.drawable.plugin_map, 5 to R.drawable.plugin_matrix, 6 to R.drawable.plugin_memory,
        7 to R.drawable.plugin_code, 8 to R.drawable.plugin_terminal, 9 to R.drawable.plugin_hacker,
        10 to R.drawable.plugin_radar, 11 to R.drawable.plugin_beth, 12 to R.drawable.plugin_cyber,
        13 to R.drawable.plugin_seth, 14 to R.drawable.plugin_blue, 15 to R.drawable.plugin_h2d,
        16 to R.drawable.plugin_h2d0, 17 to R.drawable.plugin_h2d1, 18 to R.drawable.plugin_h3d,
        19 to R.drawable.plugin_hud, 20 to R.drawable.plugin_linear0, 21 to R.drawable.plugin_linear1,
        22 to R.drawable.plugin_h2ck, 23 to R.drawable.plugin_tech, 24 to R.drawable.plugin_irm2,
        25 to R.drawable.plugin_ironman, 26 to R.drawable.plugin_agent, 27 to R.drawable.plugin_bat,
        28 to R.drawable.plugin_bat_plane, 29 to R.drawable.plugin_bat_suit, 30 to R.drawable.plugin_wakanda,
        31 to R.drawable.plugin_bp, 33 to R.drawable.plugin_scan_body, 34 to R.drawable.plugin_encrypt,
        35 to R.drawable.plugin_edex, 36 to R.drawable.plugin_world_map, 37 to R.drawable.plugin_camo,
        38 to R.drawable.plugin_p38, 39 to R.drawable.plugin_p39, 40 to R.drawable.plugin_p40,
        41 to R.drawable.plugin_p41
    )

    /** The plugin ids in list order. */
    val ids = icons.keys.toList()

    /** Unknown ids get the terminal icon. */
    fun iconFor(id: Int): Int = icons[id] ?: R.drawable.plugin_terminal
}
