/*
 * Starts the tutorial and reports a Boolean outcome through then.
 */
package indi.shinado.piping.bridge

/**
 * A host that can run the first-use tutorial.
 */
interface ITutorialBridge {
    fun startTutorial(then: (Boolean) -> Unit)
}
