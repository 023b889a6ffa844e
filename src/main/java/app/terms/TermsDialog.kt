package app.terms

import ads.AdHelper
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.torteren.screen.on.off.shake.lock.unlock.R

/**
 * Builds, wires and shows the dialog entirely in the constructor, so creating an instance is
 * enough to display it, and callback runs only after a successful accept.
 */
class TermsDialog(activity: Context, isFrom:String, callback: () -> Unit,dialog_layout:Int)  {

    private val context: Context

    private var rootView: View

    /**
     * Kept as a field so onAcceptClicked can reach it through the termsDialog reference passed in
     * from the click listener.
     */
    private val callback: () -> Unit


    init {
        this.context = activity
        this.callback = callback

        // Inflate the dialog layout
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the root's own layout params are dropped and the window size
        // set below decides the width.
        rootView = inflater.inflate(dialog_layout, null)


        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back press and outside touches cannot close it, so only the cancel and accept buttons
        // can dismiss it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(rootView)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Admins skip the terms check box
        if (isFrom.equals("Admin"))
        {
            dialog.findViewById<CheckBox>(R.id.termsCheckBox).visibility=View.GONE
        }
        else
        {
            dialog.findViewById<CheckBox>(R.id.termsCheckBox).visibility=View.VISIBLE
            // Changing the background is only a visual cue; accept stays clickable while
            // unchecked, and onAcceptClicked re-checks the box itself.
            dialog.findViewById<CheckBox>(R.id.termsCheckBox).setOnCheckedChangeListener { buttonView, isChecked ->
                Log.i("TAG", "showPermissonDialog: isChecked: $isChecked")
                if (isChecked)
                    dialog.findViewById<TextView>(R.id.acceptButton).background =
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.acceptButtonBackground
                        )
                else
                    dialog.findViewById<TextView>(R.id.acceptButton).background = null
            }

        }

        dialog.findViewById<TextView>(R.id.cancelButton)
            .setOnClickListener {
                // Cancelling dismisses without invoking callback, so the caller gets no signal.
                dismissDialog(dialog, it)
            }

        dialog.findViewById<TextView>(R.id.acceptButton)
            .setOnClickListener {
                onAcceptClicked(isFrom, dialog, this@TermsDialog, it)
            }


        dialog.show()
    }

    private fun dismissDialog(d: Dialog, view: View?) {
        d.dismiss()
    }

    private fun onAcceptClicked(isFrom: String, d: Dialog, termsDialog: TermsDialog, view: View?) {
        // Admins are accepted at once, and AdHelper is not notified on this path.
        if (isFrom.equals("Admin")) {
            d.dismiss()
            termsDialog.callback.invoke()
        }
        else {
            // An unchecked box only shows a toast and leaves the dialog open for another try.
            if (!d.findViewById<CheckBox>(R.id.termsCheckBox).isChecked) {
                Toast.makeText(
                    termsDialog.context,
                    "Please, accept our terms & conditions.",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // AdHelper is notified before dismissing and before callback runs.
                AdHelper.onTermsAccepted()
                d.dismiss()
                termsDialog.callback.invoke()
            }
        }
    }

}
