/*
 * Shows one sport's schedule as scrollable tabs and offers an export menu. When the view is
 * created, it reads the sport id and round from the arguments and loads the matching
 * RealmSettings. tabString then builds the tab titles by tournament type and sets correction. The
 * inner adapter creates one ScheduleFragment per page, passing the arguments bundle with
 * correction added, and writes each page position into the shared companion field tab. Export
 * first checks the write-storage permission and requests it if missing, then opens ExportDialog
 * with the current permission flag.
 */
package com.ralvotia

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import calcs.CharForNumber
import com.google.android.material.tabs.TabLayout
import com.ralvotia.charcodes.FinalNames
import com.ralvotia.dbtables.MultiSportSettings
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dialogs.ExportDialog
import io.realm.Realm
import io.realm.RealmResults
import java.util.Collections
import java.util.Objects

class GameTabFragment : Fragment() {

    /**
     * Holds one title per page; its size is the adapter's page count.
     */
    private var tabItem: MutableList<String> = ArrayList()
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private var realmSettings: RealmSettings? = null
    private var sportId: String? = null
    private lateinit var alertDialog: AlertDialog
    private var hasWritePermission: Boolean = false
    private var bundle: Bundle? = null
    private var whichRound: String? = null
    /**
     * tabString sets this to 1 for singleEli and doubleEli, the layouts without a table tab. Every
     * other layout starts with a table tab and sets -1.
     */
    private var correction: Int = -1

