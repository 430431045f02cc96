/*
 * Caches one export-options row's controls, looked up once when the holder is built so binding
 * code can reuse them without repeated findViewById searches.
 */
package com.ralvotia.viewHolder

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton

import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.R

class ExportViewHolder(view: View) : BaseViewHolder(view) {
    /**
     * Despite the is prefixes, these hold the widgets themselves.
     */
    val isSortByTime: RadioButton = view.findViewById(R.id.sort_by_time)
    val isSendToOwn: CheckBox = view.findViewById(R.id.to_own)
    val isSendToOther: CheckBox = view.findViewById(R.id.to_address)
    val editTextMailAddress: EditText = view.findViewById(R.id.mail_address)
    val textInputMail: TextInputLayout = view.findViewById(R.id.textInputMail)
}
