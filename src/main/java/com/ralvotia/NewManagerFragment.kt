/*
 * Shows the current sync user's tournaments in an expandable list, with one group per tournament
 * sorted by tournamentString. onCreateView opens a Realm instance, finds the user's RealmAbos
 * record, sorts its tournament list and passes the results to ExpandableListAdapter. onDestroyView
 * closes that instance. addRealmSettings repeats the same lookup on its own short-lived Realm and
 * appends a settings object to the tournament at a group position.
 */
package com.ralvotia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ralvotia.adapter.ExpandableListAdapter
import com.ralvotia.dbtables.RealmAbos
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTournaments
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import io.realm.SyncUser

class NewManagerFragment : Fragment() {

    private var expandableListView: ExpandableListView? = null
    /**
     * Opened in onCreateView and closed in onDestroyView; the adapter is given this instance, so
     * it has to stay open while the list is shown.
     */
    private var realm: Realm? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        val rootView = inflater.inflate(R.layout.expandable_listview, container, false)
        realm = Realm.getDefaultInstance()
        // Each step may give null (no matching RealmAbos or no list), and then no adapter is set
        // and the list stays empty.
        val realmTournaments = setUpTournaments(setUpAbo(realm))
        expandableListView = rootView.findViewById(R.id.simple_expandable_listView)
        expandableListView!!.setGroupIndicator(null)

        if (realmTournaments != null) {
            setAdapter(realm!!, realmTournaments)
        }
        setListener()

        return rootView
    }

    private fun setAdapter(realm: Realm, realmTournaments: RealmResults<RealmTournaments>) {
        var supportFragmentManager: FragmentManager? = null
        if (activity != null) {
            supportFragmentManager = activity!!.supportFragmentManager
        } else {
            supportFragmentManager = fragmentManager
        }
        val adapter = ExpandableListAdapter(activity!!, context!!, supportFragmentManager!!, realm, realmTournaments)
        expandableListView!!.setAdapter(adapter)
    }

    private fun setListener() {
        // Keep only one group expanded at a time
        expandableListView!!.setOnGroupExpandListener(object : ExpandableListView.OnGroupExpandListener {
            // Kept in the listener object, so it remembers the last expanded group across calls;
            // expanding group 2 and then group 4 collapses group 2.
            var previousGroup = -1

            override fun onGroupExpand(groupPosition: Int) {
                if (groupPosition != previousGroup)
                    expandableListView!!.collapseGroup(previousGroup)
                previousGroup = groupPosition
            }
        })

        // Returning false leaves the click unhandled, so the default expand and collapse behaviour
        // still runs.
        expandableListView!!.setOnGroupClickListener { _, _, _, _ -> false }

        expandableListView!!.setOnChildClickListener { _, _, _, _, _ -> false }
    }

    private fun setUpAbo(realm: Realm?): RealmAbos? {
        var realmAbos: RealmAbos? = null
        if (realm != null) {
            val realmAbosQuery = realm.where(RealmAbos::class.java)
            if (realmAbosQuery != null) {
                val user = SyncUser.current()
                // Matches the record whose userId equals the current sync user's identity;
                // findFirst gives the first match, or null if there is none.
                val realmAbosQueryEquals = realmAbosQuery.equalTo("userId", user.identity)
                if (realmAbosQueryEquals != null) {
                    realmAbos = realmAbosQueryEquals.findFirst()
                }
            }
        }
        return realmAbos
    }

    fun addRealmSettings(groupPosition: Int, realmSettings: RealmSettings){
        // use closes this instance when the block ends.
        Realm.getDefaultInstance().use { realmForRealmSettings ->
            val realmAbos = setUpAbo(realmForRealmSettings)
            val realmTournaments = setUpTournaments(realmAbos!!)
            // groupPosition indexes the same sort order the adapter receives, so group n is the
            // n-th tournament by tournamentString.
            realmTournaments!![groupPosition]!!.realmSettings.add(realmSettings)
        }
    }

    private fun setUpTournaments(realmAbos: RealmAbos?): RealmResults<RealmTournaments>? {
        var realmTournaments: RealmResults<RealmTournaments>? = null
        if (realmAbos != null) {
            val tournamentsRealmList = realmAbos.tournamentsRealmList
            if (tournamentsRealmList != null) {
                // With tournaments "B", "A" and "C", group 0 is "A".
                realmTournaments = tournamentsRealmList.sort("tournamentString", Sort.ASCENDING)
            }
        }
        return realmTournaments
    }

    override fun onDestroyView() {
        if (realm != null) {
            realm!!.close()
            realm = null
        }
        super.onDestroyView()
    }
}
