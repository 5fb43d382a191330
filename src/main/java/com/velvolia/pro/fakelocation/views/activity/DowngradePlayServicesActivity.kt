/*
 * Fills a four-step instruction screen from the localized strings held by the application object,
 * and closes it at once when those strings are null. Each step's text view gets the value under
 * its matching key. The second step's instruction is prefixed with a block of device details: the
 * Android release, the CPU ABIs and the screen density. The done button just finishes the
 * activity.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.os.Build
import android.text.method.LinkMovementMethod
import android.widget.Button
import android.widget.TextView
import com.velvolia.pro.fakelocation.FakeLocationApplication
import com.velvolia.pro.fakelocation.R

class DowngradePlayServicesActivity : BaseDrawerActivity() {

    override val layoutId: Int
        get() = R.layout.activity_downgrade_play_service

    override fun initViews() {
        val valueMap = FakeLocationApplication.getLocalizedStrings()
        // Without the localized strings there is nothing to show, so the screen closes instead of
        // showing empty steps.
        if (valueMap == null) {
            finish()
        } else {
            findViewById<TextView>(R.id.step1DescriptionTextView)?.text = valueMap["step_1_description"]
            findViewById<TextView>(R.id.step1InstructionTextView)?.text = valueMap["step_1_instruction"]
            findViewById<TextView>(R.id.step2DescriptionTextView)?.text = valueMap["step_2_description"]
            findViewById<TextView>(R.id.step3DescriptionTextView)?.text = valueMap["step_3_description"]
            findViewById<TextView>(R.id.step3InstructionTextView)?.text = valueMap["step_3_instruction"]
            findViewById<TextView>(R.id.step4DescriptionTextView)?.text = valueMap["step_4_description"]
            findViewById<TextView>(R.id.step4InstructionTextView)?.text = valueMap["step_4_instruction"]
            val density = resources.displayMetrics.densityDpi
            // Yields three lines such as "VERSION.RELEASE : 9", "CPU_ABI : arm64-v8a armeabi-v7a"
            // and "SCREEN : 420dpi".
            val yourPhoneInfo = "VERSION.RELEASE : " + Build.VERSION.RELEASE + "" +
                    "\nCPU_ABI : " + Build.CPU_ABI + " " + Build.CPU_ABI2 + "" +
                    "\nSCREEN : " + density + "dpi"
            val step2InstructionTextView = findViewById<TextView>(R.id.step2InstructionTextView)
            step2InstructionTextView?.movementMethod = LinkMovementMethod.getInstance()
            // A missing step_2_instruction key appends an empty string, not the text "null".
            step2InstructionTextView?.text = StringBuilder("Your phone info:\n")
                    .append(yourPhoneInfo).append("\n").append(valueMap["step_2_instruction"] ?: "").toString()
            findViewById<Button>(R.id.doneButton)?.setOnClickListener { finish() }
        }
    }
}
