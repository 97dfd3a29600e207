/*
 * Lets a tutorial open the drawer and ask for the default home app.
 */
package indi.shinado.piping.bridge

/**
 * A launcher a tutorial can drive.
 */
interface ITutorial {
    fun openDrawer()

    fun goSetDefaultHomeApp(key: String, callback: (Boolean) -> Unit)
}
