/*
 * Creates a LeanCloudObject bound to the named table; context is not used.
 */
package indi.shinado.piping.saas

import android.content.Context
import com.ss.berris.saas.LeanCloudObject

object SaasFactory {

    @JvmStatic
    fun getObject(context: Context, table: String): ISObject {
        return LeanCloudObject().apply { setName(table) }
    }

}
