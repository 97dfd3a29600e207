/*
 * Shows a name field filled in with the user's nickname. OK copies the text into the user, saves
 * it to the user's record in the cloud "Users" table, logs the user in locally with the flag and
 * closes the dialog.
 */
package com.ss.berris.account

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import aris.hacker.launcher.madrid.R
import com.ss.common.Logger
import indi.shinado.piping.account.UserInfo
import indi.shinado.piping.account.UserManager
import indi.shinado.piping.saas.ISucceedCallback
import indi.shinado.piping.saas.SaasFactory

/**
 * Lets a new user set the name shown with the account, then stores the login.
 * @param flag LoginActivity's flag (3 = log in to share)
 */
class AccountDialog(activity: Activity, private val user: UserInfo, private val flag: Int, from: Int) :
    Dialog(activity, indi.shinado.piping.pipes.R.style.MGDialog) {

    init {
        setContentView(R.layout.dialog_account)
        val nameInput = findViewById<EditText>(R.id.account_name)
        nameInput.setText(user.nickName)
        findViewById<View>(R.id.btn_ok).setOnClickListener {
            user.nickName = nameInput.text.toString()
            // The cloud save is asynchronous and its result is only logged, so login and dismiss
            // go ahead at once even if the save later fails.
            saveName()
            UserManager(context).login(user, flag)
            dismiss()
        }
    }

    private fun saveName() {
        val record = SaasFactory.getObject(context, "Users")
        record.setObjectId(user.id)
        // Only the "name" column is put before the save; the user's other fields are not written
        // here.
        record.put("name", user.nickName)
        record.save(object : ISucceedCallback {
            override fun onSucceed(id: String?) {
                Logger.d("AccountDialog", "name saved")
            }

            override fun onFail(msg: String?) {
                Logger.d("AccountDialog", "name not saved: $msg")
            }
        })
    }

}
