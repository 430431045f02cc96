/*
 * Lists the entries of a SettingStrings list, each naming a field of one RealmSettings object, and
 * shows that field's value. Each row reads its value by field name. The listed text types show it
 * as text, "boolean" shows a switch, and any other type shows blank text. Turning a switch writes
 * one of three boolean fields in a Realm transaction. Tapping a row opens ChooseDialog for that
 * entry's position.
 */
package com.ralvotia.adapter.recyclerViewAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import com.ralvotia.R
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings
import com.ralvotia.dialogs.ChooseDialog
import com.ralvotia.viewHolder.SettingsViewHolder

import io.realm.Realm
import io.realm.RealmList

import java.util.Objects

class SettingsAdapter(private val settingStrings: RealmList<SettingStrings>, val realmSettings: RealmSettings) :
        RecyclerView.Adapter<SettingsViewHolder>() {
    /**
     * Null until the first view holder is created; the row click does nothing while it is null.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsViewHolder {
        context = parent.context
        val v = LayoutInflater.from(context)
                .inflate(R.layout.partial_setting, parent, false)
        return SettingsViewHolder(v)
    }

    override fun onBindViewHolder(holder: SettingsViewHolder, position: Int) {
        // The switch is hidden first so a recycled row that last showed a boolean entry does not
        // keep its switch.
        holder.switchView.visibility = View.GONE
        val setting = Objects.requireNonNull(settingStrings[holder.adapterPosition])
        val settingsString = setting.settingsString
        val objectType = setting.`object`
        val shownName = setting.shownName


        // set text for setting
        holder.setting.text = shownName

        // get value from the String-name of the realSettings-property from the value of the realSettings
        val value = realmSettings.getValueByFieldName(Objects.requireNonNull<String>(settingsString))


        //        set value for setting
        when (Objects.requireNonNull(objectType)) {
            "String",
            "courts",
            "groups",
            "teamsInFinals",
            "int",
            "pointsPer",
            -> holder.value.text = value
            "boolean" -> {
                holder.switchView.visibility = View.VISIBLE
                // Only the exact string "true" checks the switch; "false", "TRUE" or any other
                // text leaves it unchecked.
                holder.switchView.isChecked = Objects.requireNonNull(value) == "true"
                holder.value.text = ""
            }
            else -> {
                holder.value.text = ""
            }
        }
        // A new listener is set on every bind, so the switch acts on this entry and not on the one
        // the row showed before.
        holder.switchView.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            val whichSetting = settingsString
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // Writes only while the switch is on screen, so a row whose switch is hidden never
                // changes settings.
                if (holder.switchView.isShown) {
                    Realm.getDefaultInstance().use { realm ->
                                if (whichSetting == "active") {
                                    realm.executeTransaction { realmSettings.isActive = isChecked }
                                }
                                if (whichSetting == "isSecondLeg") {
                                    realm.executeTransaction { realmSettings.isSecondLeg = isChecked }
                                }
                                if (whichSetting == "isTeamReferees") {
                                    realm.executeTransaction { realmSettings.isTeamReferees = isChecked }
                                }
                            }
                        }
                    }
                })

        // onClick

        holder.settingsLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                context?.let {
                    // Both flags are false here, and the position is read at click time, so the
                    // dialog gets the row's current index.
                    ChooseDialog(it, realmSettings, settingStrings,
                            holder.adapterPosition, isNext = false, isInitial = false)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return settingStrings.size
    }

}
