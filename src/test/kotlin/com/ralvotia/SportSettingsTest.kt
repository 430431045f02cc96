/*
 * Exercises a sport's settings screen opened from the manager list: its rows and their dialogs,
 * the active-time countdown with its ad reward and reset, and what leaving does after a major
 * change. Edits made on the screen are checked against fresh reads from the Realm through stored.
 * Leaving through done_layout either discards them on cancel or rebuilds the schedule on proceed.
 * The file-level helpers serve other tests too: layOut and rows bind a RecyclerView's rows,
 * sportRow and openSettings reach a sport through the manager list, and allTexts gathers every
 * text in a view tree.
 */
package com.ralvotia

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvotia.calcs.Tournaments
import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmSettings
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

/** Job E5: the sport's settings screen from the manager list. */
@RunWith(RobolectricTestRunner::class)
class SportSettingsTest {

    @Test
    fun settingsScreen() {
        // walkWizard yields the activity and the created sport's settings, which are given eight
        // teams, two groups and four teams in the finals.
        val (main, created) = walkWizard("e5owner", "withEli", mapOf("numberOfTeams" to "8", "numberOfGroups" to "2",
            "teamsInFinals" to "4"))
        // Closes the dialog still open after the wizard before the settings screen is reached.
        Driver.press(Driver.dialog())
        var screen = openSettings(main, "withEli")
        var root = screen.requireView()
        // the list shows each setting with its value
        val list = root.findViewById<RecyclerView>(R.id.recyclerView_settings)
        val rows = rows(list)
        // One row for each entry that setSettingsList builds for this sport.
        assertEquals(Tournaments.setSettingsList(main, io.realm.RealmList(), "withEli").size, rows.size)
        assertEquals("8", rows[1].findViewById<TextView>(R.id.textView_value).text.toString())
        assertEquals(main.getString(R.string.qualifications_and_elimination), text(root, R.id.textView_setting))
        // twelve hours active from the sport's creation, counting down
        assertEquals(main.getString(R.string.active_for) + " ", text(root, R.id.active))
        // A twelve-hour window being counted down shows 11 or 12 in the hours; the second argument
        // is the failure message.
        assertTrue(text(root, R.id.countdown), text(root, R.id.countdown).matches(Regex("1[12]:\\d\\d:\\d\\d")))

        // each row opens its setting's dialog
        for (i in rows.indices) {
            val before = Driver.dialog()
            rows(list)[i].performClick()
            Driver.idle()
            // Identity, not equality: the dialog must be a new one and still open.
            assertTrue(Driver.dialog() !== before && Driver.dialog().isShowing)
            Driver.dialog().cancel()
        }
        // a second finals block: a number too long for a count is refused as more than the teams
        rows(list)[Tournaments.setSettingsList(main, io.realm.RealmList(), "withEli").indexOfFirst { it.settingsString == "teamsInFinals" }].performClick()
        Driver.idle()
        val finals = Driver.dialog()
        finals.findViewById<View>(R.id.addTime).performClick()
        rows(finals.findViewById<RecyclerView>(R.id.recyclerView)).last().findViewById<View>(R.id.textView).performClick()
        Driver.idle()
        (Driver.dialog().findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as TextView).text = "99999999999"
        Driver.press(Driver.dialog())
        assertEquals(main.getString(R.string.teams_exceed), ShadowToast.getTextOfLatestToast())
        finals.cancel()
        // eight teams become ten
        rows(list)[1].performClick()
        Driver.idle()
        val teams = Driver.dialog()
        teams.findViewById<TextView>(R.id.textInputEditText).text = "10"
        // The neutral button saves here: the dialog closes and the stored sport now has ten teams.
        Driver.press(teams, AlertDialog.BUTTON_NEUTRAL)
        assertFalse(teams.isShowing)
        assertEquals(10, stored(created).numberOfTeams)

        // "watch ad" finds no ad; a reward (only a test can give one) adds twelve hours; "reset timer" ends it
        root.findViewById<View>(R.id.active_layout).performClick()
        Driver.idle()
        val activate = Driver.dialog()
        activate.findViewById<Button>(R.id.watch_ad).performClick()
        Driver.idle()
        assertEquals("Loading video failed!\nCheck your internet connection!", ShadowToast.getTextOfLatestToast())
        val before = stored(created).activeTimeStamp
        // The ad object keeps its listener in a private field; reading it by reflection lets the
        // test call onRewarded as if an ad had paid out.
        val listener = screen.mRewardedVideoAd!!.javaClass.getDeclaredField("listener").apply { isAccessible = true }
        (listener.get(screen.mRewardedVideoAd) as RewardedVideoAdListener).onRewarded(object : com.google.android.gms.ads.reward.RewardItem {})
        Driver.idle()
        // Twelve hours is 12 × 3,600,000 = 43,200,000 ms added to the earlier timestamp.
        assertEquals(before + 12 * 3_600_000L, stored(created).activeTimeStamp)
        // The tournament's Common row carries the same new timestamp.
        Realm.getDefaultInstance().use { realm ->
            assertEquals(before + 12 * 3_600_000L, realm.where(Common::class.java)
                .equalTo("tournamentId", created.tournamentId).findFirst()!!.activeTimeStamp)
        }
        activate.findViewById<Button>(R.id.reset_timer).performClick()
        Driver.idle()
        assertFalse(activate.isShowing)
        // After reset the active time is not in the future, so the countdown shows finished.
        assertTrue(stored(created).activeTimeStamp <= System.currentTimeMillis())
        assertEquals(main.getString(R.string.finished_countdown), text(root, R.id.countdown))

        // leaving after a major change warns; cancel restores the old settings
        leave(root)
        val warning = Driver.dialog()
        assertEquals(main.getString(R.string.major_settings_warning), warning.findViewById<TextView>(R.id.warning_text).text.toString())
        // Cancelling the warning rolls the team count back to eight and leaves the schedule count
        // as it was created.
        Driver.press(warning, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(8, stored(created).numberOfTeams)
        assertEquals(created.realmSchedules.size, stored(created).realmSchedules.size)

        // the system changes to league; proceed rebuilds the schedule
        screen = openSettings(main, "withEli")
        root = screen.requireView()
        root.findViewById<View>(R.id.change_tournament).performClick()
        Driver.idle()
        // Picks the sixth item of the system list, after which the screen's label reads league.
        shadowOf(Driver.dialog()).clickOnItem(5)
        Driver.idle()
        assertEquals(main.getString(R.string.league), text(root, R.id.textView_setting))
        val name = Driver.dialog()
        Driver.press(name, AlertDialog.BUTTON_NEUTRAL)
        assertFalse(name.isShowing)
        leave(root)
        // Confirms the warning that leaving shows again, this time going on with league.
        Driver.press(Driver.dialog())
        val league = stored(created)
        assertEquals("league", league.tournament)
        assertEquals(18, league.realmTables.size)
        // 153 is 18 × 17 / 2, the number of pairs among 18 teams.
        assertEquals(18 * 17 / 2, league.realmSchedules.size)
    }

}

private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

/**
 * copyFromRealm gives a detached copy whose fields can still be read after use closes the Realm;
 * the !! fails the test if no row has that sport id.
 */
private fun stored(s: RealmSettings): RealmSettings = Realm.getDefaultInstance().use { realm ->
    realm.copyFromRealm(realm.where(RealmSettings::class.java).equalTo("sportId", s.sportId).findFirst()!!)
}

private fun leave(root: View) {
    // Tapping done leaves the settings screen, which may first raise the major-change warning.
    root.findViewById<View>(R.id.done_layout).performClick()
    Driver.idle()
}

/** Lays a view out on a phone-sized screen so lists bind their rows. */
internal fun layOut(view: View) {
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 1080, 4000)
}

