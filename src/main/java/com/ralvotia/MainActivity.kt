/*
 * Hosts a navigation drawer and swaps fragments into the flContent container. onCreate opens the
 * default Realm, loads tournaments through RealmTournamentsQuery, and builds the drawer from them;
 * a Realm change listener rebuilds the drawer on every change. addNewItem gives drawer items small
 * numeric ids and records each sportId in sports, and onNavigationItemSelected maps an id back to
 * that list. The Realm and its listeners stay open until onDestroy releases them.
 */
package com.ralvotia

import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.ralvotia.cruds.CreateTournament
import com.ralvotia.cruds.SubscribeTournament
import com.ralvotia.dbtables.RealmTournaments
import com.ralvotia.querys.RealmTournamentsQuery
import io.realm.Realm
import io.realm.RealmList
import io.realm.SyncUser
import java.util.Calendar
import java.util.Objects
import kotlin.math.abs

class MainActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener {
    private var navigationView: NavigationView? = null
    private var realm: Realm? = null
    /**
     * Filled by addNewItem in the order items are added, so the entry at index k-1 belongs to
     * drawer items with id k and -k; cleared and refilled on each rebuild.
     */
    private val sports = ArrayList<String>()
    /**
     * Replaced in onCreate by the result of setUpRealm, then read by addNewItem on each rebuild
     * and handed to SubscribeTournament.
     */
    private var realmTournaments: RealmList<RealmTournaments>? = RealmList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.app_name)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        realm = Realm.getDefaultInstance()
        navigationView = findViewById(R.id.nav_view)
        navigationView?.setNavigationItemSelectedListener(this)
        val realmTournamentsQuery = RealmTournamentsQuery()
        this.realmTournaments = realmTournamentsQuery.setUpRealm(realm!!)
        // Builds the drawer once now, then again after every change to this Realm instance;
        // onDestroy removes the listener.
        addNewItem()
        realm?.addChangeListener { addNewItem() }
        goToNewsFragment()
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        val mAdView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    /**
     * Does not call super, so back never finishes the activity here: it always shows the news
     * screen and closes the drawer if it is open.
     */
    public override fun onBackPressed() {
        goToNewsFragment()
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Search and add open their own flows and report the item as handled; export returns false
        // with no action.
        when (id) {
            R.id.search_tournament -> {
                SubscribeTournament(this, this, supportFragmentManager, this.realmTournaments)
                return true
            }
            R.id.add_tournament -> {
                CreateTournament(this)
                return true
            }
            R.id.export -> return false
        }
        // The remaining ids each pick a fragment class; flag records whether any of them matched.
        var fragmentClass: Class<*>? = null
        var flag = false
        if (id == R.id.action_settings) {
            fragmentClass = NewManagerFragment::class.java
            flag = true
        }
        if (id == R.id.about) {
            fragmentClass = About::class.java
            flag = true
        }
        if (id == R.id.logout) {
            fragmentClass = AccountFragment::class.java
            flag = true
        }
        if (flag) {
            try {
                assert(fragmentClass != null)
                val bundle = Bundle()
                // newInstance needs a public no-argument constructor; any failure is caught below
                // and only printed.
                val fragment = fragmentClass!!.newInstance() as Fragment
                fragment.arguments = bundle
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.flContent, fragment)
                        .commit()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        // Returns false even after a fragment was shown.
        return false
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.
        val id = item.itemId
        var toFragment: Class<*>? = null
        var fragment: Fragment? = null
        val bundle = Bundle()
        // Positive ids open the first round of a sport, negative ids the second round
        for (i in -sports.size - 1 until sports.size + 1) {
            if (id == i) {
                if (i >= 0) {
                    bundle.putString("sport", Objects.requireNonNull(sports[i - 1]))
                    bundle.putString("whichRound", "first")
                } else {
                    bundle.putString("sport", Objects.requireNonNull(sports[abs(i) - 1]))
                    bundle.putString("whichRound", "second")
                }
                toFragment = GameTabFragment::class.java
            }
        }
        // The news item gets an empty argument bundle.
        if (id == R.id.news) {
            toFragment = NewsFragment::class.java
        }
        try {
            fragment = toFragment?.newInstance() as Fragment?
            fragment?.arguments = bundle

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.flContent, fragment!!)
                .commit()
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Clears sports and the drawer menu, re-inflates the fixed drawer items, then adds one submenu
     * per tournament. Each submenu holds that tournament's sport settings sorted by "sport". The
     * counter i runs across all tournaments and only advances for settings that were added, which
     * keeps id i aligned with sports[i-1].
     */
    private fun addNewItem() {
        var i = 1
        val nav_Menu = navigationView?.menu
        val emptyText = navigationView?.findViewById<TextView>(R.id.menu_empty_text)
        sports.clear()
        nav_Menu?.clear()
        menuInflater.inflate(R.menu.activity_main_drawer, nav_Menu)

        // The placeholder text is visible only while there are no tournaments.
        if (realmTournaments.isNullOrEmpty()) {
            emptyText?.visibility = View.VISIBLE
        } else emptyText?.visibility = View.GONE

        for (realmTournamentSection in realmTournaments.orEmpty()) {
            val submenu = nav_Menu?.addSubMenu(realmTournamentSection.tournamentString)
            val realmSettings = realmTournamentSection.realmSettings.sort("sport")
            for (realmSetting in realmSettings) {
                val schedules = realmSetting.realmSchedules
                // Settings with no schedules get no item and no sports entry.
                if (schedules.isEmpty()) continue

                // Unless the current user is the tournament owner or an admin, a setting is shown
                // only while its activeTimeStamp is later than the current time in milliseconds.
                if (SyncUser.current().identity != realmTournamentSection.ownerId && !SyncUser.current().isAdmin && realmSetting.activeTimeStamp <= Calendar.getInstance().timeInMillis)
                    continue
                sports.add(realmSetting.sportId)
                // "withInter" and "withGroupFinals" get two items, with id i for qualifications
                // and -i for the end round. "multiSport" gets a second-round item only under the
                // condition below. Any other type gets one plain item with id i.
                when (realmSetting.tournament) {

                    "withInter", "withGroupFinals" -> {
                        var main_smallText_first = realmSetting.sport + "\n" +
                                "\t\t\t" + getString(R.string.qualifications)
                        val spannableString1 = SpannableString(main_smallText_first).apply {
                            // The grey span starts at the end of the sport name, so it colours the
                            // line break and the indented label. For a sport named "Chess", it
                            // starts at index 5.
                            setSpan(ForegroundColorSpan(Color.GRAY), realmSetting.sport.length, main_smallText_first.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        submenu?.add(R.id.whichGroup, i, 0, spannableString1)?.setIcon(R.drawable.ic_reorder_black_24dp)
                        var main_smallText_second = realmSetting.sport + "\n" +
                                "\t\t\t" + getString(R.string.end_round)
                        val spannableString2 = SpannableString(main_smallText_second).apply {
                            setSpan(ForegroundColorSpan(Color.GRAY), realmSetting.sport.length, main_smallText_second.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        submenu?.add(R.id.whichGroup, -i, 0, spannableString2)?.setIcon(R.drawable.ic_reorder_black_24dp)
                    }
                    "multiSport" -> {
                        var main_smallText_first = realmSetting.sport + "\n" +
                                "\t\t\t" + getString(R.string._first_round)
                        val spannableString1 = SpannableString(main_smallText_first).apply {
                            setSpan(ForegroundColorSpan(Color.GRAY), realmSetting.sport.length, main_smallText_first.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        submenu?.add(R.id.whichGroup, i, 0, spannableString1)?.setIcon(R.drawable.ic_reorder_black_24dp)
                        // The second round is offered only if some schedule has a tab at or above
                        // the first value of numberOfGroups.
                        if (!realmSetting.realmSchedules.where().greaterThanOrEqualTo("tab", realmSetting.numberOfGroups.first()!!).findAll().isEmpty()) {
                            var main_smallText_second = realmSetting.sport + "\n" +
                                    "\t\t\t" + getString(R.string._second_round)
                            val spannableString2 = SpannableString(main_smallText_second).apply {
                                setSpan(ForegroundColorSpan(Color.GRAY), realmSetting.sport.length, main_smallText_second.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            submenu?.add(R.id.whichGroup, -i, 0, spannableString2)?.setIcon(R.drawable.ic_reorder_black_24dp)
                        }
                    }
                    else -> {
                        submenu?.add(R.id.whichGroup, i, 0, realmSetting.sport)?.setIcon(R.drawable.ic_reorder_black_24dp)
                    }
                }
                // Advances once per added setting, even when that setting received two items.
                i++
            }
        }
    }

    override fun onDestroy() {

        // Listeners are removed before closing, so addNewItem can no longer be triggered against a
        // closed Realm.
        if (realm != null) {
            realm?.removeAllChangeListeners()
            realm?.close()
            realm = null
        }

        super.onDestroy()
    }

    /**
     * Only the request code MY_PERMISSIONS_REQUEST_CAMERA is handled here, and only when the first
     * result is a grant.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The QR fragment goes onto the back stack under "C"; no other transaction in this
            // activity adds to the back stack.
            val qrCodeFragment = QRCodeFragment::class.java.newInstance()
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.flContent, qrCodeFragment)
                    .addToBackStack("C")
                    .commit()
        }
    }

    /**
     * Replaces the content with a fresh NewsFragment on every call, whatever is currently shown.
     */
    private fun goToNewsFragment() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.flContent, NewsFragment::class.java.newInstance())
                .commit()
    }

    companion object {

        /**
         * Request code matched in onRequestPermissionsResult when the camera permission answer
         * arrives.
         */
        const val MY_PERMISSIONS_REQUEST_CAMERA = 0

        /**
         * Returns true if any of the name, organizer or location fields has no text. Whitespace
         * counts as text, and the given view must contain all three EditText ids.
         */
        fun checkIfEntryIsEmpty(view: View): Boolean {
            val editText_matchname = view.findViewById<EditText>(R.id.editText_nameOfTournament)
            val editText_organizer = view.findViewById<EditText>(R.id.editText_organizer)
            val editText_location = view.findViewById<EditText>(R.id.editText_location)
            return editText_matchname.text.toString().isEmpty()
                    || editText_organizer.text.toString().isEmpty()
                    || editText_location.text.toString().isEmpty()
        }
    }
}
