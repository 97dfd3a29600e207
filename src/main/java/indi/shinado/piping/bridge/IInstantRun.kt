/*
 * Lets an implementer reload its saved instant-run entries on request.
 */
package indi.shinado.piping.bridge

interface IInstantRun {
    fun updateInstantRuns()
}
