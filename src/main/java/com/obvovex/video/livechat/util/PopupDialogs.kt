/*
 * Builds and shows one-off popups. Each public show method gets a Dialog from createDialog with
 * its own layout, fills title, message and buttons looked up by view id, hooks each button to a
 * small private handler, and calls show last. No state is kept between calls, so a dialog lives
 * only through its listeners. Most handlers report a Boolean to the caller's lambda, but the
 * recharge popup opens GoProActivity instead. The terms popups assemble their text as spannables
 * whose clickable spans open fixed web pages through ACTION_VIEW.
 */
package com.obvovex.video.livechat.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.obvovex.video.livechat.R
import com.obvovex.video.livechat.R.id as ViewIds
import com.obvovex.video.livechat.activities.GoProActivity
import com.obvovex.video.livechat.prefs.AppPreferences
import app.common.ImageLoader

/**
 * Builds the app's popup dialogs. Button presses call the caller's callback first and then
 * dismiss. A back press, or an outside tap on a cancelable popup, closes the dialog without
 * calling any callback.
 */
object PopupDialogs {

    /**
     * Shared setup for every popup: a titleless window with a transparent background, so the
     * layout draws its own frame, then the content view and an outside-touch cancel tied to
     * cancelable. Android requires requestWindowFeature to come before setContentView. The content
     * view must be set before callers use findViewById on the result. The dialog is returned
     * unshown.
     */
    private fun createDialog(context: Context, layoutId: Int, cancelable: Boolean): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setContentView(layoutId)
        dialog.setCanceledOnTouchOutside(cancelable)

