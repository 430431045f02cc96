/*
 * Rebuilds or refreshes a sport's tournament data inside a Realm write transaction after its
 * settings change. Both entry points open the default Realm, take an unmanaged snapshot of the
 * current tables and run updateSport. When the change counts as major, updateSport regenerates all
 * schedules and tables. Otherwise it only reapplies result lists, points, times and referees to
 * the existing schedules. The flags and the old-table snapshot are instance state shared by
 * checkChanges, updateSport and createSchedule, so the flags must be set before updateSport runs,
 * and everything must run inside a transaction because managed objects are deleted and changed.
 */
package com.ralvotia.cruds

import android.content.Context
import android.widget.Toast
import com.ralvotia.R
import com.ralvotia.calcs.CreateUpdateFinals
import com.ralvotia.calcs.MultiSport
import com.ralvotia.calcs.schedule.AddReferee
import com.ralvotia.calcs.schedule.AddTime
import com.ralvotia.calcs.schedule.CreateGroupSchedule
import com.ralvotia.calcs.schedule.SetResultsList
import com.ralvotia.calcs.tableCalc.CreateTableFinals
import com.ralvotia.calcs.tableCalc.CreateTableIntermediates
import com.ralvotia.calcs.tableCalc.CreateTableMultiSport
import com.ralvotia.calcs.tableCalc.CreateTableQualifications
import com.ralvotia.calcs.tableCalc.UpdateTable
import com.ralvotia.dbtables.RealmSchedule
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTable
import com.ralvotia.tournament.ChooseCalcPoints
import com.ralvotia.tournament.GetRealmSchedules
import com.ralvotia.tournament.SchedulesForTableUpdate
import com.ralvotia.tournament.UpdateTableTab
import com.ralvotia.tournament.WhichRound
import com.ralvotia.tournament.WhichUpdate
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort
import java.util.Calendar

@Suppress("PrivatePropertyName")
class UpdateSport(private val context: Context, var realmSettings: RealmSettings) {
    /**
     * Flags set only by checkChanges, each enabling one step of updateSport. They stay false on
     * the wizard path, so there only the steps that also check isInitial run.
     */
    private var isUpdateSets: Boolean = false
    private var isUpdateTime: Boolean = false
    private var isUpdateTimeFinals: Boolean = false
    private var isUpdateReferee: Boolean = false
    private var isUpdatePointsPer: Boolean = false

    /**
     * When true, updateSport deletes and recreates every schedule and table. It also forces result
     * lists, times and referees to be rebuilt.
     */
    internal var isInitial: Boolean = false
    /**
     * Unmanaged copy of the tables taken before rebuilding, so their team values survive the
     * deleteAllFromRealm calls in createSchedule.
     */
    internal var oldRealmTables: List<RealmTable>? = null

