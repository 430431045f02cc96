/*
 * Checks subscribing to another user's tournament, through the search dialog and by a scanned QR
 * code, and unsubscribing again. In each test one user creates tournaments and sports and leaves,
 * and then a second user signs in and subscribes. The results are read back from that user's
 * RealmAbos row, the tournament's permission rows, the drawer menu and the expandable list. The
 * helpers at the end are shared: rows builds every row of a ListView, pick clicks one, and scanId
 * drives the dialog, the camera answer and the scanner.
 */
package com.ralvotia

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.ralvotia.dbtables.RealmAbos
import io.realm.Realm
import io.realm.SyncUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Subscribing to another user's tournament by search (F1) and by QR code (F2); unsubscribing (E3). */
@RunWith(RobolectricTestRunner::class)
class SubscribeTest {

    /**
     * Six characters of a random UUID. JUnit builds a new instance for each test, so every test
     * gets its own user and tournament names, and a search for "open $u" meets only this test's
     * tournaments.
     */
    private val u = UUID.randomUUID().toString().substring(0, 6)

    @Test
    fun searchFindsTournamentsByNameShowsThemActiveOrInactiveAndPickingOneSubscribes() {
        val ann = Driver.signInAnonymously("ann-$u")
        addTournament(ann, "Open $u Cup")
        addTournament(ann, "Open $u Games")
        addTournament(ann, "Other $u")
        addSport(openManager(ann), "Open $u Cup", "Go")
        addSport(openManager(ann), "Open $u Cup", "Chess")
        leave(ann)

        val bob = Driver.signInAnonymously("bob-$u")
        bob.onOptionsItemSelected(RoboMenuItem(R.id.search_tournament))
        Driver.idle()
        val dialog = Driver.dialog()
        val search = dialog.findViewById<EditText>(R.id.editText_searchTournament)
        val list = dialog.findViewById<ListView>(R.id.listView_searchTournaments)
        // A query with no match leaves an adapter with zero rows, while clearing the text removes
        // the adapter, so an empty query lists nothing.
        search.setText("open $u x")
        assertEquals(0, list.adapter.count)
        search.setText("")
        assertNull(list.adapter)
        // The lower-case query finds both "Open" tournaments and not "Other $u", so the match
        // ignores case.
        search.setText("open $u")
        val found = rows(list).associateBy { it.findViewById<TextView>(R.id.tournament).text.toString() }
        assertEquals(setOf("Open $u Cup", "Open $u Games"), found.keys)
        // a sport keeps its tournament active for twelve hours
        assertEquals(View.VISIBLE, found["Open $u Cup"]!!.findViewById<View>(R.id.textView_active).visibility)
        assertEquals(View.GONE, found["Open $u Cup"]!!.findViewById<View>(R.id.textView_inactive).visibility)
        assertEquals(View.VISIBLE, found["Open $u Games"]!!.findViewById<View>(R.id.textView_inactive).visibility)
        assertEquals("Hall", found["Open $u Cup"]!!.findViewById<TextView>(R.id.location).text.toString())

        // Picking a row closes the dialog. The switch to NewManagerFragment shows only after the
        // pending fragment transactions run.
        pick(list, found["Open $u Cup"]!!)
        assertFalse(dialog.isShowing)
        bob.supportFragmentManager.executePendingTransactions()
        assertTrue(bob.supportFragmentManager.findFragmentById(R.id.flContent) is NewManagerFragment)
        Driver.idle()
        val cup = tournament("Open $u Cup")!!
        assertEquals(listOf("Open $u Cup"), abos().map { it.tournamentString })
        // bob's permission rows: one for the tournament and one for each sport, each its own
        val rowsOfBob = (listOf(cup.realmPermissions) + cup.realmSettings.map { it.permissionsRealmList })
                .map { perms -> perms.single { it.userId == SyncUser.current().identity } }
        // One row on the tournament and one on each of its two sports, Go and Chess, gives 3
        // distinct ids, so no permission row is shared.
        assertEquals(3, rowsOfBob.map { it.permissionsId }.toSet().size)
        // Subscribing grants neither editing the tournament nor changing settings, and it stores
        // the subscriber's chosen name.
        assertTrue(rowsOfBob.all { it.userName == "bob-$u" && !it.isEditTournament && !it.isChangeSettings })
        val drawer = bob.findViewById<NavigationView>(R.id.nav_view).menu
        assertTrue((0 until drawer.size()).any { drawer.getItem(it).title.toString() == "Open $u Cup" })
        assertNotNull(row(bob.findViewById(R.id.simple_expandable_listView), "Open $u Cup"))

        // the same again: already subscribed
        bob.onOptionsItemSelected(RoboMenuItem(R.id.search_tournament))
        Driver.idle()
        val again = Driver.dialog().findViewById<ListView>(R.id.listView_searchTournaments)
        Driver.dialog().findViewById<EditText>(R.id.editText_searchTournament).setText("Open $u Cup")
        pick(again, rows(again).single())
        // A second pick of a subscribed tournament only shows a toast. The subscription list keeps
        // 1 entry, and the tournament keeps 2 permission rows, ann's and bob's.
        assertEquals(bob.getString(R.string.already_subscribed), ShadowToast.getTextOfLatestToast())
        assertEquals(1, abos().size)
        assertEquals(2, tournament("Open $u Cup")!!.realmPermissions.size)
    }

