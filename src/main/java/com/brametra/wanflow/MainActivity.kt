/*
 * Hosts a bottom navigation bar whose items each switch the fragment container to one tab's
 * fragment. show() creates each tab's fragment once, under a tag built from the item id, and later
 * hides or shows it. Only the visible fragment may reach RESUMED; hidden ones are held at STARTED.
 * The chosen tab is saved and restored across recreation, and Back returns to the SaaS tab before
 * leaving the activity.
 */
package com.brametra.wanflow

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.brametra.wanflow.databinding.ActivityMainBinding
import com.brametra.wanflow.ui.home.HomeFragment
import com.brametra.wanflow.ui.saas.SaasFragment
import com.brametra.wanflow.ui.settings.SettingsFragment
import com.brametra.wanflow.ui.workspace.AnalysisFragment
import com.google.android.material.shape.ShapeAppearanceModel

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Item id of the current tab; it is written to saved state and read by Back handling.
     */
    private var selected = R.id.navigation_saas

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.navView.isItemActiveIndicatorEnabled = true
        binding.navView.itemActiveIndicatorColor = ColorStateList.valueOf(Color.rgb(232, 239, 248))
        binding.navView.itemActiveIndicatorWidth = (42 * resources.displayMetrics.density).toInt()
        binding.navView.itemActiveIndicatorHeight = (28 * resources.displayMetrics.density).toInt()
        binding.navView.itemActiveIndicatorShapeAppearance = ShapeAppearanceModel.builder()
            .setAllCornerSizes(9 * resources.displayMetrics.density)
            .build()
        // On a fresh start there is no bundle, so the SaaS tab is used.
        selected = savedInstanceState?.getInt("workspace_tab") ?: R.id.navigation_saas
        binding.navView.setOnItemSelectedListener { show(it.itemId); true }
        // Setting the selected id fires the listener above, so show() adds the first fragment
        // here.
        binding.navView.selectedItemId = selected
    }

    private fun show(selected: Int) {
        this.selected = selected
        // The tag comes from the item id, so a fragment the manager restored after recreation is
        // found again instead of duplicated.
        val tag = "workspace-$selected"
        val existing = supportFragmentManager.findFragmentByTag(tag)
        // Any id not listed, including the SaaS item, gets a SaasFragment.
        val target = existing ?: when (selected) {
            R.id.navigation_home -> HomeFragment()
            R.id.navigation_settings -> SettingsFragment()
            R.id.navigation_analysis -> AnalysisFragment()
            else -> SaasFragment()
        }
        val transaction = supportFragmentManager.beginTransaction()
        // This hides every fragment, the target included; the later show or add in the same
        // transaction makes only the target visible.
        supportFragmentManager.fragments.forEach {
            transaction.hide(it)
            transaction.setMaxLifecycle(it, Lifecycle.State.STARTED)
        }
        if (existing == null) {
            transaction.add(R.id.fragment_container, target, tag)
        } else {
            transaction.show(target)
        }
        // This comes after the loop, so it overrides the STARTED cap the loop just put on an
        // existing target.
        transaction.setMaxLifecycle(target, Lifecycle.State.RESUMED)
        transaction.commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("workspace_tab", selected)
        super.onSaveInstanceState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From any other tab, Back switches to SaaS through the listener; only from SaaS does it
        // leave.
        if (selected != R.id.navigation_saas) binding.navView.selectedItemId = R.id.navigation_saas else super.onBackPressed()
    }
}
