/*
 * Exercises the manager list, an expandable list with tournaments as groups and their sports as
 * children, opened from the settings menu. The row helpers force a measure and layout large enough
 * that every row exists as a child, find rows by the text in textViewGame, and tap their buttons;
 * each tap idles the looper, so the dialogs it opens are showing before they are pressed. The
 * tests cover which buttons an owner sees, one group open at a time, editing with its field checks
 * and the Common copy, deleting a tournament with everything attached to it, and deleting a sport
 * along with the notice of a sport whose active time is over. Two further helpers read the sync
 * user's token and start the app again with it.
 */
package com.ralvotia

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmPermissions
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTournaments
import io.realm.Realm
import io.realm.SyncCredentials
import io.realm.SyncUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.UUID

/** The manager list (job E3): tournaments with their sports and the buttons of their owner. */
@RunWith(RobolectricTestRunner::class)
class ManagerTest {

    /**
     * A random suffix put into every name, so lookups by name find this run's objects in a realm
     * that other tests also fill.
     */
    private val u = UUID.randomUUID().toString().substring(0, 6)

    @Test
    fun listsTournamentsWithSportsAndTheOwnersButtonsOneGroupOpenAtATime() {
        val main = Driver.signInAnonymously("mgr-$u")
        addTournament(main, "Beta $u")
        addTournament(main, "Alpha $u")
        val list = openManager(main)
        // Groups are sorted by name: Alpha comes first although Beta was added first.
        assertEquals(listOf("Alpha $u", "Beta $u"), (0 until list.expandableListAdapter.groupCount).map { list.expandableListAdapter.getGroup(it) })

        addSport(list, "Beta $u", "Chess")
        addSport(list, "Beta $u", "Archery")
        val beta = row(list, "Beta $u")
        // In edit, permissions, delete, unsubscribe order: the owner sees the first three and not
        // unsubscribe.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), groupButtons(beta))
        // Sports are sorted by name too.
        assertEquals(listOf("Archery", "Chess"), sportRows(list).map { it.findViewById<TextView>(R.id.textViewGame).text.toString() })
        val chess = row(list, "Chess")
        // owner: every sport button; a sport just made is active, so no notice
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), sportButtons(chess))
        // teams need the sport set up first
        tap(chess.findViewById<ImageButton>(R.id.manageTeams))
        assertEquals(main.getString(R.string.setup_first), ShadowToast.getTextOfLatestToast())

        // "+" starts the sport creation
        tap(addButton(list))
        assertTrue(Driver.dialog().isShowing)
        assertNotNull(Driver.dialog().findViewById<EditText>(R.id.editText_game))
        // Cancels the new sport, so Beta keeps its two sports.
        Driver.press(Driver.dialog(), DialogInterface.BUTTON_NEGATIVE)

        // Opening Alpha collapses Beta; Alpha has no sports, so no sport rows are left in the
        // list.
        openGroup(list, "Alpha $u")
        assertTrue(list.isGroupExpanded(0))
        assertFalse(list.isGroupExpanded(1))
        assertEquals(emptyList<View>(), sportRows(list))
    }

    @Test
    fun anOwnerWithoutPermissionRowsKeepsTheOwnersButtons() {
        val main = Driver.signInAnonymously("rows-$u")
        addTournament(main, "Rows $u")
        val list = openManager(main)
        addSport(list, "Rows $u", "Curling")
        Realm.getDefaultInstance().use { realm ->
            val rows = tournament("Rows $u")!!
            // Every permission row of the tournament and of its only sport is deleted in one
            // transaction; the reopened list must still show the owner's buttons.
            realm.executeTransaction { rows.realmPermissions.deleteAllFromRealm(); rows.realmSettings.first()!!.permissionsRealmList.deleteAllFromRealm() }
        }
        openManager(main)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), groupButtons(row(list, "Rows $u")))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE), sportButtons(row(list, "Curling")))
        assertNotNull(addButton(list))
    }

    @Test
    fun editTournamentShowsItsQrCodeChecksTheFieldsAndUpdatesItsCommonRow() {
        val main = Driver.signInAnonymously("edit-$u")
        addTournament(main, "Edit $u")
        val list = openManager(main)
        tap(row(list, "Edit $u").findViewById<ImageButton>(R.id.imageButton_edit))
        val dialog = Driver.dialog()
        val qr = dialog.findViewById<ImageView>(R.id.qr_code)
        // The QR code may arrive after the dialog shows, so the loop polls for up to 100 tries of
        // 20 ms each.
        for (i in 0 until 100) {
            if (qr.drawable != null) break
            Thread.sleep(20)
            Driver.idle()
        }
        assertNotNull(qr.drawable)
        assertEquals("Edit $u", dialog.findViewById<EditText>(R.id.editText_nameOfTournament).text.toString())

        dialog.findViewById<EditText>(R.id.editText_nameOfTournament).setText("Edited $u")
        dialog.findViewById<EditText>(R.id.editText_location).setText("")
        // With the location empty, the test expects a toast, the dialog to stay open and the
        // stored name to be unchanged.
        Driver.press(dialog)
        assertEquals(main.getString(R.string.all_fields_filled_out), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertEquals("Edit $u", tournament("Edit $u")?.tournamentString)

        dialog.findViewById<EditText>(R.id.editText_location).setText("Bern")
        Driver.press(dialog)
        assertFalse(dialog.isShowing)
        val edited = tournament("Edited $u")!!
        assertEquals("Bern", edited.location)
        val common = Realm.getDefaultInstance().use { it.where(Common::class.java).equalTo("tournamentId", edited.tournamentId).findFirst()!! }
        // "Club" is the organizer that addTournament always types.
        assertEquals(listOf("Edited $u", "Club", "Bern"), listOf(common.tournamentString, common.organizer, common.location))
        assertNotNull(row(list, "Edited $u"))
    }

    @Test
    fun deleteTournamentRemovesItsSportsSchedulesTablesPermissionsNewsAndCommonRow() {
        val main = Driver.signInAnonymously("del-$u")
        addTournament(main, "Gone $u")
        addTournament(main, "Kept $u")
        val list = openManager(main)
        // setUp builds a schedule and tables, so the deletion below has those to remove.
        addSport(list, "Gone $u", "Judo", setUp = true)
        // a news of the tournament, from the news screen
        leave(main)
        tap(main.findViewById(R.id.addNews))
        val news = Driver.dialog()
        // Nothing draws the news dialog here, so its views are measured and laid out by hand
        // before it is filled in.
        news.window!!.decorView.let { it.measure(0, 0); it.layout(0, 0, it.measuredWidth, it.measuredHeight) }
        Driver.idle()
        news.findViewById<EditText>(R.id.newsHeader).setText("Draw")
        news.findViewById<EditText>(R.id.newsText).setText("at noon")
        Driver.press(news)
        val gone = tournament("Gone $u")!!
        val judo = gone.realmSettings.first()!!
        val sportId = judo.sportId
        // The ids are read before the delete, while the objects are still valid: one for the
        // tournament and one for Judo, as the count check below expects.
        val permissionIds = (gone.realmPermissions + judo.permissionsRealmList).map { it.permissionsId }
        val schedules = judo.realmSchedules.toList()
        // Copied into plain lists so the managed objects can still be checked with isValid after
        // the delete, which is false for a deleted Realm object.
        val tables = judo.realmTables.toList()
        assertTrue(schedules.isNotEmpty() && tables.isNotEmpty())
        assertEquals(listOf("Draw"), gone.realmNews.map { it.header })
        val newsRow = gone.realmNews.first()!!
        openManager(main)

        tap(row(list, "Gone $u").findViewById<ImageButton>(R.id.imageButton_delete))
        // The negative button keeps the tournament.
        Driver.press(Driver.dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertNotNull(tournament("Gone $u"))

        tap(row(list, "Gone $u").findViewById<ImageButton>(R.id.imageButton_delete))
        Driver.press(Driver.dialog())
        assertNull(tournament("Gone $u"))
        Realm.getDefaultInstance().use { realm ->
            assertNull(realm.where(RealmSettings::class.java).equalTo("sportId", sportId).findFirst())
            assertNull(realm.where(Common::class.java).equalTo("tournamentId", gone.tournamentId).findFirst())
            assertEquals(2, permissionIds.size)
            for (id in permissionIds) assertNull(realm.where(RealmPermissions::class.java).equalTo("permissionsId", id).findFirst())
            assertTrue((schedules + tables + newsRow).none { it.isValid })
        }
        assertEquals(listOf("Kept $u"), (0 until list.expandableListAdapter.groupCount).map { list.expandableListAdapter.getGroup(it) })
    }

    @Test
    fun deleteSportAndTheNoticeOfASportWhoseActiveTimeIsOver() {
        val main = Driver.signInAnonymously("sport-$u")
        addTournament(main, "Sports $u")
        val list = openManager(main)
        addSport(list, "Sports $u", "Rowing")
        addSport(list, "Sports $u", "Judo")

        tap(row(list, "Judo").findViewById<ImageButton>(R.id.deleteGame))
        Driver.press(Driver.dialog())
        // Judo's row delete removes it from both the realm and the list.
        assertEquals(listOf("Rowing"), tournament("Sports $u")!!.realmSettings.map { it.sport })
        assertEquals(listOf("Rowing"), sportRows(list).map { it.findViewById<TextView>(R.id.textViewGame).text.toString() })

        // the active time runs out
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { tournament("Sports $u")!!.realmSettings.first()!!.activeTimeStamp = Calendar.getInstance().timeInMillis - 1000 }
        }
        Driver.idle()
        val notice = row(list, "Rowing").findViewById<ImageButton>(R.id.noticeButton)
        assertEquals(View.VISIBLE, notice.visibility)
        val before = Driver.dialog()
        tap(notice)
        // Compared with the dialog seen before the tap, which shows that the notice opened a new
        // one.
        assertNotSame(before, Driver.dialog())
        assertTrue(Driver.dialog().isShowing)
    }
}

