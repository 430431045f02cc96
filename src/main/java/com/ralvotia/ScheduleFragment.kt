/*
 * Builds the view for one page of a sport's schedule from Realm data, chosen by the fragment
 * arguments sport, whichRound and correction. onCreateView shifts the page index by correction and
 * loads the sport's RealmSettings and the current sync user's permission. It then shows one of
 * three things: an invalidated layout, a standings table (tab -1), or a list of RealmSchedule rows
 * whose query depends on the tournament type and round. Switches on these pages are wired only for
 * users allowed to insert results or for admins, and their listeners write round or finals state
 * back to the settings inside Realm transactions.
 */
package com.ralvotia

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvotia.adapter.realmRecyclerViewAdapter.ScheduleAdapter
import com.ralvotia.adapter.realmRecyclerViewAdapter.TableAdapter
import com.ralvotia.calcs.CreateUpdateFinals
import com.ralvotia.calcs.tableCalc.CreateTableFinals
import com.ralvotia.calcs.tableCalc.CreateTableIntermediates
import com.ralvotia.dbtables.RealmPermissions
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort
import io.realm.SyncUser

class ScheduleFragment : Fragment() {

    /**
     * pageTab is copied once when the fragment is created; tab starts from it in each
     * onCreateView and is shifted there, so the value used for queries and the adapter can differ
     * from GameTabFragment.tab.
     */
    private val pageTab = GameTabFragment.tab
    private var tab = pageTab
    /**
     * Set only on the tables page; the change listener reaches it through a safe call.
     */
    private var tableAdapter: TableAdapter? = null
    private lateinit var mView: View
    /**
     * Holds the switch state from its checked-change listener so the click listener can read it.
     * It starts false and is not synced with the initial isChecked value.
     */
    internal var isSwitchChecked = false

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val sportId: String? = arguments?.getString("sport")
        val whichRound: String? = arguments?.getString("whichRound")
        // Bundle.getInt yields 0 when the key is missing, so correction is null only when there
        // are no arguments at all.
        val correction: Int? = arguments?.getInt("correction")

        // A view created again for this fragment starts from its page again.
        tab = pageTab
        if (correction != null)
            tab += correction