    /**
     * getItem runs whenever the pager builds a page, neighbouring pages included. So tab ends up
     * holding the position of the page built last, not necessarily the visible one.
     */
    inner class MyAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            tab = position
            val fragment = ScheduleFragment()
            // Each page gets this fragment's own arguments with correction added; if the arguments
            // were null, the page gets none.
            bundle?.putInt("correction", correction)
            fragment.arguments = bundle
            return fragment
        }

        override fun getCount(): Int {
            return tabItem.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabItem[position]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        setHasOptionsMenu(true)
        bundle = arguments
        sportId = bundle?.getString("sport")
        whichRound = bundle?.getString("whichRound")
        // Takes the first settings row whose sportId matches. With no match, realmSettings stays
        // null and the tab list keeps its earlier titles.
        Realm.getDefaultInstance().use {
            realmSettings = it?.where(RealmSettings::class.java)
                ?.equalTo("sportId", sportId)
                ?.findFirst()
        }
        activity?.title = realmSettings?.sport
        if (realmSettings != null) {
            // tabString clears and refills tabItem and returns that same list, so this assignment
            // keeps a single list.
            tabItem = tabString(realmSettings!!)
        }
        // ScheduleFragment needs to know the correction factor
        tab = correction

        // initialise the fragment
        val view = inflater.inflate(R.layout.fragment_tabs, container, false)
        tabLayout = view.findViewById(R.id.tabs) as TabLayout
        viewPager = view.findViewById(R.id.viewpager) as ViewPager
        viewPager.adapter = MyAdapter(childFragmentManager)
        // Posting defers the tab setup to the view's message queue, so it runs after this method
        // has returned the view.
        tabLayout.post { tabLayout.setupWithViewPager(viewPager)
            tabLayout.tabMode = TabLayout.MODE_SCROLLABLE }
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == R.id.export) {
            // Permission requests answer asynchronously, so the dialog opened next gets the value
            // hasWritePermission held before any answer.
            checkWritePermission()
            ExportDialog(context!!, activity!!, hasWritePermission, sportId)
        }
        // Returning true for every item marks any menu selection as handled here.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.export, menu)
    }

    /*----------------------Get the permission to write on external storage---------------------------*/
    private fun checkWritePermission() {
        if (ContextCompat.checkSelfPermission(
                context!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Requesting through the fragment routes the answer to this fragment's
            // onRequestPermissionsResult with request code 0.
            this.requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
            )
        } else {
            hasWritePermission = true
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults:IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> {
                // An empty grantResults, as on a cancelled request, leaves everything unchanged.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    hasWritePermission = true
                } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // alertDialog is lateinit; this check avoids an exception when it was never
                    // assigned.
                    if (::alertDialog.isInitialized)
                        alertDialog.dismiss()
                }
            }
        }
    }
    //----------------Get the permission to write on External Storage ends here -------------------

    override fun onDestroyView() {
        // Restores the app name in place of the sport name set in onCreateView.
        activity?.setTitle(getString(R.string.app_name))
        super.onDestroyView()
    }

    /**
     * Fills tabItem anew, also when the view is created again, and returns that same list.
     */
    private fun tabString(realmSettings: RealmSettings): MutableList<String> {
        tabItem.clear()
        // A null first entry counts as one group. The second round has 0 groups when the list has
        // one entry or a null second entry.
        val groups = realmSettings.numberOfGroups[0] ?: 1
        val secondRoundGroups: Int = when {
            realmSettings.numberOfGroups.size>1 -> realmSettings.numberOfGroups[1] ?: 0
            else -> 0
        }
        when(realmSettings.tournament) {
            "league" -> {
                // n teams give n-1 match days, e.g. 6 teams give 5, or 10 with a second leg, after
                // the table tab; an odd n gives n, one team free each day, e.g. 5 teams give 5.
                var matchDays: Int = realmSettings.numberOfTeams-1+realmSettings.numberOfTeams%2
                tabItem.add(getString(R.string.table))
                // in case of 2 legs  there are double match days
                if(realmSettings.isSecondLeg)
                    matchDays *= 2
                for( i in 0 until matchDays)
                    tabItem.add(getString(R.string.matchDay)+ " " + (i + 1).toString())
                correction = -1
            }
            "singleEli" -> {
                // one tab per elimination round, labelled by FinalNames
                val rounds = when {
                    // Rounds are the whole part of log2 of the team count, e.g. 12 teams give 3;
                    // zero teams give no rounds.
                    realmSettings.numberOfTeams != 0 -> ( Math.log(realmSettings.numberOfTeams.toDouble()) / Math.log(2.0) ).toInt()
                    else ->0 }
                    for (i in 1..rounds)
                        // Indices run from rounds-1 down to 0, e.g. 3 rounds give 2, 1, 0. A null
                        // context adds no tab.
                        context?.let { FinalNames(it).getLongFinalName(rounds - i) }?.let { tabItem.add(it) }
                correction = 1
                }
            "withGroupFinals" -> {
                tabItem.add(getString(R.string.table))
                // whichRound tells whether the groups of the first or the second round are shown
                if(whichRound == "first")
                    for(i in 0 until groups)
                        tabItem.add(getString(R.string.group) + " " + CharForNumber().getCharForNumber(i))
                else
                    for(i in 0 until secondRoundGroups)
                        tabItem.add(getString(R.string.group) + " " + CharForNumber().getCharForNumber(i + groups))
                correction = -1
            }
            "withInter" -> {
                // The largest teamsInFinals entry sets the number of final rounds. A null list
                // throws NullPointerException, and an empty list makes Collections.max throw
                // NoSuchElementException.
                val teams = Collections.max(Objects.requireNonNull(realmSettings.teamsInFinals))
                val finals = when {
                    // For example, 6 teams give log2 of about 2.58, so 2 final tabs.
                    teams != 0 -> (Math.log(teams.toDouble()) / Math.log(2.0)).toInt()
                    else -> 0
                }
                tabItem.add(getString(R.string.table))
                if(whichRound == "first")
                    for(i in 0 until groups)
                        tabItem.add(getString(R.string.group) + " " + CharForNumber().getCharForNumber(i))
                else {
                    for(i in 0 until secondRoundGroups)
                        tabItem.add(getString(R.string.group) + " " + CharForNumber().getCharForNumber(i+groups))
                    for (i in 1..finals)
                        // Final-round tabs appear only with the second round, after its group
                        // tabs.
                        tabItem.add(FinalNames(context!!).getLongFinalName(finals - i))
                    }
                correction = -1
                    }
            "withEli" -> {
                val teams = Collections.max(Objects.requireNonNull(realmSettings.teamsInFinals))
                val finals = when {
                    teams != 0 -> (Math.log(teams.toDouble()) / Math.log(2.0)).toInt()
                    else -> 0
                }
                tabItem.add(getString(R.string.table))
                // Unlike withInter, every group and every final tab is shown whatever whichRound
                // is.
                for(i in 0 until groups)
                tabItem.add(getString(R.string.group) +" "+ CharForNumber().getCharForNumber(i))
                for (i in 1..finals)
                    tabItem.add(FinalNames(context!!).getLongFinalName(finals - i))
                correction = -1
            }
            "doubleEli" -> {
                val rounds = when {
                    realmSettings.numberOfTeams != 0 -> (Math.log(realmSettings.numberOfTeams.toDouble()) / Math.log(2.0)).toInt()
                    else -> 0
                }
                // With 12 teams, rounds is 3, so the tabs are indices 2 and 1, then the pre-final,
                // then index 0.
                for(i in 1 until rounds)
                    context?.let { FinalNames(it).getLongFinalName(rounds - i) }?.let { tabItem.add(it) }
                tabItem.add(getString(R.string.preFinal))
                context?.let { FinalNames(it).getLongFinalName(0) }?.let { tabItem.add(it) }
                correction = 1
            }
            "multiSport" -> {
                tabItem.add(getString(R.string.table))
                val multisportList : RealmResults<MultiSportSettings>
               // The round flags choose which sports get a tab; entries without a sportName are
               // skipped.
               if(whichRound == "first")
                   multisportList = realmSettings.multiSportSettings.where().equalTo("isFirstRound", true).findAll()
                else
                   multisportList = realmSettings.multiSportSettings.where().equalTo("isSecondRound", true).findAll()
                for(multi in multisportList)
                    multi.sportName?.let { tabItem.add(it) }
                correction = -1
            }
            else -> {
                // Any other tournament value lays out tabs like withEli, except that a null
                // context skips the final tabs.
                val teams = Collections.max(Objects.requireNonNull(realmSettings.teamsInFinals))
                val finals = when {
                    teams != 0 -> (Math.log(teams.toDouble()) / Math.log(2.0)).toInt()
                    else -> 0
                }
                tabItem.add(getString(R.string.table))
                for(i in 0 until groups)
                    tabItem.add(getString(R.string.group) +" "+ CharForNumber().getCharForNumber(i))
                for (i in 1..finals)
                    context?.let { FinalNames(it).getLongFinalName(finals - i) }?.let { tabItem.add(it) }
                correction = -1
            }
        }
        return tabItem
    }

    companion object {
        /**
         * The same code is matched in onRequestPermissionsResult to recognise the answer.
         */
        private const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0
        /**
         * Shared by every instance: onCreateView sets it to correction, and each getItem call
         * overwrites it with a page position.
         */
        var tab = 0
    }
}
