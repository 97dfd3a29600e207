package indi.shinado.piping.downloadable

/**
 * An item that can be bought in the store.
 */
interface Payable