    @Test
    fun scanButtonAsksForTheCameraAndAScannedIdSubscribes() {
        val ann = Driver.signInAnonymously("qr-ann-$u")
        addTournament(ann, "Scan $u")
        addSport(openManager(ann), "Scan $u", "Polo")
        leave(ann)
        val id = tournament("Scan $u")!!.tournamentId!!

        val bob = Driver.signInAnonymously("qr-bob-$u")
        // With the camera refused, no QRCodeFragment is shown and scanId returns before scanning.
        scanId(bob, id, PackageManager.PERMISSION_DENIED)
        assertFalse(bob.supportFragmentManager.findFragmentById(R.id.flContent) is QRCodeFragment)
        // Permission is granted by default, and the scanned tournament id alone subscribes and
        // opens NewManagerFragment.
        scanId(bob, id)
        assertTrue(bob.supportFragmentManager.findFragmentById(R.id.flContent) is NewManagerFragment)
        assertEquals(listOf("Scan $u"), abos().map { it.tournamentString })
        assertNotNull(row(bob.findViewById(R.id.simple_expandable_listView), "Scan $u"))
    }

    @Test
    fun aMemberSeesOnlyUnsubscribeAndLeavesTheTournamentWhichStays() {
        val ann = Driver.signInAnonymously("un-ann-$u")
        addTournament(ann, "Club $u")
        addSport(openManager(ann), "Club $u", "Tennis")
        leave(ann)
        val id = tournament("Club $u")!!.tournamentId!!

        val bob = Driver.signInAnonymously("un-bob-$u")
        // The news screen's subscribe button leads to the same dialog and scan as the menu.
        scanId(bob, id, fromNews = true)
        val list = bob.findViewById<android.widget.ExpandableListView>(R.id.simple_expandable_listView)
        // Of the tournament row's four buttons a member sees only the last, and all five on the
        // sport row stay hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.VISIBLE), groupButtons(row(list, "Club $u")))
        openGroup(list, "Club $u")
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE, View.GONE), sportButtons(row(list, "Tennis")))
        // no "+" for a member; the hint of a tournament without sports stays hidden
        assertTrue(rows(list).none { it.findViewById<View?>(R.id.addButton) != null })
        assertEquals(View.GONE, rows(list).single { it.findViewById<View?>(R.id.textView) != null }.findViewById<View>(R.id.textView).visibility)

        // Unsubscribing empties the list and the user's subscriptions, but the tournament itself
        // is not deleted.
        tap(row(list, "Club $u").findViewById<ImageButton>(R.id.imageButton_unsubscribe))
        Driver.idle()
        assertEquals(0, list.expandableListAdapter.groupCount)
        assertEquals(emptyList<String>(), abos().map { it.tournamentString })
        assertNotNull(tournament("Club $u"))
    }
}

/**
 * Reads the current user's subscribed tournaments. findFirst!! fails the test if that user has no
 * RealmAbos row, and the list is built while the instance is open.
 */
internal fun abos() = Realm.getDefaultInstance().use {
    it.where(RealmAbos::class.java).equalTo("userId", SyncUser.current().identity).findFirst()!!.tournamentsRealmList.toList()
}

internal fun rows(list: ListView): List<View> {
    // as wide as it is shown, tall enough for every row
    val width = if (list.width > 0) list.width else 1080
    // A ListView creates child views only for rows that fit, so 4000 pixels of height makes every
    // row a child.
    list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, width, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

internal fun pick(list: ListView, row: View) {
    // performItemClick needs the adapter position and id, which are found back from the row view.
    // Idle then lets the click's work finish.
    val position = list.getPositionForView(row)
    list.performItemClick(row, position, list.getItemIdAtPosition(position))
    Driver.idle()
}

/** Menu "search tournament" (or the news screen's subscribe button), its scan button, the camera answer; granted, the scanner reads the id. */
internal fun scanId(main: MainActivity, id: String, answer: Int = PackageManager.PERMISSION_GRANTED, fromNews: Boolean = false) {
    if (fromNews) tap(main.findViewById(R.id.button_subscribe))
    else main.onOptionsItemSelected(RoboMenuItem(R.id.search_tournament))
    Driver.idle()
    tap(Driver.dialog().findViewById<Button>(R.id.button_scanQrCode))
    // Robolectric's shadow records the permission request, and only the camera may be asked for.
    val request = shadowOf(main).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
    // The answer goes back with the request's own code, as after the user's choice.
    main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
    main.supportFragmentManager.executePendingTransactions()
    // If flContent holds no QRCodeFragment, as after a refusal, nothing is scanned.
    val scanner = main.supportFragmentManager.findFragmentById(R.id.flContent) as? QRCodeFragment ?: return
    // A zxing Result with the id as its text, and without raw bytes or result points, is handed to
    // handleResult as a QR read.
    scanner.handleResult(Result(id, null, null, BarcodeFormat.QR_CODE))
    main.supportFragmentManager.executePendingTransactions()
    Driver.idle()
}
