/*
 * Specialises the instant-run editor. Saved entries come from InstantRunFactory, the defaults are
 * three search websites, and the add entry opens a dialog that turns a typed URL into a new
 * website entry. Each entry stores its target as a pipe URI that buildUri builds with pipe id 4.
 * When the view is destroyed, every chosen item gets its list position as its order, and an
 * InstantRunChangeEvent is posted on the default EventBus.
 */
package com.ss.berris.configs.e1

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import aris.hacker.launcher.madrid.R
import com.ss.berris.terminal.TerminalActivity
import com.ss.berris.util.UrlUtils
import indi.shinado.piping.pipes.impl.action.text.InstantEntity
import indi.shinado.piping.pipes.impl.action.text.InstantRunChangeEvent
import indi.shinado.piping.pipes.impl.action.text.InstantRunFactory
import org.greenrobot.eventbus.EventBus
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList

class InstantRunFragment : InstantRunBaseFragment() {

    @Throws(UnsupportedEncodingException::class)
    override fun getDefaultEntities() = getDefaultEntries(requireContext())

    override fun getSavedEntities() = InstantRunFactory.getInstantRun()

    /**
     * Only a URL that UrlUtils accepts becomes an entity. It is saved and appended straight to the
     * chosen list, bypassing the available list; any other input shows a short toast.
     */
    private fun saveWebsite(website: String) {
        if (UrlUtils.isValidUrl(website)) {
            try {
                val name = UrlUtils.extractName(website)
                val entity = InstantEntity(buildUri(4, website),
                        name, requireContext().getString(R.string.website))
                entity.save()
                selectedAdapter!!.addData(InstantRunItem(entity))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

        } else {
            Toast.makeText(requireContext(), "URL invalid", Toast.LENGTH_SHORT).show()
        }
    }

    private fun showInputDialog(text: String, titleRes: Int, hints: Array<Int>, onConfirm: (String) -> Unit) {
        val dialog = Dialog(requireContext(), R.style.MGDialog)
        dialog.setContentView(R.layout.dialog_config_text_input)
        dialog.show()
        val hintContainer = dialog.findViewById<LinearLayout>(R.id.config_input_hints_layout)
        val title = dialog.findViewById<TextView>(R.id.config_input_title)
        title.setText(titleRes)
        // Each hint string resource is inflated into its own TextView. attachToRoot is false, so
        // the view is attached once, by addView.
        hints.forEach { hint ->
            val textView = LayoutInflater.from(requireContext()).inflate(R.layout.layout_config_hint, hintContainer, false) as TextView
            textView.setText(hint)
            hintContainer.addView(textView)
        }
        val input = dialog.findViewById<EditText>(R.id.config_input_input)
        input.setText(text)

        // onConfirm runs only from the done button, which then dismisses the dialog; closing the
        // dialog any other way discards the input.
        dialog.findViewById<View>(R.id.config_input_btn_done).setOnClickListener {
            onConfirm(input.text.toString())
            dialog.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Order follows the chosen list's current display order after any drags, so the first row
        // gets 0, the next gets 1, and so on.
        selectedAdapter!!.data.forEachIndexed { index, instantRunItem ->
            instantRunItem.order = index
        }
        EventBus.getDefault().post(InstantRunChangeEvent())
    }

    override fun onAddItemClick() {
        showInputDialog("", R.string.ir_run_add_website, arrayOf(
                R.string.ir_run_add_website_desc,
                R.string.ir_run_add_website_hint_1,
                R.string.ir_run_add_website_hint_2,
                R.string.ir_run_add_website_hint_3)) {
            saveWebsite(it)
        }

    }

    companion object InstantRunCompanion {

        @Throws(UnsupportedEncodingException::class)
        fun getDefaultEntries(context: Context): MutableList<InstantEntity> {
            val entries = ArrayList<InstantEntity>()

            val website = context.getString(R.string.website)

            //GOOGLE search
            val google = InstantEntity(buildUri(4,
                    "https://www.google.com/search?q="),
                    "Google", website)

            // Each default is added only if no equal entry is already in the list, so the result
            // has no duplicates by InstantEntity equality.
            if (!entries.contains(google))
                entries.add(google)

            //play search
            val play = InstantEntity(buildUri(4,
                    "https://play.google.com/store/search?q="),
                    "Play", website)

            if (!entries.contains(play))
                entries.add(play)

            //amazon
            val amazon = InstantEntity(buildUri(4,
                    "https://www.amazon.com/s/field-keywords="),
                    "Amazon", website)

            if (!entries.contains(amazon))
                entries.add(amazon)

            return entries
        }

        @Throws(UnsupportedEncodingException::class)
        private fun buildUri(pipeId: Int, executable: String): String {
            val uri = StringBuilder("pipe://id=$pipeId/exe=")
            uri.append(URLEncoder.encode(executable, "utf-8"))
            return uri.toString()
        }

        /**
         * When instantRuns is null the bundle carries no "instantRuns" entry, so only the defaults are
         * offered as available.
         */
        fun launch(context: Context, instantRuns: ArrayList<InstantEntity>?) {
            val bundle = Bundle()
            if (instantRuns != null)
                bundle.putSerializable("instantRuns", instantRuns)
            TerminalActivity.startFragment(context, InstantRunFragment::class.java,
                    bundle, 0)
        }
    }
}
