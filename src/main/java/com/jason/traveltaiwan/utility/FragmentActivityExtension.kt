/*
 * Extension functions on FragmentActivity that fetch ViewModels and show modal AlertDialogs. Each
 * dialog helper first checks isFinishing and returns null without showing anything on a finishing
 * activity; otherwise it builds a non-cancelable dialog, shows it and returns it. Every button
 * dismisses the dialog and then calls the optional handler, passing true for the positive button
 * and false for the negative. Overloads taking string resource ids mirror those taking Strings,
 * and the last three helpers wrap the resource-id confirmation overload with fixed titles and
 * buttons.
 */
package com.jason.traveltaiwan.utility

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.widget.EditText
import com.jason.traveltaiwan.AppDelegate
import com.jason.traveltaiwan.R

/**
 * ViewModelProviders.of(this) scopes the model to this activity, so the same instance comes back
 * across configuration changes; passing a key lets several instances of one class live side by
 * side, one per key.
 */
fun <T : ViewModel> FragmentActivity.getViewModel(modelClass: Class<T>, key: String? = null): T =
        if (key != null) {
            ViewModelProviders.of(this@getViewModel).get(key, modelClass)
        } else {
            ViewModelProviders.of(this@getViewModel).get(modelClass)
        }

/**
 * Arguments are string resource ids; because setCancelable(false) blocks back presses and outside
 * taps, the handler only runs from the button.
 */
fun FragmentActivity.presentAlert(title: Int,
                                  message: Int,
                                  buttonText: Int = android.R.string.ok,
                                  handler: (() -> Unit)? = null): AlertDialog? =
        if (!isFinishing) {
            AlertDialog.Builder(this@presentAlert)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(buttonText, { di, _ ->
                        di.dismiss()
                        // Runs after dismiss, so the handler sees the dialog already closing; a
                        // null handler just closes it.
                        handler?.invoke()
                    })
                    .show()
        } else {
            // Callers get null when the activity is finishing, and no handler is ever called in
            // that case.
            null
        }

/**
 * Two-button variant; the handler learns which button was pressed, true for positive and false for
 * negative.
 */
fun FragmentActivity.presentConfirmationAlert(title: Int,
                                              message: Int,
                                              positiveTitle: Int = android.R.string.ok,
                                              negativeTitle: Int = android.R.string.cancel,
                                              handler: ((Boolean) -> Unit)? = null): AlertDialog? =
        if (!isFinishing) {
            AlertDialog.Builder(this@presentConfirmationAlert)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveTitle, { di, _ ->
                        di.dismiss()
                        handler?.invoke(true)
                    })
                    .setNegativeButton(negativeTitle, { di, _ ->
                        di.dismiss()
                        handler?.invoke(false)
                    })
                    .show()
        } else {
            null
        }

/**
 * The text resource id is used both as the initial content and as the hint, so the hint only shows
 * once the user clears the field.
 */
fun FragmentActivity.presentTextInputAlert(title: Int,
                                           message: Int,
                                           text: Int,
                                           positiveTitle: Int = android.R.string.ok,
                                           negativeTitle: Int = android.R.string.cancel,
                                           handler: ((Boolean, String) -> Unit)? = null): AlertDialog? =
        if (!isFinishing) {
            // A fresh EditText per call, captured by both button lambdas, so each reads the
            // field's content at click time.
            val editText = EditText(this@presentTextInputAlert).apply {
                setText(text)
                setHint(text)
            }
            AlertDialog.Builder(this@presentTextInputAlert)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(editText)
                    .setCancelable(false)
                    .setPositiveButton(positiveTitle, { di, _ ->
                        di.dismiss()
                        handler?.invoke(true, editText.text.toString())
                    })
                    .setNegativeButton(negativeTitle, { di, _ ->
                        di.dismiss()
                        // The cancel path also passes the current text, so handlers must check the
                        // Boolean before using it.
                        handler?.invoke(false, editText.text.toString())
                    })
                    .show()
        } else {
            null
        }

