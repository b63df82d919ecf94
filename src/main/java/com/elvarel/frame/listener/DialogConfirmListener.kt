package com.elvarel.frame.listener

/**
 * Result of a dialog: result is true for confirm, false for cancel. value carries what the dialog
 * produced (input text, a file), or null.
 */
fun interface DialogConfirmListener {
    fun onDialogConfirm(result: Boolean, value: Any?)
}
