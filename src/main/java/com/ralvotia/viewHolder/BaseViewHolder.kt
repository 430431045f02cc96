/*
 * Common RecyclerView holder base; its protected constructor restricts creation to subclasses.
 */
package com.ralvotia.viewHolder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder protected constructor(itemView: View) : RecyclerView.ViewHolder(itemView)
