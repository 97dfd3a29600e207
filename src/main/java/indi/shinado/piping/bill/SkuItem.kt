package indi.shinado.piping.bill

/**
 * A product of the store with its price as the store formats it.
 */
class SkuItem(val sku: String, val price: String)