/** A user's tap: the click, then what it posted (a dialog's show listener). */
internal fun tap(view: View) {
    // The view-based variant of tap: it clicks a row's own button, such as the edit or delete
    // image button.
    view.performClick()
    Driver.idle()
}

/**
 * The returned object stays usable after use closes this instance only while another default
 * instance on this thread is still open, such as the one addTournament leaves open.
 */
internal fun tournament(name: String): RealmTournaments? =
        Realm.getDefaultInstance().use { it.where(RealmTournaments::class.java).equalTo("tournamentString", name).findFirst() }

/** Menu "settings": the manager list. */
internal fun openManager(main: MainActivity): ExpandableListView {
    // Calling this again after a data change made outside the list shows the manager anew.
    main.onOptionsItemSelected(RoboMenuItem(R.id.action_settings))
    main.supportFragmentManager.executePendingTransactions()
    Driver.idle()
    return main.findViewById(R.id.simple_expandable_listView)
}

internal fun rows(list: ExpandableListView): List<View> {
    // as wide as it is shown, tall enough for every row
    val width = if (list.width > 0) list.width else 1080
    list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, width, 6000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

internal fun row(list: ExpandableListView, text: String): View =
        rows(list).first { it.findViewById<TextView?>(R.id.textViewGame)?.text?.toString() == text }

/**
 * Only sport rows have a deleteGame button.
 */
internal fun sportRows(list: ExpandableListView) = rows(list).filter { it.findViewById<View?>(R.id.deleteGame) != null }

/**
 * single throws unless exactly one add button is shown, which holds only while exactly one group
 * is open.
 */
internal fun addButton(list: ExpandableListView): ImageButton = rows(list).mapNotNull { it.findViewById<ImageButton?>(R.id.addButton) }.single()

/** Taps a group open unless it is open. */
internal fun openGroup(list: ExpandableListView, name: String) {
    val row = row(list, name)
    val position = list.getPositionForView(row)
    // The view's flat position is turned into a packed position to get its group index; a click
    // toggles the group, so it is made only while the group is collapsed.
    if (!list.isGroupExpanded(ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(position)))) {
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
        Driver.idle()
    }
}

