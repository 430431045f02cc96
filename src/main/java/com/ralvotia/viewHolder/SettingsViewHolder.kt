/*
 * Caches one settings row's switch, its name and value texts and its layout, resolved once at
 * construction so binding can reuse them.
 */
package com.ralvotia.viewHolder

import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.ralvotia.R

class SettingsViewHolder(view: View) : BaseViewHolder(view) {
    val switchView: Switch = view.findViewById(R.id.switch_setting)
    val setting: TextView = view.findViewById(R.id.textView_setting)
    val value: TextView = view.findViewById(R.id.textView_value)
    val settingsLayout: LinearLayout = view.findViewById(R.id.settings_layout)
}
