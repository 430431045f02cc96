/*
 * Checks that rights switched by a tournament's owner are stored per member and per sport, and
 * that the member's manager list then shows only the matching buttons. The test alternates users.
 * Ann creates a tournament with two sports, Bob joins by its id, Ann comes back to toggle Bob's
 * switches, and then Bob comes back to see the result. The sync token taken after each sign-in is
 * what comeBack is later given. switches walks the member dialog and the rights dialog, and bobs
 * reads Bob's stored permission row back for each check.
 */
package com.ralvotia

import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.Switch
import com.ralvotia.dbtables.RealmPermissions
import io.realm.SyncUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Permissions (job E4): the owner switches a member's rights, which changes what the member sees. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {

    /**
     * A fresh six-character suffix for each test instance, put into user and tournament names so
     * lookups by name and single() match only this run's rows.
     */
    private val u = UUID.randomUUID().toString().substring(0, 6)

    @Test
    fun theOwnerSwitchesEachRightOfAMemberAndTheMemberSeesIt() {
        val ann = Driver.signInAnonymously("p-ann-$u")
        val annToken = syncToken()
        addTournament(ann, "Perm $u")
        var list = openManager(ann)
        addSport(list, "Perm $u", "Pool")
        addSport(list, "Perm $u", "Darts")
        // nobody else joined yet
        tap(row(list, "Perm $u").findViewById<ImageButton>(R.id.imageButton_permissions))
        assertEquals(ann.getString(R.string.nobody_joined), ShadowToast.getTextOfLatestToast())
        // Clearing toasts makes sure the next assertion sees the sport button's toast, not the
        // earlier tournament one.
        ShadowToast.reset()
        tap(row(list, "Darts").findViewById<ImageButton>(R.id.setPermission))
        assertEquals(ann.getString(R.string.nobody_joined), ShadowToast.getTextOfLatestToast())
        leave(ann)

        val bob = Driver.signInAnonymously("p-bob-$u")
        // Bob's identity, read while he is the current user, is what bobs matches against userId.
        val bobId = SyncUser.current().identity
        val bobToken = syncToken()
        scanId(bob, tournament("Perm $u")!!.tournamentId!!)

        leave(bob)
        val ann2 = comeBack(annToken)
        list = openManager(ann2)
        tap(row(list, "Perm $u").findViewById<ImageButton>(R.id.imageButton_permissions))
        // Each tap flips a switch, so four switches that start off end on.
        switches(R.id.isEditTournament, R.id.isAddSport, R.id.isEditAll, R.id.isAddNews)
        assertEquals(listOf(true, true, true, true), bobs(bobId, null).let { listOf(it.isEditTournament, it.isAddSport, it.isEditAll, it.isAddNews) })
        // edit all sports off again, add news off: each switch is stored at once
        tap(row(list, "Perm $u").findViewById<ImageButton>(R.id.imageButton_permissions))
        // Tapping edit all and add news a second time flips them back, giving true, true, false,
        // false.
        switches(R.id.isEditAll, R.id.isAddNews)
        assertEquals(listOf(true, true, false, false), bobs(bobId, null).let { listOf(it.isEditTournament, it.isAddSport, it.isEditAll, it.isAddNews) })

        openGroup(list, "Perm $u")
        tap(row(list, "Darts").findViewById<ImageButton>(R.id.setPermission))
        switches(R.id.isInsertResult, R.id.isModifyInSchedule, R.id.isChangeSettings, R.id.isChangePermissions)
        val darts = bobs(bobId, "Darts")
        // isChangeTeams was not tapped and stays false.
        assertEquals(listOf(true, true, true, false, true), listOf(darts.isInsertResult, darts.isModifyInScheduleView,
                darts.isChangeSettings, darts.isChangeTeams, darts.isChangePermission))
        tap(row(list, "Darts").findViewById<ImageButton>(R.id.setPermission))
        switches(R.id.isChangeTeams, R.id.isInsertResult)
        assertTrue(bobs(bobId, "Darts").isChangeTeams)
        assertFalse(bobs(bobId, "Darts").isInsertResult)
        // the other sport's row and the tournament's row are rows of their own
        val pool = bobs(bobId, "Pool")
        // None of Pool's switches were tapped, so none are set.
        assertFalse(pool.isChangeSettings || pool.isChangeTeams || pool.isChangePermission || pool.isModifyInScheduleView)
        // The tournament's own row is separate: change settings turned on for Darts is not set
        // here.
        assertFalse(bobs(bobId, null).isChangeSettings)

        leave(ann2)
        list = openManager(comeBack(bobToken))
        // Bob holds edit tournament and add sport but not edit all, so two of the tournament row's
        // four buttons show.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE), groupButtons(row(list, "Perm $u")))
        openGroup(list, "Perm $u")
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE), sportButtons(row(list, "Darts")))
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE), sportButtons(row(list, "Pool")))
        // add sport
        assertEquals(1, rows(list).count { it.findViewById<View?>(R.id.addButton) != null })
    }

    /** Picks the one member in the list dialog and taps the switches in the dialog of rights, then closes it. */
    private fun switches(vararg ids: Int) {
        val members = Driver.dialog()
        // The member list must hold only Bob's name, so single() below picks him.
        assertEquals(listOf("p-bob-$u"), (0 until members.listView.adapter.count).map { members.listView.adapter.getItem(it).toString() })
        pick(members.listView, rows(members.listView).single())
        val rights = Driver.dialog()
        for (id in ids) tap(rights.findViewById<Switch>(id))
        Driver.press(rights)
        // The member list may already have closed along with the rights dialog, so it is only
        // pressed while still showing.
        if (members.isShowing) Driver.press(members)
    }

    /** The member's permission row of the tournament (sport null) or of a sport. */
    private fun bobs(bobId: String, sport: String?): RealmPermissions {
        val tournament = tournament("Perm $u")!!
        // A null sport reads the tournament's permission list, otherwise that sport's settings
        // list. single() fails unless exactly one sport and one row for Bob match.
        val perms = if (sport == null) tournament.realmPermissions else tournament.realmSettings.single { it.sport == sport }.permissionsRealmList
        return perms.single { it.userId == bobId }
    }
}
