/*
 * Carries a restart request together with the action to run afterwards; preview and method are
 * optional.
 */
package indi.shinado.piping.config

/**
 * EventBus event: restart the host, then do [action] (with the theme's preview and pay method).
 */
class RestartEvent(val action: Int, val preview: String? = null, val method: String? = null) {
    companion object {
        const val NONE = 0
        const val ACTION_APPLY_THEME = 1
        const val TUTORIAL = 2
    }
}
