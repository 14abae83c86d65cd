package com.jason.traveltaiwan.utility

import android.annotation.SuppressLint
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProviders
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.EditText
import com.jason.traveltaiwan.AppDelegate
import com.jason.traveltaiwan.R

/**
 * Instance of view model from view model providers.
 *
 * @param modelClass Given class.
 * @param key Given key.
 *
 * @return instance of model view.
 */
fun <T : ViewModel> AppCompatActivity.getViewModel(modelClass: Class<T>, key: String? = null): T {
    // A non-null key keeps a separate instance for each key, so one activity can hold several
    // models of the same class. Without a key, every call for that class returns one shared
    // instance.
    key?.let {
        return ViewModelProviders.of(this).get(it, modelClass)
    }
    return ViewModelProviders.of(this).get(modelClass)
}

/**
 * Present alert.
 *
 * @param title Given alert title resource unique identifier.
 * @param message Given alert message resource unique identifier.
 * @param buttonText Given button text resource unique identifier.
 * @param handler Given clicked event handler.
 *
 * @return Alert dialog instance.
 */
fun AppCompatActivity.presentAlert(@StringRes title: Int,
                                   @StringRes message: Int,
                                   @StringRes buttonText: Int = android.R.string.ok,
                                   handler: (()->Unit)? = null): AlertDialog? {
    // Showing a dialog on a finishing activity can fail because its window token is going away. In
    // that case nothing is shown and null is returned, so callers must handle null.
    if (!this.isFinishing) {
        val alert: AlertDialog = AlertDialog.Builder(this).let { builder ->
            builder.setTitle(title).setMessage(message)
            // Back presses and outside taps cannot close the dialog, so it only closes through a
            // button and the handler always runs.
            builder.setCancelable(false)
            builder.setPositiveButton(buttonText) { dialog, _ ->
                dialog.dismiss()
                // The dialog is dismissed before the handler runs, so the handler can open another
                // dialog without stacking it on this one.
                handler?.invoke()
            }
            // show() creates and displays the dialog and returns it, which gives the non-null
            // value held in alert.
            builder.show()
        }
        return alert
    }
    return null
}

/**
 * Present confirmation alert.
 *
 * @param title Given alert title resource unique identifier.
 * @param message Given alert message resource unique identifier.
 * @param positiveTitle Given positive button text resource unique identifier.
 * @param negativeTitle Given negative button text resource unique identifier.
 * @param handler Given clicked event handler.
 *
 * @return Alert dialog instance.
 */
@SuppressLint("InflateParams")
fun AppCompatActivity.presentConfirmationAlert(@StringRes title: Int,
                                               @StringRes message: Int,
                                               @StringRes positiveTitle: Int = android.R.string.ok,
                                               @StringRes negativeTitle: Int = android.R.string.cancel,
                                               handler: ((Boolean)->Unit)? = null): AlertDialog? {
    if (!this.isFinishing) {
        val alert: AlertDialog = AlertDialog.Builder(this).let { builder ->
            builder.setTitle(title)
            builder.setMessage(message)
            // Not cancelable, so the handler always gets an explicit true or false and is never
            // skipped.
            builder.setCancelable(false)
            builder.setPositiveButton(positiveTitle) { dialog, _ ->
                dialog.dismiss()
                // true means the positive button was pressed, false means the negative one.
                handler?.invoke(true)
            }
            builder.setNegativeButton(negativeTitle) { dialog, _ ->
                dialog.dismiss()
                handler?.invoke(false)
            }
            builder.show()
        }
        return alert
    }
    return null
}

/**
 * Present text input alert.
 *
 * @param title Given alert title resource unique identifier.
 * @param message Given alert message resource unique identifier.
 * @param text Given alert default text resource unique identifier.
 * @param positiveTitle Given positive button text resource unique identifier.
 * @param negativeTitle Given negative button text resource unique identifier.
 * @param handler Given clicked event handler.
 *
 * @return Alert dialog instance.
 */
@SuppressLint("InflateParams")
fun AppCompatActivity.presentTextInputAlert(@StringRes title: Int,
                                            @StringRes message: Int,
                                            @StringRes text: Int,
                                            @StringRes positiveTitle: Int = android.R.string.ok,
                                            @StringRes negativeTitle: Int = android.R.string.cancel,
                                            handler: ((Boolean, String)->Unit)? = null): AlertDialog? {
    if (!this.isFinishing) {
        val alert: AlertDialog = AlertDialog.Builder(this).let { builder ->
            builder.setTitle(title)
            builder.setMessage(message)

            // The field uses the activity as its context, so it follows the activity's theme. Both
            // button lambdas capture it and read its text only when clicked.
            val input = EditText(this)
            // The same resource is both the starting text and the hint. The hint only shows after
            // the user clears the field.
            input.setText(text)
            input.setHint(text)
            builder.setView(input)

            builder.setCancelable(false)
            builder.setPositiveButton(positiveTitle) { dialog, _ ->
                dialog.dismiss()
                handler?.invoke(true, input.text.toString())
            }
            builder.setNegativeButton(negativeTitle) { dialog, _ ->
                dialog.dismiss()
                // The current text is passed even on cancel, so callers must check the Boolean
                // before using it.
                handler?.invoke(false, input.text.toString())
            }
            builder.show()
        }
        return alert
    }
    return null
}

