/*
 * Start screen that routes the user once privacy consent exists. If consent was already given it
 * goes straight on. Otherwise it shows the consent dialog with the privacy and terms links built
 * in GlobalApplication.onCreate. next() opens MainActivity when the persisted login flag is set
 * and LoginActivity otherwise.
 */
package com.brametra.wanflow

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brametra.wanflow.utils.PrivacyPolicyHelper

class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)
        // First run: the consent sheet decides; rejecting leaves the app.
        if (PrivacyPolicyHelper.isPrivacyPolicyAccepted(this)) next()
        else PrivacyPolicyHelper.showPrivacyPolicyDialog(
            this, GlobalVariables.privacy_link, GlobalVariables.tos_link,
            onAccepted = { next() }, onRejected = { finishAffinity() }
        )
    }

    private fun next() {
        val target = if (GlobalApplication.isLoggedIn()) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, target))
        // Finishing removes the launcher from the back stack, so pressing back on the next screen
        // does not return here.
        finish()
    }
}
