/*
 * Kotlin extensions on the support Fragment fetch ViewModels and show AlertDialogs. Each present
 * function builds a dialog only while the host activity exists and is not finishing and the
 * fragment has a context; it then shows the dialog and returns it, and otherwise returns null.
 * Every button first dismisses the dialog and then calls the optional handler, with true for the
 * positive button and false for the negative one. Overloads take either string resource ids or
 * plain strings, and the last three functions wrap presentConfirmationAlert with fixed texts and
 * follow-up actions.
 */
package com.jason.traveltaiwan.utility

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.jason.traveltaiwan.AppDelegate
import com.jason.traveltaiwan.R

/**
 * The ViewModel is scoped to this fragment. With a key, the same class can have separate
 * instances, so keys "a" and "b" give two objects. Without a key, the provider's default key for
 * the class is used, so repeated calls return one shared instance.
 */
fun <T : ViewModel> Fragment.getViewModel(modelClass: Class<T>, key: String? = null): T {
    key?.let {
        return ViewModelProviders.of(this).get(it, modelClass)
    }
    return ViewModelProviders.of(this).get(modelClass)
}

/**
 * The fragment's root view; support-fragment 28 has no requireView() of its own.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

/**
 * AlertDialog
 */

fun Fragment.presentAlert(title: Int, message: Int, buttonText: Int = android.R.string.ok, handler: (() -> Unit)? = null): AlertDialog? {
    // The return inside the inner let leaves the whole function with the shown dialog. Reaching
    // the trailing null means the activity is finishing or the context is null, and a null
    // activity makes the outer let yield null as well.
    return activity?.let {
        if (!it.isFinishing) {
            context?.let {
                return AlertDialog.Builder(it)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(buttonText) { dialog, which ->
                        dialog.dismiss()
                        // Because setCancelable(false) blocks back presses and outside touches
                        // from closing the dialog, this button is the only way it closes, so the
                        // handler runs exactly when the dialog ends.
                        handler?.invoke()
                    }.show()
            }
        }
        null
    }
}

fun Fragment.presentConfirmationAlert(title: Int, message: Int, positiveTitle: Int, negativeTitle: Int, handler: ((Boolean) -> Unit)? = null): AlertDialog? {
    return activity?.let {
        if (!it.isFinishing) {
            context?.let {
                return AlertDialog.Builder(it)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveTitle) { dialog, which ->
                        dialog.dismiss()
                        handler?.invoke(true)
                    }.setNegativeButton(negativeTitle) { dialog, which ->
                        dialog.dismiss()
                        handler?.invoke(false)
                    }.show()
            }
        }
        null
    }
}

/**
 * The single text resource is both the field's initial content and its hint, so the hint shows
 * only after the user clears the field.
 */
fun Fragment.presentTextInputAlert(title: Int, message: Int, text: Int, positiveTitle: Int = android.R.string.ok, negativeTitle: Int = android.R.string.cancel, handler: ((Boolean, String) -> Unit)? = null): AlertDialog? {
    return activity?.let {
        if (!it.isFinishing) {
            context?.let {
                return AlertDialog.Builder(it).run {
                    setTitle(title)
                    setMessage(message)
                    val editText = EditText(it).apply {
                        setText(text)
                        setHint(text)
                    }

                    setView(editText)
                    setCancelable(false)

                    setPositiveButton(positiveTitle) { dialog, which ->
                        dialog.dismiss()
                        // Both buttons pass the field's current content, so the caller receives
                        // the edited text even when the user cancels and can decide whether to use
                        // it.
                        handler?.invoke(true, editText?.text.toString())
                    }
                    setNegativeButton(negativeTitle) { dialog, which ->
                        dialog.dismiss()
                        handler?.invoke(false, editText?.text.toString())
                    }
                    // The return here exits presentTextInputAlert from inside run, so the trailing
                    // null below is reached only when no dialog was built.
                    return show()
                }

            }
        }
        null
    }
}

/**
 * When buttonText is omitted, its getString default is evaluated at each call, before the activity
 * and context checks run.
 */
fun Fragment.presentAlert(title: String? = null, message: String? = null, buttonText: String = getString(android.R.string.ok), handler: (() -> Unit)? = null): AlertDialog? {
    return activity?.let {
        if (!it.isFinishing) {
            context?.let {
                return AlertDialog.Builder(it)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(buttonText) { dialog, which ->
                        dialog.dismiss()
                        handler?.invoke()
                    }.show()
            }
        }
        null
    }
}

fun Fragment.presentConfirmationAlert(title: String? = null, message: String? = null, positiveTitle: String = getString(android.R.string.ok), negativeTitle: String = getString(android.R.string.cancel), handler: ((Boolean) -> Unit)? = null): AlertDialog? {
    return activity?.let {
        if (!it.isFinishing) {
            context?.let {
                return AlertDialog.Builder(it)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveTitle) { dialog, which ->
                        dialog.dismiss()
                        handler?.invoke(true)
                    }.setNegativeButton(negativeTitle) { dialog, which ->
                        dialog.dismiss()
                        handler?.invoke(false)
                    }.show()
            }
        }
        null
    }
}

fun Fragment.presentTextInputAlert(title: String? = null, message: String? = null, text: String? = null, positiveTitle: String = getString(android.R.string.ok), negativeTitle: String = getString(android.R.string.cancel), handler: ((Boolean, String) -> Unit)? = null): AlertDialog? {
    return activity?.let {
        if (!it.isFinishing) {
            context?.let {
                return AlertDialog.Builder(it).run {
                    setTitle(title)
                    setMessage(message)
                    val editText = EditText(it).apply {
                        setText(text)
                        setHint(text)
                    }

                    setView(editText)
                    setCancelable(false)

                    setPositiveButton(positiveTitle) { dialog, which ->
                        dialog.dismiss()
                        handler?.invoke(true, editText?.text.toString())
                    }
                    setNegativeButton(negativeTitle) { dialog, which ->
                        dialog.dismiss()
                        handler?.invoke(false, editText?.text.toString())
                    }
                    return show()
                }
            }
        }
        null
    }
}

fun Fragment.presentUnreachableAlert(): AlertDialog? {
    // The context is read again when the button is clicked, since the fragment may have detached
    // while the dialog was open. Settings open only on confirmation.
    return presentConfirmationAlert(R.string.alert_network_unreachable_title, R.string.alert_network_unreachable_content, R.string.alert_button_setting, android.R.string.cancel) { confirmed ->
        context?.let {
            if (confirmed) {
                AppDelegate.openSettings(it)
            }
        }
    }
}

/**
 * handler is crossinline because it is called from inside the lambda given to
 * presentConfirmationAlert, which is not inlined. The body reuses the network-unreachable message,
 * and the caller's handler gets true for retry.
 */
inline fun Fragment.presentRequestErrorAlert(@StringRes title: Int = R.string.alert_download_error_title, crossinline handler: (Boolean) -> Unit): AlertDialog? {
    return presentConfirmationAlert(title, R.string.alert_network_unreachable_content, R.string.alert_button_retry, android.R.string.cancel) { handler(it) }
}

fun Fragment.presentPermissionAlert(message: Int): AlertDialog? {
    // On confirmation this opens the app's own settings screen through
    // AppDelegate.openAppSettings, which differs from openSettings in the unreachable alert above.
    return presentConfirmationAlert(R.string.alert_permission_required_title, message, R.string.alert_button_setting, android.R.string.cancel) { confirmed ->
        context?.let {
            if (confirmed) {
                AppDelegate.openAppSettings(it)
            }
        }
    }
}