        Realm.getDefaultInstance().use { realm ->

            val settings = realm.where(RealmSettings::class.java).equalTo("sportId", sportId).findFirst()
            var permission: RealmPermissions? = null
            // Picks the permission entry whose userId matches the current sync user's identity;
            // with no matching entry, permission stays null.
            settings?.permissionsRealmList?.where()?.equalTo("userId", SyncUser.current().identity)?.findFirst()?.let {
                permission = it
            }
            var dataIsShown = false

            // With no permission entry, dataIsShown stays false, so switches are offered only to
            // admins.
            if (permission?.isInsertResult != null)
                dataIsShown = permission!!.isInsertResult

            if (settings == null) {
                mView = inflater.inflate(R.layout.partial_invalidated, container, false)

            } else {

                if (tab == -1) {        // Tabellen

                    mView = inflater.inflate(R.layout.recyclerview, container, false)

                    val recyclerView = mView.findViewById<RecyclerView>(R.id.recyclerView)

                    // whichRound must be present in the arguments, or the !! throws here.
                    val results = RealmSettings.getTableList(settings, whichRound!!, "groupAndPosition")

                    tableAdapter = TableAdapter(results, context!!, dataIsShown)

                    // only = true/false for the changeButton second round
                    val isSecondRound = (whichRound == "second")

                    if (isSecondRound && (dataIsShown || SyncUser.current().isAdmin)) {

                        val swSecond = mView.findViewById<Switch>(R.id.activate)
                        // Hidden by default and made visible only for the three tournament types
                        // that have a second-round table.
                        swSecond.visibility = View.GONE

                        // Set before the listener is attached, so restoring the stored state does
                        // not start a transaction.
                        swSecond.isChecked = settings.isIntermediatesActive

                        if (settings.tournament == "withGroupFinals" || settings.tournament == "withInter" || settings.tournament == "multiSport")
                            swSecond.visibility = View.VISIBLE

                        swSecond.setOnCheckedChangeListener { _, isChecked ->

                            if (settings.tournament == "multiSport") {

                                // Copies first-round teams row by row into the second-round table
                                // when checked, or resets each row to the team string plus its
                                // position (row 0 becomes team string followed by 1). This needs
                                // resultsFirst to have at least results.size rows.
                                val resultsFirst = RealmSettings.getTableList(settings, "first", "groupAndPosition")

                                realm.executeTransaction {
                                    for (i in 0 until results.size) {
                                        if (isChecked)
                                            results[i]!!.team = resultsFirst[i]!!.team
                                        else
                                            results[i]!!.team = getString(R.string.team) + " " + (i + 1)
                                    }
                                }
                            } else if (settings.tournament == "withInter") {
                                realm.executeTransaction {
                                    val createTableIntermediates = CreateTableIntermediates()
                                    createTableIntermediates.updateTable(context!!, settings, "update", isChecked)
                                }
                            } else if (settings.tournament == "withGroupFinals")
                                realm.executeTransaction {
                                    val createTableFinals = CreateTableFinals()
                                    createTableFinals.updateTable(settings, "update", isChecked)
                                }

                            // Runs in its own transaction after the type-specific update, for
                            // every tournament type that reaches this listener.
                            realm.executeTransaction {
                                settings.isIntermediatesActive = isChecked
                            }

                        }
                    }

                    recyclerView.layoutManager = LinearLayoutManager(context)
                    recyclerView.adapter = tableAdapter
                    // Any change to the table rows redraws the whole list.
                    results.addChangeListener( RealmChangeListener { _ ->
                        tableAdapter?.notifyDataSetChanged()
                    })

                } else {

                    val results: RealmResults<RealmSchedule>

                    if (settings.tournament == "multiSport") {

                        // First-round pages are the schedule tabs below max. The second round
                        // reads tabs from max upward, and tab is shifted by max. For example, with
                        // max 3, second-round page 1 becomes tab 4.
                        val max = settings.multiSportSettings.where().equalTo("isFirstRound", true).findAll().size

                        if (whichRound == "first")
                            results = settings.realmSchedules.where().lessThan("tab", max).sort("sortOrder").findAll()
                        else {
                            results = settings.realmSchedules.where().greaterThanOrEqualTo("tab", max).sort("sortOrder").findAll()
                            tab += max
                        }

                    } else if (settings.tournament == "withGroupFinals" || settings.tournament == "withInter") {

                        // max is the first-round group count; secondRoundGroups falls back to 2
                        // when only one group count is stored.
                        val max: Int = settings.numberOfGroups.first()!!
                        val secondRoundGroups: Int? = if (settings.numberOfGroups.size > 1)
                            settings.numberOfGroups[1]
                        else
                            2

                        if (whichRound != "first") {

                            // Compared before tab is shifted. With max 4 and 2 second-round
                            // groups, page 0 shows tabs 4 and 5, while page 2 is a finals page
                            // that queries tab 6.
                            if (tab < secondRoundGroups!!)
                                // Keeps the second-round tabs, from max up to but not including
                                // max plus secondRoundGroups.
                                results = settings.realmSchedules.where().greaterThanOrEqualTo("tab", max).and().lessThan("tab", max + secondRoundGroups).sort("sortOrder").findAll()
                            else {
                                val countField = arrayOf("maxRanking", "sortOrder")
                                val order = arrayOf(Sort.DESCENDING, Sort.ASCENDING)
                                // The final sort replaces the earlier one: maxRanking descending,
                                // then sortOrder ascending, keeping only rows with maxRanking up
                                // to playedOutPlaces.
                                results = settings.realmSchedules.where().lessThanOrEqualTo("maxRanking", settings.playedOutPlaces).sort("sortOrder").equalTo("tab", tab + max).findAll().sort(countField, order)
                            }
                            // Makes tab absolute, so the adapter and the activation check below
                            // see the shifted value.
                            tab += max

                        } else
                        // (first)
                            results = settings.realmSchedules.where().lessThan("tab", max).sort("sortOrder").findAll()

                    } else if (tab >= 0 && tab < settings.numberOfGroups[0]!!) {
                        //   Groups
                        results = settings.realmSchedules.where().lessThanOrEqualTo("maxRanking", settings.playedOutPlaces).sort("sortOrder").findAll()

                    } else if (settings.tournament != "league") {

                        val countField = arrayOf("maxRanking", "sortOrder")
                        val order: Array<Sort>    // this choose the order of the countFields
                        // Double elimination lists maxRanking ascending, while other knockout
                        // formats list it descending; both then sort by sortOrder.
                        if (settings.tournament == "doubleEli")
                            order = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
                        else
                            order = arrayOf(Sort.DESCENDING, Sort.ASCENDING)

                        results = settings.realmSchedules.where().lessThanOrEqualTo("maxRanking", settings.playedOutPlaces).sort("sortOrder").equalTo("tab", tab).findAll().sort(countField, order)

                    } else
                    // league
                        results = settings.realmSchedules.where().lessThanOrEqualTo("maxRanking", settings.playedOutPlaces).sort("sortOrder").findAll()

                    mView = inflater.inflate(R.layout.recyclerview_switch, container, false)

                    val recyclerView = mView.findViewById<RecyclerView>(R.id.recyclerView)

                    // Receives the possibly shifted tab, so second-round pages carry absolute tab
                    // numbers.
                    val adapter = ScheduleAdapter(results, settings, tab, whichRound!!)
                    recyclerView.layoutManager = LinearLayoutManager(context)
                    recyclerView.adapter = adapter

                    val swSecond = mView.findViewById<Switch>(R.id.activate)
                    swSecond.isChecked = settings.isFinalsActive

                    var permitActivation = false
                    if (dataIsShown || SyncUser.current().isAdmin)
                                // Activation is only offered on one page. For withInter with
                                // groups [4, 2], that is tab 6, just after both group rounds. For
                                // withEli it is the first tab after the groups. Every other
                                // tournament type gets false.
                                permitActivation = if (settings.tournament == "withInter")
                                    tab == settings.numberOfGroups[0]!! + settings.numberOfGroups[1]!!
                                else if (settings.tournament == "withEli")
                                    tab == settings.numberOfGroups[0]
                                else
                                    false

                    if (permitActivation) {

                        // A Switch click toggles the checked state before its click listener runs,
                        // so isSwitchChecked already holds the new value when the transaction
                        // below reads it.
                        swSecond.setOnCheckedChangeListener { _, isChecked -> isSwitchChecked = isChecked }

                        swSecond.setOnClickListener {
                            realm.executeTransaction {
                                if (isSwitchChecked) {
                                    // The finals are updated inside the same transaction that
                                    // stores isFinalsActive, so both changes are committed
                                    // together.
                                    CreateUpdateFinals(context!!, settings, false, true)
                                    settings.isFinalsActive = true
                                } else {
                                    CreateUpdateFinals(context!!, settings, false, false)
                                    settings.isFinalsActive = false
                                }
                            }
                        }
                    } else
                        swSecond.visibility = View.GONE
                }
            }
        }
        // Every branch above assigns mView before this return.
        return mView
    }
}
