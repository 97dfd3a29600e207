/*
 * startFragment packs a fragment class name and an argument bundle into the intent. onCreate
 * rebuilds that fragment through the FragmentFactory and places it in the content area, so the
 * activity must be started that way.
 */
package com.ss.berris.terminal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import indi.shinado.piping.pipes.impl.action.text.InstantRunFactory

/**
 * Shows one fragment, named in the intent, with the arguments given to startFragment.
 */
class TerminalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hosted screens read and save instant-run entries.
        InstantRunFactory.init(this)
        // After recreation the FragmentManager restores the fragment itself; adding another here
        // would stack a second copy.
        if (savedInstanceState == null) {
            // A missing class name throws here, and the class needs a public no-argument
            // constructor.
            val fragment = supportFragmentManager.fragmentFactory
                    .instantiate(classLoader, intent.getStringExtra(EXTRA_FRAGMENT)!!)
            fragment.arguments = intent.getBundleExtra(EXTRA_ARGUMENTS)
            supportFragmentManager.beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit()
        }
    }

    companion object {
        private const val EXTRA_FRAGMENT = "fragment"
        private const val EXTRA_ARGUMENTS = "arguments"

        fun startFragment(context: Context, fragment: Class<out Fragment>, arguments: Bundle, flags: Int) {
            val intent = Intent(context, TerminalActivity::class.java)
            intent.putExtra(EXTRA_FRAGMENT, fragment.name)
            intent.putExtra(EXTRA_ARGUMENTS, arguments)
            // Starting from a non-activity context requires FLAG_ACTIVITY_NEW_TASK among these
            // flags.
            intent.addFlags(flags)
            context.startActivity(intent)
        }
    }
}
