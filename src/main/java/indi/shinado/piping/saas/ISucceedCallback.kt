/*
 * Reports whether saving a cloud record succeeded, together with its id.
 */
package indi.shinado.piping.saas

interface ISucceedCallback {

    /**
     * @param id the objectId of the saved record
     */
    fun onSucceed(id: String?)

    fun onFail(msg: String?)

}