/**
 * String overload; the default button label is resolved with getString on the receiver activity
 * when the call is made.
 */
fun FragmentActivity.presentAlert(title: String? = null,
                                  message: String? = null,
                                  buttonText: String = getString(android.R.string.ok),
                                  handler: (() -> Unit)? = null): AlertDialog? =
        if (!isFinishing) {
            AlertDialog.Builder(this@presentAlert)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(buttonText, { di, _ ->
                        di.dismiss()
                        handler?.invoke()
                    })
                    .show()
        } else {
            null
        }

/**
 * Same contract as the resource-id confirmation overload, but with already resolved Strings.
 */
fun FragmentActivity.presentConfirmationAlert(title: String? = null,
                                              message: String? = null,
                                              positiveTitle: String = getString(android.R.string.ok),
                                              negativeTitle: String = getString(android.R.string.cancel),
                                              handler: ((Boolean) -> Unit)? = null): AlertDialog? =
        if (!isFinishing) {
            AlertDialog.Builder(this@presentConfirmationAlert)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(positiveTitle, { di, _ ->
                        di.dismiss()
                        handler?.invoke(true)
                    })
                    .setNegativeButton(negativeTitle, { di, _ ->
                        di.dismiss()
                        handler?.invoke(false)
                    })
                    .show()
        } else {
            null
        }

/**
 * Here the optional text string fills both the field and its hint, as in the resource-id version.
 */
fun FragmentActivity.presentTextInputAlert(title: String? = null,
                                           message: String? = null,
                                           text: String? = null,
                                           positiveTitle: String = getString(android.R.string.ok),
                                           negativeTitle: String = getString(android.R.string.cancel),
                                           handler: ((Boolean, String) -> Unit)? = null): AlertDialog? =
        if (!isFinishing) {
            val editText = EditText(this@presentTextInputAlert).apply {
                setText(text)
                setHint(text)
            }
            AlertDialog.Builder(this@presentTextInputAlert)
                    .setTitle(title)
                    .setMessage(message)
                    .setView(editText)
                    .setCancelable(false)
                    .setPositiveButton(positiveTitle, { di, _ ->
                        di.dismiss()
                        handler?.invoke(true, editText.text.toString())
                    })
                    .setNegativeButton(negativeTitle, { di, _ ->
                        di.dismiss()
                        handler?.invoke(false, editText.text.toString())
                    })
                    .show()
        } else {
            null
        }

/**
 * Positive button is relabelled as settings and opens them via AppDelegate.openSettings; cancel
 * only closes the dialog.
 */
fun FragmentActivity.presentUnreachableAlert(): AlertDialog? =
        presentConfirmationAlert(R.string.alert_network_unreachable_title,
                R.string.alert_network_unreachable_content,
                R.string.alert_button_setting,
                android.R.string.cancel,
                {
                    if (it) {
                        AppDelegate.openSettings(this@presentUnreachableAlert)
                    }
                })

/**
 * Uses the download-error title with the network-unreachable content as its message; the required
 * handler receives true for retry and false for cancel, so the caller decides whether to repeat
 * the request.
 */
fun FragmentActivity.presentRequestErrorAlert(handler: (Boolean) -> Unit): AlertDialog? =
        presentConfirmationAlert(R.string.alert_download_error_title,
                R.string.alert_network_unreachable_content,
                R.string.alert_button_retry,
                android.R.string.cancel,
                {
                    handler(it)
                })

/**
 * The caller supplies the message resource id explaining which permission is needed; the positive
 * button opens this app's settings through AppDelegate.openAppSettings.
 */
fun FragmentActivity.presentPermissionAlert(message: Int): AlertDialog? =
        presentConfirmationAlert(R.string.alert_permission_required_title,
                message,
                R.string.alert_button_setting,
                android.R.string.cancel,
                {
                    if (it) {
                        AppDelegate.openAppSettings(this@presentPermissionAlert)
                    }
                })