    /**
     * Always a full rebuild. An unmanaged settings object is swapped for the stored one with the
     * same sportId. If none exists, findFirst()!! throws inside the transaction, which then writes
     * nothing.
     */
    fun fromWizard() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                if (!realmSettings.isManaged) {
                    realmSettings = realm.where(RealmSettings::class.java)
                        .equalTo("sportId", realmSettings.sportId)
                        .findFirst()!!
                }
                isInitial = true
                // Must be copied before updateSport, because createSchedule deletes the managed
                // tables this reads.
                oldRealmTables = realm.copyFromRealm(realmSettings.realmTables)
                updateSport()
            }
        }
    }

    /**
     * realmSettings must already be managed here, since copyFromRealm requires it. Its unmanaged
     * copy is compared with oldSettings to choose which steps run.
     */
    fun fromManager(oldSettings: RealmSettings) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction {
                val newSettings = realm.copyFromRealm(realmSettings)
                checkChanges(newSettings, oldSettings)
                oldRealmTables = realm.copyFromRealm(realmSettings.realmTables)
                updateSport()
            }
        }
    }

    /**
     * A full rebuild is chosen when no schedules exist yet or a major change is found. Each other
     * flag comes from its own UpdateSportCheckList built from the same two settings.
     */
    internal fun checkChanges(newSettings: RealmSettings, oldSettings: RealmSettings) {
        isInitial =
                realmSettings.realmSchedules.isEmpty() ||
                        UpdateSportCheckList(newSettings, oldSettings).checkForMajorChanges()
        isUpdateSets = UpdateSportCheckList(newSettings, oldSettings).checkForSetChanges()
        isUpdatePointsPer =
                UpdateSportCheckList(newSettings, oldSettings).checkForPointsPerChanges()
        isUpdateTime = UpdateSportCheckList(newSettings, oldSettings).checkForTimeChanges()
        isUpdateTimeFinals =
                UpdateSportCheckList(newSettings, oldSettings).checkForMaxRankingChanges()
        isUpdateReferee = UpdateSportCheckList(newSettings, oldSettings).checkForRefereeChanges()
    }

    /** KEEP ORDER ! DEPENDENCIES ! */
    internal fun updateSport() {
        realmSettings.timestamp = Calendar.getInstance().timeInMillis

        // Runs first because the sorted results read below come from realmSchedules, which
        // createSchedule empties and refills.
        if (isInitial) createSchedule()

        // RealmResults is live, so it sees the schedules createSchedule just added.
        val managedSchedules = getManagedSchedules()

        if (isUpdateSets || isInitial) SetResultsList(managedSchedules, realmSettings)

        if (isUpdatePointsPer) updatePointsPer()

        if (isUpdateTime || isInitial) {
            try {
                // Only schedules with maxRanking at most playedOutPlaces are timed, e.g. with
                // playedOutPlaces 4 a schedule with maxRanking 3 is kept and one with 8 is not.
                // They are ordered by tab, then sortOrder.
                val finals =
                        managedSchedules.where()
                                .lessThanOrEqualTo("maxRanking", realmSettings.playedOutPlaces)
                                .findAll()
                                .sort(
                                        arrayOf("tab", "sortOrder"),
                                        arrayOf(Sort.ASCENDING, Sort.ASCENDING)
                                )
                AddTime(finals, realmSettings, false)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, R.string.out_of_time, Toast.LENGTH_LONG).show()
            }
        }
        // Same subset, left in managedSchedules order (for non-multiSport: tab ascending,
        // maxRanking descending, sortOrder ascending), with true passed to AddTime.
        if (isUpdateTimeFinals) {
            try {
                val finals =
                        managedSchedules.where()
                                .lessThanOrEqualTo("maxRanking", realmSettings.playedOutPlaces)
                                .findAll()
                AddTime(finals, realmSettings, true)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(context, R.string.out_of_time, Toast.LENGTH_LONG).show()
            }
        }

        if (isUpdateReferee || isInitial) {
            try {
                // Referee errors are only logged, with no toast.
                AddReferee(managedSchedules, realmSettings)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // In multiSport, schedules with maxRanking -1 are deleted last, after times and referees
        // have been assigned to the whole set.
        if (realmSettings.tournament == "multiSport")
                realmSettings.realmSchedules
                        .where()
                        .equalTo("maxRanking", -1)
                        .findAll()
                        .deleteAllFromRealm()
    }

    /**
     * Realm does not cascade deletes, so each schedule's result list is removed explicitly before
     * the schedules and tables are cleared.
     */
    private fun createSchedule() {
        for (schedule in realmSettings.realmSchedules) {
            schedule.resultList.deleteAllFromRealm()
        }
        realmSettings.realmSchedules.deleteAllFromRealm()
        realmSettings.realmTables.deleteAllFromRealm()
        // Stays empty for singleEli and doubleEli, so those types add no group schedule here.
        var list = RealmList<RealmSchedule>()

        when (realmSettings.tournament) {
            "singleEli" -> {
                realmSettings.realmTables.addAll(CreateTableQualifications().create(realmSettings))
                CreateUpdateFinals(context, realmSettings, isInitial = true, isActive = false)
            }
            "doubleEli" -> {
                realmSettings.realmTables.addAll(CreateTableQualifications().create(realmSettings))
                CreateUpdateFinals(context, realmSettings, isInitial = true, isActive = false)
            }
            "withEli" -> {
                // For withEli, CreateUpdateFinals runs while the qualification tables are in
                // place. Those tables are then deleted and a fresh qualification set is created.
                realmSettings.realmTables.addAll(CreateTableQualifications().create(realmSettings))
                list = CreateGroupSchedule().createGroupSchedule(realmSettings, "first")
                CreateUpdateFinals(context, realmSettings, isInitial = true, isActive = false)
                realmSettings.realmTables.deleteAllFromRealm()
                realmSettings.realmTables.addAll(CreateTableQualifications().create(realmSettings))
            }
            "withGroupFinals" -> {
                // The second group schedule is built only after the finals tables exist and have
                // been initialized. The two schedule lists are merged.
                realmSettings.realmTables.addAll(CreateTableQualifications().create(realmSettings))
                list = CreateGroupSchedule().createGroupSchedule(realmSettings, "first")
                realmSettings.realmTables.addAll(CreateTableFinals().create(realmSettings))
                CreateTableFinals().updateTable(realmSettings, "initialize", false)
                list.addAll(CreateGroupSchedule().createGroupSchedule(realmSettings, "second"))
            }
            "withInter" -> {
                // Same pattern as withEli, with intermediate tables. After CreateUpdateFinals,
                // qualification and intermediate tables are rebuilt and the intermediates
                // initialized again.
                realmSettings.realmTables.addAll(CreateTableQualifications().create(realmSettings))
                list = CreateGroupSchedule().createGroupSchedule(realmSettings, "first")
                realmSettings.realmTables.addAll(CreateTableIntermediates().create(realmSettings))
                CreateTableIntermediates().updateTable(context, realmSettings, "initialize", false)
                list.addAll(CreateGroupSchedule().createGroupSchedule(realmSettings, "second"))
                CreateUpdateFinals(context, realmSettings, isInitial = true, isActive = false)
                realmSettings.realmTables.deleteAllFromRealm()
                realmSettings.realmTables.addAll(CreateTableQualifications().create(realmSettings))
                realmSettings.realmTables.addAll(
                        CreateTableIntermediates().create(realmSettings)
                )
                CreateTableIntermediates().updateTable(
                        context,
                        realmSettings,
                        "initialize",
                        false
                )
            }
            "multiSport" -> {
                realmSettings.realmTables.addAll(
                        CreateTableMultiSport().create(context, realmSettings)
                )

                list = MultiSport().multiSport(realmSettings)
            }
            "league" -> {
                realmSettings.realmTables.addAll(CreateTableQualifications().create(realmSettings))
                list = CreateGroupSchedule().createGroupSchedule(realmSettings, "first")
            }
            else -> {
                // Any other tournament string gets qualification tables, a first group schedule
                // and finals.
                realmSettings.realmTables.addAll(CreateTableQualifications().create(realmSettings))
                list = CreateGroupSchedule().createGroupSchedule(realmSettings, "first")
                CreateUpdateFinals(context, realmSettings, isInitial = true, isActive = false)
            }
        }

        // Schedules are attached only after all table steps have finished.
        realmSettings.realmSchedules.addAll(list)

        // carry the teams of the previous tables over to the new ones by position
        if (oldRealmTables != null && oldRealmTables!!.isNotEmpty()) {
            // Teams are copied by index. For example, 6 old tables and 4 new ones give new tables
            // 0 to 3 the teams of old 0 to 3, and old 4 and 5 are dropped. If there are more new
            // tables than old, the extra ones keep the team the builder set.
            var i = 0
            oldRealmTables?.let { oldTables ->
                for (table in oldTables) {
                    if (i < realmSettings.realmTables.size) {
                        realmSettings.realmTables[i]?.team = table.team
                    }
                    i++
                }
            }
        }
    }

    /**
     * Sorts by tab ascending, maxRanking descending, sortOrder ascending. multiSport leaves out
     * maxRanking. The singleEli branch matches the default.
     */
    private fun getManagedSchedules(): RealmResults<RealmSchedule> {
        var fields = arrayOf<String>("tab", "maxRanking", "sortOrder")
        val order: Array<Sort>

        order = when (realmSettings.tournament) {
            "singleEli" -> arrayOf(Sort.ASCENDING, Sort.DESCENDING, Sort.ASCENDING)
            "multiSport" -> {
                fields = arrayOf("tab", "sortOrder")
                arrayOf(Sort.ASCENDING, Sort.ASCENDING)
            }
            else -> arrayOf(Sort.ASCENDING, Sort.DESCENDING, Sort.ASCENDING)
        }

        return realmSettings.realmSchedules.sort(fields, order)
    }

    private fun updatePointsPer() {
        // max("tab")!! throws when there are no schedules. Every tab from 0 to the highest is
        // visited, even tabs with no schedules.
        val lastScheduleTab = realmSettings.realmSchedules.max("tab")!!.toInt()

        for (currentScheduleTab in 0..lastScheduleTab) {
            val whichRound = WhichRound(realmSettings, currentScheduleTab).getWhichRound()
            val roundSchedules =GetRealmSchedules(realmSettings, whichRound, currentScheduleTab)
                    .getSchedule()
            val currentSchedules =
                    roundSchedules.where()
                            .equalTo("tab", currentScheduleTab)
                            .findAll()
            val table =  RealmSettings.getTableList(realmSettings, whichRound, "teamId")
            val allOrTab = SchedulesForTableUpdate(realmSettings.tournament).allOrTab()
            val whichTab = UpdateTableTab(currentScheduleTab, realmSettings.tournament, whichRound).update()
            val updateTable = WhichUpdate(realmSettings, currentScheduleTab).get()

            // Points are recalculated for each schedule of this tab before the table is rebuilt,
            // so the table uses the new points.
            for (schedule  in currentSchedules) {
                ChooseCalcPoints(realmSettings, schedule)
            }

            // The table is recalculated only when WhichUpdate returns "Table". It uses every
            // schedule of the round when allOrTab is "all", and only this tab's schedules
            // otherwise.
            if (updateTable == "Table") {
                if (allOrTab == "all") {
                    UpdateTable(table, whichTab).calculateNewTable(roundSchedules)
                } else {
                    UpdateTable(table, whichTab).calculateNewTable(
                            currentSchedules
                    )
                }
            }
        }
    }
}
