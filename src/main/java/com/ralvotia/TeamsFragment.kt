/*
 * Lists the team names of one sport's table and, when the done area is tapped, replaces itself
 * with NewManagerFragment for the same sport. onCreateView reads the sport id from the
 * "currentSport" argument before building TeamNamesAdapter. The adapter's data comes from the
 * realmTable getter, which queries by that id.
 */
package com.ralvotia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvotia.adapter.realmRecyclerViewAdapter.TeamNamesAdapter
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable

import io.realm.Realm
import io.realm.RealmResults

/**
 * Class to manage the selection and update the team names
 */

class TeamsFragment : Fragment() {

        private var sportId: String? = null

        private val realmTable: RealmResults<RealmTable>?

        get() {
            // Opens the default Realm on every read and closes it when the block ends.
            Realm.getDefaultInstance().use { realm ->
                val realmSettings = realm.where(RealmSettings::class.java).equalTo("sportId", sportId).findFirst()

                // Yields null when no RealmSettings row has this sportId, and the adapter then
                // receives null.
                return realmSettings?.let { RealmSettings.getTableList(it,"first", "teamId") }
            }
        }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_teams, container, false)
        val recyclerView  = rootView.findViewById(R.id.recyclerView) as RecyclerView
        // Throws if the fragment has no arguments; a missing "currentSport" key leaves sportId
        // null.
        sportId = arguments!!.getString("currentSport")

        // handles the click on the done button
        val doneLayout = rootView.findViewById<LinearLayout>(R.id.done_layout)
        val doneButton = rootView.findViewById<ImageButton>(R.id.done_arrow)
        // With the button not clickable, taps on it go to doneLayout, whose listener does the
        // work.
        doneButton.setClickable(false)
        doneLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                goToManagerClass()
            }
        })

        // Must run after sportId is set, because the getter queries by it.
        val adapter = TeamNamesAdapter(realmTable)

        recyclerView.setLayoutManager(LinearLayoutManager(context))
        recyclerView.setAdapter(adapter)

        return rootView
    }

    // handles the click the done button
    private fun goToManagerClass() {
        val bundle = Bundle()
        bundle.putString("currentSport", sportId)
        //send a bundle of the current sport to the NewManagerFragment
        val newManagerFragment = NewManagerFragment::class.java.newInstance()
        newManagerFragment.arguments = bundle
        // Insert the fragment by replacing any existing fragment
        val fragmentManager: FragmentManager?

        if (this.activity != null) {
            //from fragment to activity
            fragmentManager = this.activity!!.supportFragmentManager
        } else {
            // Used only when no activity is attached; if this is null too, the safe calls skip the
            // transaction.
            fragmentManager = this.fragmentManager
        }

        fragmentManager?.beginTransaction()?.replace(R.id.flContent, newManagerFragment)
                ?.commit()
    }


}
