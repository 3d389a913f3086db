package com.brametra.wanflow.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import apiserver.ApiServer
import com.brametra.wanflow.LoginActivity
import com.brametra.wanflow.MainActivity
import com.brametra.wanflow.R
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Drives the app in tests: real network calls run on OkHttp threads while the main looper is idled. */
internal object Flow {
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * Signs in on the login screen as a user does and opens the MainActivity it starts. First drops
     * the process-wide AndroidViewModelFactory, which would otherwise hand new AndroidViewModels
     * the Application of an earlier test.
     */
    fun login(email: String): MainActivity {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val login = submitLogin(email)
        until("MainActivity") { shadowOf(login).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    /** Opens the login screen (or uses [screen]), fills in the form with the terms ticked and submits it. */
    fun submitLogin(
        email: String,
        password: String = "Passw0rd!",
        screen: ActivityController<LoginActivity> = Robolectric.buildActivity(LoginActivity::class.java).setup(),
    ): LoginActivity {
        val login = screen.get()
        login.findViewById<EditText>(R.id.et_username).setText(email)
        login.findViewById<EditText>(R.id.et_password).setText(password)
        login.findViewById<CompoundButton>(R.id.cb_agree_terms).isChecked = true
        login.findViewById<View>(R.id.btn_login).performClick()
        return login
    }

    /** Starts the API stand-in on this machine and points the app's settings at it. */
    fun api(port: Int = 0): ApiServer = ApiServer.start(port).also {
        System.setProperty("wanflow.api.base", it.baseUrl())
        System.setProperty("wanflow.diag.base", it.baseUrl() + "diag/")
    }

    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent?.component?.className == type.name) { "started ${intent?.component}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Texts of the shown text views under [root], in layout order. */
    fun texts(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun find(root: View, text: String): TextView? = when {
        root is TextView && root.isShown && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the view that handles taps on the label [text] (the label or its row). */
    fun click(root: View, text: String) {
        var v: View? = find(root, text) ?: error("no \"$text\" in ${texts(root)}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        checkNotNull(v) { "\"$text\" is not clickable" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun <T : View> all(root: View, type: Class<T>): List<T> =
        (if (type.isInstance(root)) listOf(type.cast(root)!!) else emptyList()) +
            ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Taps the latest alert's confirming button; the dialog delivers the tap through the main looper. */
    fun confirm() {
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    fun dialogView(): View = dialog().window!!.decorView
}
