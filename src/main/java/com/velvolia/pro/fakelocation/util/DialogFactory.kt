package com.velvolia.pro.fakelocation.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.velvolia.pro.fakelocation.R

object DialogFactory {
    /**
     * Basic function to prepare a new message dialog.
     *
     * @param layoutResId {@link Int} to set as the content view of the dialog.
     * @param context of the invoking activity.
     * @return The new Dialog, or null if it could not be set up.
     */
    fun createBaseDialog(layoutResId: Int, context: Context): Dialog? {
        // Returns null only when a step inside the try throws. A context that is not an Activity
        // fails the casts there and so gives null.
        val dialog = Dialog(context)
        // Must come before setContentView, which Android enforces by throwing otherwise.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(layoutResId)
        dialog.setCanceledOnTouchOutside(true)
        try {
            val window = dialog.window
            if (window != null) {
                // Create a constrained layout for the dialog.
                val width = if (AppUtils.getDisplayMetrics(context as Activity).widthPixels <= AppUtils.getDisplayMetrics(context).heightPixels) AppUtils.getDisplayMetrics(context).widthPixels else AppUtils.getDisplayMetrics(context).heightPixels
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(dialog.window?.attributes)

                // Subtracts the margin from that side. For example, 1080 minus a 64 px margin
                // gives 1016 px.
                layoutParams.width = width - context.resources.getDimensionPixelSize(R.dimen.dialog_margin)
                layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                // New layout for dialog!
                window.attributes = layoutParams
            }

            // Show the dialog on the UI thread.
            if (!(context as Activity).isFinishing) {
                // runOnUiThread runs at once when already on the UI thread, so the dialog can
                // already be showing when callers fill in its views.
                context.runOnUiThread(ShowDialogRunnable(dialog))
            }
        } catch (e: Exception) {
            return null
        }

        return dialog
    }

    /**
     * Method to display a simple message dialog.
     *
     * @param titleResId {@link Int} for the resource Id for the title of the dialog.
     * @param messageResId {@link Int} for the resource Id for the message of the dialog.
     * @param context The context of the current activity.
     * @return The displayed message dialog.
     */
    fun showMessageDialog(titleResId: Int, messageResId: Int, context: Context): Dialog? {
        val dialog = DialogFactory.createBaseDialog(R.layout.dialog_layout, context)
        // Overrides the base dialog's touch-outside setting. Together with setCancelable(false),
        // only the cancel button closes it.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)

        // Set the title and message of the dialog.
        val titleTextView = dialog?.findViewById<TextView>(R.id.titleTextView)
        val messageTextView = dialog?.findViewById<TextView>(R.id.messageTextView)
        val cancelButton = dialog?.findViewById<Button>(R.id.cancelButton)

        titleTextView?.setText(titleResId)
        messageTextView?.setText(messageResId)
        cancelButton?.setOnClickListener(CancelDismissListener(dialog))

        return dialog
    }

    /**
     * Method to display a simple message dialog with an okay button.
     *
     * @param titleResId {@link Int} for the resource Id for the title of the dialog.
     * @param messageResId {@link Int} for the resource Id for the message of the dialog.
     * @param context The context of the current activity.
     * @return The displayed message dialog.
     */
    fun showOkDialog(titleResId: Int, messageResId: Int, context: Context): Dialog? {
        val dialog = DialogFactory.createBaseDialog(R.layout.dialog_layout_ok_button, context)
        // Same lock-down as the message dialog, so the ok button is the only way out.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)

        // Set the title and message of the dialog.
        val titleTextView = dialog?.findViewById<TextView>(R.id.titleTextView)
        val messageTextView = dialog?.findViewById<TextView>(R.id.messageTextView)

        titleTextView?.setText(titleResId)
        messageTextView?.setText(messageResId)

        val okButton = dialog?.findViewById<Button>(R.id.okButton)
        okButton?.setOnClickListener(OkDismissListener(dialog))

        return dialog
    }

    /**
     * Method to display a dialog with an input field.
     *
     * @param titleResId {@link Int} for the resource Id for the title of the dialog.
     * @param inputMessage the initial text of the input field.
     * @param context The context of the current activity.
     * @param hint the hint of the input field.
     * @return The displayed input dialog.
     */
    fun showInputDialog(titleResId: Int, inputMessage: String, context: Context, hint: String = ""): Dialog? {
        val dialog = DialogFactory.createBaseDialog(R.layout.dialog_input_layout, context)
        // Touch outside is blocked, but the back button can still cancel, since setCancelable is
        // left unchanged.
        dialog?.setCanceledOnTouchOutside(false)

        // Set the title and message of the dialog.
        val titleTextView = dialog?.findViewById<TextView>(R.id.titleTextView)
        val inputMessageTextView = dialog?.findViewById<EditText>(R.id.inputEdittext)
        val cancelButton = dialog?.findViewById<Button>(R.id.cancelButton)

        titleTextView?.setText(titleResId)
        inputMessageTextView?.setText(inputMessage)
        // The hint shows only while the field is empty. The default empty hint shows nothing.
        inputMessageTextView?.setHint(hint)
        cancelButton?.setOnClickListener(InputDismissListener(dialog))

        return dialog
    }

    /**
     * Method to display a dialog to edit name of favorite item
     *
     * @param titleResId {@link Int} for the resource Id for the title of the dialog (not used).
     * @param inputMessage the initial text of the input field.
     * @param context The context of the current activity.
     * @return The displayed edit dialog.
     */
    fun showEditDialog(titleResId: Int, inputMessage: String, context: Context): Dialog? {
        val dialog = DialogFactory.createBaseDialog(R.layout.dialog_edit_favorites, context)
        dialog?.setCanceledOnTouchOutside(false)

        // Set the title and message of the dialog.
        val titleTextView = dialog?.findViewById<TextView>(R.id.titleTextView)
        val inputMessageTextView = dialog?.findViewById<EditText>(R.id.inputEdittext)
        val cancelButton = dialog?.findViewById<Button>(R.id.cancelButton)

        // The title is fixed here, and titleResId is ignored.
        titleTextView?.setText(R.string.edit_address)
        inputMessageTextView?.setText(inputMessage)
        cancelButton?.setOnClickListener(EditDismissListener(dialog))

        return dialog
    }

    /**
     * Holds the dialog so it can be posted to the UI thread.
     */
    private class ShowDialogRunnable(private val dialog: Dialog?) : Runnable {

        override fun run() {
            dialog?.show()
        }
    }

    /**
     * Dismissing a null dialog does nothing.
     */
    private class CancelDismissListener(private val dialog: Dialog?) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog?.dismiss()
        }
    }

    private class OkDismissListener(private val dialog: Dialog?) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog?.dismiss()
        }
    }


    private class InputDismissListener(private val dialog: Dialog?) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog?.dismiss()
        }
    }


    private class EditDismissListener(private val dialog: Dialog?) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog?.dismiss()
        }
    }
}
