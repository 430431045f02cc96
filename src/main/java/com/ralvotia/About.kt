/*
 * Shows the about screen with two links. The first is an underlined tutorial link that reopens the
 * welcome activity with a flag asking to watch the tutorial. The second is a privacy text whose
 * embedded links open when tapped.
 */
package com.ralvotia

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class About : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_about, container, false)

        // --- load the tutorial ---
        val tutorial = view.findViewById(R.id.link_tutorial) as TextView
        // Assigning the flag replaces the view's other paint flags rather than adding to them.
        tutorial.paintFlags = Paint.UNDERLINE_TEXT_FLAG
        tutorial.setOnClickListener {
            val intent = Intent(activity, WelcomeActivity::class.java)
            intent.putExtra("watchTutorial", true)
            startActivity(intent)
        }

        // --- make the privacy policy link clickable ---
        val privacy = view.findViewById(R.id.link_privacy) as TextView
        // Without LinkMovementMethod, links in the text are drawn but tapping them does nothing.
        privacy.movementMethod = LinkMovementMethod.getInstance()

        return view
    }

}