/**
 * Lays the list out first so each position has a bound holder; the !! fails if a row did not fit
 * into 4000 pixels.
 */
internal fun rows(list: RecyclerView): List<View> {
    layOut(list)
    return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
}

/** The manager list (menu "settings"), its first tournament opened: the row of the sport. */
internal fun sportRow(main: MainActivity, sport: String): View {
    main.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
    main.supportFragmentManager.executePendingTransactions()
    Driver.idle()
    val list = main.findViewById<ExpandableListView>(R.id.simple_expandable_listView)
    // Only the first group is expanded, so only the first tournament's sports can be found.
    list.expandGroup(0)
    layOut(list)
    return (0 until list.childCount).map { list.getChildAt(it) }.first {
        // Sport rows are told apart from group rows by their manageTeams button, then matched by
        // the name in textViewGame.
        it.findViewById<View>(R.id.manageTeams) != null && text(it, R.id.textViewGame) == sport
    }
}

/** The settings button of the sport's row: the settings screen. */
internal fun openSettings(main: MainActivity, sport: String): SettingsFragment {
    sportRow(main, sport).findViewById<View>(R.id.changeSettings).performClick()
    main.supportFragmentManager.executePendingTransactions()
    Driver.idle()
    // Transactions are run first so the settings fragment is in flContent when it is looked up.
    return main.supportFragmentManager.findFragmentById(R.id.flContent) as SettingsFragment
}

/**
 * Walks the tree depth-first in child order; Button and EditText count as TextView, and other leaf
 * views add nothing.
 */
internal fun allTexts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { allTexts(view.getChildAt(it)) }
    else -> emptyList()
}
