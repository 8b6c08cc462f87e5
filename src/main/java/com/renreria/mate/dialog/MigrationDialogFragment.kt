package com.renreria.mate.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.renreria.mate.R

/**
 * Asks a user of the older accounts to sign in again after the move to the new account service.
 * The host activity starts the new login.
 */
class MigrationDialogFragment : DialogFragment() {

    interface OnStartNewLoginListener {
        fun onStartNewLogin()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.dialog_migration_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btn_inkspace_migrate_login).setOnClickListener {
            (activity as? OnStartNewLoginListener)?.onStartNewLogin()
        }
    }
}