        // The key event is never consumed, so back still reaches the dialog
        if (cancelable)
            dialog.setOnKeyListener(DialogInterface.OnKeyListener { di, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    event.action == KeyEvent.ACTION_UP
                }
                false
            })
        return dialog
    }


    /**
     * Generic two-button alert. A null title falls back to the alert string resource. A null
     * message is passed to ImageLoader.collapse and a null button label to ImageLoader.hide,
     * instead of having its text set. Yes reports true and No reports false through
     * proceedCancelInterface.
     */
    fun showAlertDialog(
        context: Context,
        title: String?,
        message: String?,
        yesText: String?,
        noText: String?,
        cancelable: Boolean,
        proceedCancelInterface: (proceed: Boolean) -> Unit
    ) {
        val dialog = createDialog(context, R.layout.alert_popup, cancelable)
        // These casts assume alert_popup declares these ids as TextViews. Any other view type
        // throws ClassCastException while the popup is being built, before it is shown.
        val titleTxt = dialog.findViewById<View>(R.id.popup_title) as TextView
        val alertMsgTxt = dialog.findViewById<View>(R.id.popup_txt) as TextView

        if (title != null) {
            titleTxt.text = title
        } else {
            titleTxt.text = context.getString(R.string.alert)
        }

        if (message != null) {
            alertMsgTxt.text = message
            ImageLoader.show(alertMsgTxt)
        } else {
            ImageLoader.collapse(alertMsgTxt)
        }

        val yesBtn = dialog.findViewById<View>(R.id.dialogButtonYes) as TextView

        if (yesText != null) {
            yesBtn.text = yesText
            ImageLoader.show(yesBtn)
        } else {
            ImageLoader.hide(yesBtn)
        }

        val noBtn = dialog.findViewById<View>(R.id.dialogButtonNo) as TextView

        if (noText != null) {
            noBtn.text = noText
            ImageLoader.show(noBtn)
        } else {
            ImageLoader.hide(noBtn)
        }

        // Listeners are attached whether or not the label was null, so a button keeps its handler
        // even when ImageLoader was asked to hide it.
        yesBtn.setOnClickListener {
            onAlertYes(proceedCancelInterface, dialog, it)
        }
        noBtn.setOnClickListener {
            onAlertNo(proceedCancelInterface, dialog, it)
        }

        dialog.show()
    }

    /**
     * Reports false before dismissing, so the callback runs while the dialog is still on screen.
     * If the callback throws, dismiss is never reached.
     */
    private fun onAlertNo(proceedCancelInterface: (proceed: Boolean) -> Unit, dialog: Dialog, v: View) {
        proceedCancelInterface.invoke(false)
        dialog.dismiss()
    }

    private fun onAlertYes(proceedCancelInterface: (proceed: Boolean) -> Unit, dialog: Dialog, v: View) {
        proceedCancelInterface.invoke(true)
        dialog.dismiss()
    }

    /**
     * Low-balance prompt that reuses alert_popup but takes no callback. Yes always reads Recharge
     * Coins and leads to GoProActivity, while No only closes. A null title or message gets a
     * built-in default.
     */
    fun showCoinRechargeDialog(context: Context, title: String?, message: String?, cancelable: Boolean) {
        val dialog = createDialog(context, R.layout.alert_popup, cancelable)
        val titleTxt = dialog.findViewById<View>(R.id.popup_title) as TextView
        val alertMsgTxt = dialog.findViewById<View>(R.id.popup_txt) as TextView

        if (title != null) {
            titleTxt.text = title
        } else {
            // The default title shows the coin balance read from AppPreferences when the popup is
            // built. It is not refreshed while the dialog stays open.
            val titleHtml = "Your Coin Balance - <b>${AppPreferences.loginState().coinBalance}</b"
            // FROM_HTML_MODE_COMPACT exists only from API 24 (N), so older devices use the
            // single-argument fromHtml overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                titleTxt.text = Html.fromHtml(titleHtml, Html.FROM_HTML_MODE_COMPACT)
            } else {
                titleTxt.text = Html.fromHtml(titleHtml)
            }
        }

        if (message != null) {
            alertMsgTxt.text = message
        } else {
            alertMsgTxt.text = "Sorry, your coin balance is low. Please recharge your coin balance to proceed."
        }

        val btnYes = dialog.findViewById<View>(R.id.dialogButtonYes) as TextView
        btnYes.text = "Recharge Coins"

        val btnNo = dialog.findViewById<View>(R.id.dialogButtonNo) as TextView
        btnNo.text = context.getString(R.string.cancel)
        // The visibility flag given for the cancel button is the inverse of cancelable.
        // showAlertImageDialog follows the same rule for its negative button.
        ImageLoader.setVisible(btnNo, !cancelable)


        btnYes.setOnClickListener {
            onRechargeClick(context, dialog, it)
        }
        btnNo.setOnClickListener {
            onCancelClick(dialog, it)
        }
        dialog.show()
    }

    private fun onCancelClick(dialog: Dialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Starts GoProActivity with the low-balance source extra, then dismisses. The dismiss does not
     * wait for the new screen, because startActivity only queues the launch.
     */
    private fun onRechargeClick(context: Context, dialog: Dialog, view: View) {
        val intent = Intent(context, GoProActivity::class.java)
        intent.putExtra(GoProExtras.EXTRA_SOURCE, GoProExtras.SOURCE_LOW_BALANCE)
        context.startActivity(intent)
        dialog.dismiss()
    }

    /**
     * Alert with an optional picture. The title is required, a null message leaves its text view
     * empty, and a null imageUrl hides the image view instead of loading into it.
     */
    fun showAlertImageDialog(
        context: Context, title: String, message: String?, imageUrl: String?, posBtnText: String,
        negativeBtnText: String, cancelable: Boolean, proceedCancelInterface: (proceed: Boolean) -> Unit
    ) {
        val dialog = createDialog(context, R.layout.alert_image_popup, cancelable)
        dialog.findViewById<TextView>(ViewIds.alertImageTitle).text = title
        dialog.findViewById<TextView>(ViewIds.alertImageMessage).text = message

        if (imageUrl == null) {
            ImageLoader.hide(dialog.findViewById<AppCompatImageView>(ViewIds.image))
        } else {
            ImageLoader.show(dialog.findViewById<AppCompatImageView>(ViewIds.image))
            ImageLoader.load(dialog.findViewById<AppCompatImageView>(ViewIds.image), imageUrl)
        }

        // button visibility state
        if (cancelable) {
            // A cancelable popup gets no negative button and no listener for it, and
            // negativeBtnText is ignored. Back or an outside tap then closes it without any
            // callback.
            ImageLoader.hide(dialog.findViewById<TextView>(ViewIds.dialogButtonNo))
        } else {
            ImageLoader.show(dialog.findViewById<TextView>(ViewIds.dialogButtonNo))
            dialog.findViewById<TextView>(ViewIds.dialogButtonNo).text = negativeBtnText
            dialog.findViewById<TextView>(ViewIds.dialogButtonNo).setOnClickListener {
                onNegativeProceed(proceedCancelInterface, dialog, it)
            }
        }

        // The positive button is always shown and always reports true, whatever the value of
        // cancelable.
        ImageLoader.show(dialog.findViewById<TextView>(ViewIds.dialogButtonYes))
        dialog.findViewById<TextView>(ViewIds.dialogButtonYes).text = posBtnText
        dialog.findViewById<TextView>(ViewIds.dialogButtonYes).setOnClickListener {
            onPositiveProceed(proceedCancelInterface, dialog, it)
        }

        dialog.show()
    }


    /**
     * Pre-login notice, always cancelable. The message and the terms line are spannables with
     * tappable links. The buttons keep the labels from reminder_before_login_popup and report true
     * or false through reminderCallback.
     */
    fun showReminderDialog(context: Context, reminderCallback: (confirm: Boolean) -> Unit) {
        val dialog = createDialog(context, R.layout.reminder_before_login_popup, true)
        val titleTxt = dialog.findViewById<View>(R.id.popup_title) as TextView
        val alertMsgTxt = dialog.findViewById<View>(R.id.popup_txt) as TextView
        val tosTxt = dialog.findViewById<View>(R.id.popup_tos_txt) as TextView

        // Span positions come from fixed offsets and from the builder length right after each
        // append, so any change to the wording means recomputing them. For example, Terms of usage
        // is 14 characters, so length - 14 lands on its first letter.
        try {
            val spannablePrivacyString = SpannableStringBuilder(
                    "Please observe the "
            )
            spannablePrivacyString.append("Terms of usage")
            val textColorLink = context.resources.getColor(R.color.red)
            spannablePrivacyString.setSpan(
                ReminderTermsSpan(context),
                spannablePrivacyString.length - 14,
                spannablePrivacyString.length,
                0
            )
            spannablePrivacyString.setSpan(
                ForegroundColorSpan(textColorLink), 18,
                spannablePrivacyString.length,
                0
            )
            spannablePrivacyString.append(" of the app and the ")
            spannablePrivacyString.setSpan(
                ForegroundColorSpan(Color.WHITE), 52,
                spannablePrivacyString.length,
                0
            )
            spannablePrivacyString.append("Privacy Policy")
            spannablePrivacyString.setSpan(
                ReminderPrivacySpan(context),
                spannablePrivacyString.length - 15,
                spannablePrivacyString.length,
                0
            )
            spannablePrivacyString.setSpan(
                ForegroundColorSpan(textColorLink), 52,
                spannablePrivacyString.length,
                0
            )
            spannablePrivacyString.append(" when you use this app.\n\nYou are prohibited from posting and agree not to post any objectionable content which " +
                    "includes, but is not limited to :" +
                    "Sexually Explicit Material, Violence and Bullying, Hate Speech, Sensitive Events, Illegal " +
                    "Activities, and Intellectual Property Infringement. Should you violate the Terms of Usage, " +
                    "your account will be suspended.\n\nIf you spot any violations on the app, please submit a report using the “Report Profile” button. Any convicted violators shall be banned immediately.")

            // LinkMovementMethod is what passes taps to the ClickableSpans. Without it the links
            // still render but do nothing when tapped.
            alertMsgTxt.movementMethod = LinkMovementMethod.getInstance()
            alertMsgTxt.setText(spannablePrivacyString, TextView.BufferType.SPANNABLE)

        } catch (e: Exception) {
            // If building fails, the stack trace is printed and the message keeps the layout's own
            // text. The dialog is still shown.
            e.printStackTrace()
        }

        // Built in a separate try block, so a failure in the message above does not affect this
        // line. The lead-in before Terms of usage is 59 characters, which is why both the color
        // span at 59 and the clickable span at length - 14 begin on the same letter.
        try {
            val spannablePrivacyString = SpannableStringBuilder(
                    "For more detailed information, please refer to our ObvoVex "
            )
            spannablePrivacyString.append("Terms of usage")
            val textColorLink = context.resources.getColor(R.color.red)

            spannablePrivacyString.setSpan(
                ReminderDetailTermsSpan(context),
                spannablePrivacyString.length - 14,
                spannablePrivacyString.length,
                0
            )

            spannablePrivacyString.setSpan(
                ForegroundColorSpan(textColorLink), 59,
                spannablePrivacyString.length,
                0
            )

            tosTxt.movementMethod = LinkMovementMethod.getInstance()
            tosTxt.setText(spannablePrivacyString, TextView.BufferType.SPANNABLE)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The buttons keep their layout labels; only listeners are set here.
        val btnYes = dialog.findViewById<View>(R.id.dialogButtonYes) as TextView

        val btnNo = dialog.findViewById<View>(R.id.dialogButtonNo) as TextView

        btnYes.setOnClickListener {
            onReminderYes(reminderCallback, dialog, it)
        }
        btnNo.setOnClickListener {
            onReminderNo(reminderCallback, dialog, it)
        }
        dialog.show()
    }

    private fun onReminderNo(reminderCallback: (confirm: Boolean) -> Unit, dialog: Dialog, v: View) {
        reminderCallback.invoke(false)
        dialog.dismiss()
    }

    private fun onReminderYes(reminderCallback: (confirm: Boolean) -> Unit, dialog: Dialog, v: View) {
        reminderCallback.invoke(true)
        dialog.dismiss()
    }


    /**
     * Login confirmation built on alert_popup, always cancelable. The title and the Yes/No labels
     * come from string resources, and Yes reports true and No false through loginConfirmCallback.
     */
    fun showLoginConfirmDialog(context: Context, loginConfirmCallback: (confirm: Boolean) -> Unit) {
        val dialog = createDialog(context, R.layout.alert_popup, true)
        val titleTxt = dialog.findViewById<View>(R.id.popup_title) as TextView
        val alertMsgTxt = dialog.findViewById<View>(R.id.popup_txt) as TextView

        val btnYes = dialog.findViewById<View>(R.id.dialogButtonYes) as TextView
        btnYes.text = context.getString(R.string.yes)

        val btnNo = dialog.findViewById<View>(R.id.dialogButtonNo) as TextView
        btnNo.text = context.getString(R.string.no)

        titleTxt.text = context.getString(R.string.dialog_login_confirm_title)

        // Offsets follow the text. The 38-character lead-in puts Terms of usage at 38 to 52, and
        // after the 5-character " and " the Privacy Policy text starts at 57, where the second
        // color span begins.
        try {
            val spannablePrivacyString = SpannableStringBuilder(
                "Do you accept and agree to follow the "
            )
            spannablePrivacyString.append("Terms of usage")
            val textColorLink = context.resources.getColor(R.color.BLue)

            spannablePrivacyString.setSpan(
                AcceptTermsSpan(context),
                spannablePrivacyString.length - 14,
                spannablePrivacyString.length,
                0
            )

            spannablePrivacyString.setSpan(
                ForegroundColorSpan(textColorLink), 38,
                spannablePrivacyString.length,
                0
            )

            spannablePrivacyString.append(" and ")
            spannablePrivacyString.setSpan(
                ForegroundColorSpan(Color.WHITE), 57,
                spannablePrivacyString.length,
                0
            )
            spannablePrivacyString.append("Privacy Policy")
            spannablePrivacyString.setSpan(
                AcceptPrivacySpan(context),
                spannablePrivacyString.length - 15,
                spannablePrivacyString.length,
                0
            )
            spannablePrivacyString.setSpan(
                ForegroundColorSpan(textColorLink), 57,
                spannablePrivacyString.length,
                0
            )
            spannablePrivacyString.append(" of ObvoVex?")

            alertMsgTxt.movementMethod = LinkMovementMethod.getInstance()
            alertMsgTxt.setText(spannablePrivacyString, TextView.BufferType.SPANNABLE)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        btnYes.setOnClickListener {
            onLoginConfirmYes(loginConfirmCallback, dialog, it)
        }
        btnNo.setOnClickListener {
            onLoginConfirmNo(loginConfirmCallback, dialog, it)
        }
        dialog.show()
    }

    private fun onLoginConfirmNo(loginConfirmCallback: (confirm: Boolean) -> Unit, dialog: Dialog, v: View) {
        loginConfirmCallback.invoke(false)
        dialog.dismiss()
    }

    private fun onLoginConfirmYes(loginConfirmCallback: (confirm: Boolean) -> Unit, dialog: Dialog, v: View) {
        loginConfirmCallback.invoke(true)
        dialog.dismiss()
    }

    /**
     * The five span classes below share one shape: each keeps the popup's context and on tap
     * starts an ACTION_VIEW intent for a fixed URL. The terms variants open one page and the
     * privacy variants another. If no installed app can open the link, startActivity throws
     * ActivityNotFoundException, and nothing here catches it.
     */
    class AcceptTermsSpan(private val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://docs.example/terms")
            context.startActivity(intent)
        }
    }

    class AcceptPrivacySpan(private val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://docs.example/privacy")
            context.startActivity(intent)
        }
    }

    class ReminderTermsSpan(private val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://docs.example/terms")
            context.startActivity(intent)
        }
    }

    class ReminderPrivacySpan(private val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://docs.example/privacy")
            context.startActivity(intent)
        }
    }

    class ReminderDetailTermsSpan(private val context: Context) : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://docs.example/terms")
            context.startActivity(intent)
        }
    }


    /**
     * Shown when no matching chat partner is found. Unlike the other methods, cancelable comes
     * before title and message. A null title uses a built-in sentence, and a null message leaves
     * the layout's text. Decline reports false and proceed reports true.
     */
    fun showNoPartnerDialog(
        context: Context,
        cancelable: Boolean,
        title: String?,
        message: String?,
        proceedCancelInterface: (proceed: Boolean) -> Unit
    ) {
        val dialog = createDialog(context, R.layout.no_partner_available_popup, cancelable)

        if (title != null)
            dialog.findViewById<TextView>(ViewIds.noPartnerTitle).text = title
        else
            dialog.findViewById<TextView>(ViewIds.noPartnerTitle).text =
                    "There is no partner online at the moment matching your chat preferences."

        if (message != null)
            dialog.findViewById<TextView>(ViewIds.noPartnerMessage).text = message


        // no_partner_available_popup must declare the decline control as an ImageView and the
        // proceed control as a LinearLayout, or these casts throw. Because the proceed listener
        // sits on the container, a tap anywhere inside it counts.
        val imgBtnDecline = dialog.findViewById<View>(ViewIds.noPartnerDeclineButton) as ImageView
        imgBtnDecline.setOnClickListener {
            onProceedDecline(proceedCancelInterface, dialog, it)
        }

        val llBtnAccept = dialog.findViewById<View>(ViewIds.noPartnerProceedButton) as LinearLayout
        llBtnAccept.setOnClickListener {
            onProceedAccept(proceedCancelInterface, dialog, it)
        }
        dialog.show()
    }

    private fun onProceedAccept(proceedCancelInterface: (proceed: Boolean) -> Unit, dialog: Dialog, v: View) {
        proceedCancelInterface.invoke(true)
        dialog.dismiss()
    }

    private fun onProceedDecline(proceedCancelInterface: (proceed: Boolean) -> Unit, dialog: Dialog, v: View) {
        proceedCancelInterface.invoke(false)
        dialog.dismiss()
    }


    /**
     * Permission popup, always cancelable, with all its wording taken from ask_permission_dialog.
     * Accept is looked up as a TextView and deny as an ImageButton. Accept reports true and deny
     * false through acceptDenyCallback.
     */
    fun showAskPermissionDialog(context: Context, acceptDenyCallback: (accept: Boolean) -> Unit) {
        val dialog = createDialog(context, R.layout.ask_permission_dialog, true)
        dialog.findViewById<TextView>(ViewIds.permissionAcceptButton).setOnClickListener {
            onAcceptPermission(acceptDenyCallback, dialog, it)
        }
        dialog.findViewById<ImageButton>(ViewIds.permissionDenyButton).setOnClickListener {
            onDenyPermission(acceptDenyCallback, dialog, it)
        }
        dialog.show()
    }


    private fun onAcceptPermission(acceptDenyCallback: (accept: Boolean) -> Unit, dialog: Dialog, v: View) {
        acceptDenyCallback.invoke(true)
        dialog.dismiss()
    }

    private fun onDenyPermission(acceptDenyCallback: (accept: Boolean) -> Unit, dialog: Dialog, v: View) {
        acceptDenyCallback.invoke(false)
        dialog.dismiss()
    }

    /**
     * Used only by showAlertImageDialog. The negative handler reports false and the positive one
     * true. Each runs the callback before dismissing, like the other handlers.
     */
    private fun onNegativeProceed(
        proceedCancelInterface: (proceed: Boolean) -> Unit,
        dialog: Dialog,
        v: View
    ) {
        proceedCancelInterface.invoke(false)
        dialog.dismiss()
    }

    private fun onPositiveProceed(
        proceedCancelInterface: (proceed: Boolean) -> Unit,
        dialog: Dialog,
        v: View
    ) {
        proceedCancelInterface.invoke(true)
        dialog.dismiss()
    }
}
