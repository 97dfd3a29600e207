package indi.shinado.piping.pipes.impl.action.text

/**
 * Posted when the saved instant-run entries have changed.
 */
class InstantRunChangeEvent
