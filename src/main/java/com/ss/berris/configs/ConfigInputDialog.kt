/*
 * Shows a dialog for editing one config value: a title, one hint line per string resource, and an
 * input prefilled with data. The typed text goes back through then only when the done button is
 * pressed. Tapping outside closes the dialog without calling then. showTextInputDialog is a
 * shortcut that asks for multi-line plain text.
 */
package com.ss.berris.configs

import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import aris.hacker.launcher.madrid.R

class ConfigInputDialog(private val context: Context) {

    fun showTextInputDialog(
            data: String,
            @StringRes title: Int,
            hints: Array<Int>,
            then: (String) -> Unit) {
        showInputDialog(
                data, title,
                hints,
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                then
        )
    }

    fun showInputDialog(
            data: String,
            @StringRes title: Int,
            hints: Array<Int>,
            inputType: Int,
            then: (String) -> Unit) {
        val dialog = Dialog(context, indi.shinado.piping.pipes.R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_config_text_input)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        val hintLayout = dialog.findViewById<LinearLayout>(R.id.config_input_hints_layout)

        val titleTv: TextView = dialog.findViewById(R.id.config_input_title)
        titleTv.setText(title)

        hints.forEach {
            // Inflated with attachToRoot false and added by hand, so each hint gets the layout
            // params of the hints container.
            val hintTv = LayoutInflater.from(context).inflate(R.layout.layout_config_hint, hintLayout, false) as TextView
            hintTv.setText(it)
            hintLayout.addView(hintTv)
        }

        val input: EditText = dialog.findViewById(R.id.config_input_input)
        input.inputType = inputType
        input.setText(data)

        val btn: View = dialog.findViewById(R.id.config_input_btn_done)
        btn.setOnClickListener {
            // The callback runs before dismiss, while the input view still holds the text.
            then(input.text.toString())
            dialog.dismiss()
        }
    }

}
