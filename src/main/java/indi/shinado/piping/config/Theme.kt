package indi.shinado.piping.config

/**
 * A theme as InternalConfigs records it: its id.
 */
data class Theme(val id: Int)
