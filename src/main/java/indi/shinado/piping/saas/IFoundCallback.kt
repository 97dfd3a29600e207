/*
 * Receives the records a cloud query found, or its error message.
 */
package indi.shinado.piping.saas

interface IFoundCallback {

    fun found(objs: List<ISObject>?)

    fun onFailed(error: String?)

}