/** "+" of the tournament's group, the sport's name, then "finish" and the notice. */
/** With setUp, "continue": the first system, then "finish" on its first setting builds the schedule. */
internal fun addSport(list: ExpandableListView, tournament: String, sport: String, setUp: Boolean = false) {
    openGroup(list, tournament)
    tap(addButton(list))
    val dialog = Driver.dialog()
    dialog.findViewById<EditText>(R.id.editText_game).setText(sport)
    if (setUp) {
        // The default press is "continue", which leads to the list of systems instead of finishing
        // at once.
        Driver.press(dialog)
        val systems = Driver.dialog().listView
        pick(systems, rows(systems).first())
        // Finish on the first setting, which builds the schedule.
        Driver.press(Driver.dialog(), DialogInterface.BUTTON_NEUTRAL)
    } else {
        Driver.press(dialog, DialogInterface.BUTTON_NEUTRAL)
    }
    // Both paths end on the dialog that follows finishing, which this press answers.
    Driver.press(Driver.dialog())
}

internal fun groupButtons(row: View) = listOf(R.id.imageButton_edit, R.id.imageButton_permissions, R.id.imageButton_delete,
        R.id.imageButton_unsubscribe).map { row.findViewById<View>(it).visibility }

internal fun sportButtons(row: View) = listOf(R.id.changeSettings, R.id.manageTeams, R.id.setPermission, R.id.deleteGame,
        R.id.noticeButton).map { row.findViewById<View>(it).visibility }

/** The user leaves for the news screen before another signs in, so no list of theirs is drawn for the other. */
internal fun leave(main: MainActivity) {
    main.onBackPressed()
    main.supportFragmentManager.executePendingTransactions()
}

/**
 * The token string sits under "userToken" in the sync user's JSON form.
 */
internal fun syncToken(): String = JSONObject(SyncUser.current().toJson()).getJSONObject("userToken").getString("token")

/** A user signed in before starts the app again: the login screen finds the sync user and goes on to the main screen. */
internal fun comeBack(token: String): MainActivity {
    // Every sync user is logged out first, so the only one left afterwards is the one logged in
    // with the token.
    SyncUser.all().values.forEach { it.logOut() }
    SyncUser.logInAsync(SyncCredentials.jwt(token), Constants.AUTH_URL, object : SyncUser.Callback<SyncUser> {
        override fun onSuccess(result: SyncUser) {}
        // The callbacks do nothing: the outcome is seen through the sync user the login screen
        // finds after the idle below.
        override fun onError(error: io.realm.ObjectServerError) {}
    })
    Driver.idle()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    Driver.idle()
    return Driver.followToMain(login)
}