/**
 * Present alert.
 *
 * @param title Given alert title string.
 * @param message Given alert message string.
 * @param buttonText Given button text string.
 * @param handler Given clicked event handler.
 *
 * @return Alert dialog instance.
 */
fun AppCompatActivity.presentAlert(title: String? = null,
                                   message: String? = null,
                                   buttonText: String = getString(android.R.string.ok),
                                   handler: (()->Unit)? = null): AlertDialog? {
    // The default button labels are resolved from this activity when the call is made. A null
    // title or message just leaves that part out of the dialog.
    if (!this.isFinishing) {
        val alert: AlertDialog = AlertDialog.Builder(this).let { builder ->
            builder.setTitle(title).setMessage(message)
            builder.setCancelable(false)
            builder.setPositiveButton(buttonText) { dialog, _ ->
                dialog.dismiss()
                handler?.invoke()
            }
            builder.show()
        }
        return alert
    }
    return null
}

/**
 * Present confirmation alert.
 *
 * @param title Given alert title string.
 * @param message Given alert message string.
 * @param positiveTitle Given positive button text string.
 * @param negativeTitle Given negative button text string.
 * @param handler Given clicked event handler.
 *
 * @return Alert dialog instance.
 */
@SuppressLint("InflateParams")
fun AppCompatActivity.presentConfirmationAlert(title: String? = null,
                                               message: String? = null,
                                               positiveTitle: String = getString(android.R.string.ok),
                                               negativeTitle: String = getString(android.R.string.cancel),
                                               handler: ((Boolean)->Unit)? = null): AlertDialog? {
    if (!this.isFinishing) {
        val alert: AlertDialog = AlertDialog.Builder(this).let { builder ->
            builder.setTitle(title)
            builder.setMessage(message)
            builder.setCancelable(false)
            builder.setPositiveButton(positiveTitle) { dialog, _ ->
                dialog.dismiss()
                handler?.invoke(true)
            }
            builder.setNegativeButton(negativeTitle) { dialog, _ ->
                dialog.dismiss()
                handler?.invoke(false)
            }
            builder.show()
        }
        return alert
    }
    return null
}

/**
 * Present text input alert.
 *
 * @param title Given alert title string.
 * @param message Given alert message string.
 * @param text Given text string.
 * @param positiveTitle Given positive button text string.
 * @param negativeTitle Given negative button text string.
 * @param handler Given clicked event handler.
 *
 * @return Alert dialog instance.
 */
@SuppressLint("InflateParams")
fun AppCompatActivity.presentTextInputAlert(title: String? = null,
                                            message: String? = null,
                                            text: String? = null,
                                            positiveTitle: String = getString(android.R.string.ok),
                                            negativeTitle: String = getString(android.R.string.cancel),
                                            handler: ((Boolean, String)->Unit)? = null): AlertDialog? {
    if (!this.isFinishing) {
        val alert: AlertDialog = AlertDialog.Builder(this).let { builder ->
            builder.setTitle(title)
            builder.setMessage(message)

            val input = EditText(this)
            // A null text leaves the field empty with no hint.
            input.setText(text)
            input.hint = text
            builder.setView(input)

            builder.setCancelable(false)
            builder.setPositiveButton(positiveTitle) { dialog, _ ->
                dialog.dismiss()
                // The text is read at click time, so the handler gets whatever the user typed,
                // which may be an empty string.
                handler?.invoke(true, input.text.toString())
            }
            builder.setNegativeButton(negativeTitle) { dialog, _ ->
                dialog.dismiss()
                handler?.invoke(false, input.text.toString())
            }
            builder.show()
        }
        return alert
    }
    return null
}

/**
 * Present unreachable alert.
 */
fun AppCompatActivity.presentUnreachableAlert(): AlertDialog? {
    // The confirm button is labeled with the settings string. Only that choice acts; cancel just
    // closes the dialog.
    return this.presentConfirmationAlert(R.string.alert_network_unreachable_title,
            R.string.alert_network_unreachable_content,
            R.string.alert_button_setting,
            android.R.string.cancel) { confirmed ->
        if (confirmed) {
            // Settings open only after the dialog is dismissed, which the shared presenter
            // guarantees.
            AppDelegate.openSettings(this)
        }
    }
}

/**
 * Present request error alert.
 */
fun AppCompatActivity.presentRequestErrorAlert(handler: (Boolean)->Unit): AlertDialog? {
    // Retry passes true and cancel passes false straight to the caller, which decides whether to
    // send the request again.
    return this.presentConfirmationAlert(R.string.alert_download_error_title,
            R.string.alert_network_unreachable_content,
            R.string.alert_button_retry,
            android.R.string.cancel) { confirmed ->
        handler(confirmed)
    }
}

/**
 * Present permission alert.
 */
fun AppCompatActivity.presentPermissionAlert(@StringRes message: Int): AlertDialog? {
    // The caller supplies the message explaining which permission is needed. The title and buttons
    // are fixed.
    return this.presentConfirmationAlert(R.string.alert_permission_required_title,
            message,
            R.string.alert_button_setting,
            android.R.string.cancel) { confirmed ->
        if (confirmed) {
            // Only the settings button opens this app's settings page; cancel does nothing else.
            AppDelegate.openAppSettings(this)
        }
    }
}
