/*
 * Runs a script given as a single string.
 */
package indi.shinado.piping.bridge

interface IScriptExecutor {
    fun execute(script: String)
}
