/*
 * Shows tournaments as expandable groups and their sports as child rows, with per-row buttons
 * gated by the current sync user's Realm permissions. setItems flattens the live tournament
 * results into a header list and a header-to-children map, and a change listener on those results
 * rebuilds both and refreshes the list. Every view and action method looks up the tournament by
 * group position and the sport by its index in the tournament's settings sorted by "sport"
 * ascending, so that sort must match the one used in setItems. Button clicks open dialogs whose
 * listeners call back into this adapter, or they replace the flContent fragment.
 */
package com.ralvotia.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.ralvotia.R
import com.ralvotia.SettingsFragment
import com.ralvotia.TeamsFragment
import com.ralvotia.cruds.CreateSport
import com.ralvotia.dbtables.IdAndString
import com.ralvotia.dbtables.RealmAbos
import com.ralvotia.dbtables.RealmPermissions
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.RealmTournaments

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort
import io.realm.SyncUser

import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Objects

/**
 * The adapter holds the live realmTournaments results, the realm used for writes, and the fragment
 * manager used to swap screens.
 */
class ExpandableListAdapter(internal val activity: Activity, internal val context: Context,
                            private val fragmentManager: FragmentManager, internal val realm: Realm,
                            internal val realmTournaments: RealmResults<RealmTournaments>?) : BaseExpandableListAdapter() {

    /**
     * Sports of each tournament, sorted by sport name, keyed by the very IdAndString instance
     * stored in header.
     */
    private var child: MutableMap<IdAndString, MutableList<IdAndString>>? = null
    /**
     * One entry per tournament, in realmTournaments order, so group position i is tournament i.
     */
    internal var header: MutableList<IdAndString>? = null
    internal var triggerListener: Boolean = false

    /**
     * Items are built before any view is requested; getGroupCount would fail on a null header
     * otherwise.
     */
    init {
        setItems()

        // Any change to the tournament results rebuilds header and child from scratch, then tells
        // the list its data is invalid and changed so it redraws with the new positions.
        realmTournaments?.addChangeListener(RealmChangeListener {
            setItems()
            notifyDataSetInvalidated()
            notifyDataSetChanged()
        })
    }

    /**
     * Returns the sport name; the header entry fetched by position is the same object used as the
     * map key in setItems.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        return child?.get(header?.get(groupPosition))?.get(childPosition)?.stringObject
    }

    /**
     * Returns the sport id, used as the "currentSport" argument when opening settings or teams.
     */
    private fun getChildStringId(groupPosition: Int, childPosition: Int): String? {
        return child?.get(header?.get(groupPosition))?.get(childPosition)?.stringId
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    /**
     * Each child row is either a sport row or the extra last row added by getChildrenCount.
     * Example: a tournament with 3 sports has 4 children, positions 0 to 2 are sports and 3 is the
     * add row.
     */
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?,
                              parent: ViewGroup): View? {

        // A fresh layout is inflated on every call; the passed convertView is not reused.
        var convertView = convertView
        // This is null when the current user has no tournament permission entry; such a user then
        // has no right from it.
        val realmPermissionsTournament = if (realmTournaments != null) getRealmPermissionsTournament(realmTournaments, groupPosition) else null

        // A null ownerId never equals the user's identity, so isOwner is then false.
        val ownerId: String?
        if (realmTournaments != null && realmTournaments[groupPosition] != null) {
            ownerId = realmTournaments[groupPosition]!!.ownerId
        } else {
            ownerId = null
        }

        val currentUser = SyncUser.current()
        val isOwner = ownerId == currentUser.identity

        // The last child is never a sport, because getChildrenCount adds one slot beyond the sport
        // list.
        if (isLastChild) {

            // Owners, admins and users whose tournament permission has isAddSport get the add
            // button; everyone else gets a plain text row.
            if (isOwner || SyncUser.current().isAdmin || realmPermissionsTournament?.isAddSport == true) {
                convertView = LayoutInflater.from(context).inflate(R.layout.partial_child_add, parent, false)

                val addButton = convertView!!.findViewById<ImageButton>(R.id.addButton)
                addButton.isFocusable = false

                // The clicked tournament is captured now so CreateSport receives that tournament's
                // object.
                val tournaments = if (realmTournaments != null) realmTournaments[groupPosition] else null
                addButton.setOnClickListener { CreateSport(context, tournaments!!) }
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.partial_simple_textview, parent, false)
                val textView = convertView!!.findViewById<TextView>(R.id.textView)
                textView.setText(R.string.this_tournament_has)
                textView.isFocusable = false

                // The text only shows when the tournament has no sports: with zero sports the
                // count is 1 and the text stays visible; with one or more sports the count is at
                // least 2 and it is hidden.
                if (getChildrenCount(groupPosition) > 1) {
                    textView.visibility = View.GONE
                }
            }

        } else {
            // Looks up the current user's permission entry on this sport; null means no
            // sport-level right.
            val realmPermissionsSettings = if (realmTournaments != null) getRealmPermissionsSettings(realmTournaments, groupPosition, childPosition) else null
            val child = getChild(groupPosition, childPosition) as String?
            val currentId = getChildStringId(groupPosition, childPosition)

            // All five buttons start hidden and are only revealed by the checks below, so a user
            // with no entries sees just the name.
            convertView = LayoutInflater.from(context).inflate(R.layout.partial_child_game, parent, false)

            val textViewGame = convertView!!.findViewById<TextView>(R.id.textViewGame)
            val changeSettings = convertView.findViewById<ImageButton>(R.id.changeSettings)
            val manageTeams = convertView.findViewById<ImageButton>(R.id.manageTeams)
            val setPermission = convertView.findViewById<ImageButton>(R.id.setPermission)
            val deleteGame = convertView.findViewById<ImageButton>(R.id.deleteGame)
            val noticeButton = convertView.findViewById<ImageButton>(R.id.noticeButton)

            changeSettings.visibility = View.GONE
            manageTeams.visibility = View.GONE
            setPermission.visibility = View.GONE
            deleteGame.visibility = View.GONE
            noticeButton.visibility = View.GONE

            // Uses the same sort as setItems, so childPosition points at the sport whose name is
            // shown.
            val realmSettings = realmTournaments?.get(groupPosition)?.realmSettings?.sort("sport", Sort.ASCENDING)?.get(childPosition)

            // A sport-level isChangeSettings or a tournament-level isEditAll reveals the settings
            // button and makes the name clickable.
            if (realmPermissionsSettings?.isChangeSettings == true || realmPermissionsTournament?.isEditAll == true) {
                changeSettings.visibility = View.VISIBLE
                // The notice button appears once the sport's activeTimeStamp is at or before now,
                // in milliseconds. Example: a timestamp one second in the past shows it; one in
                // the future keeps it hidden.
                if (realmSettings!!.activeTimeStamp <= Calendar.getInstance().timeInMillis) {
                    noticeButton.visibility = View.VISIBLE
                }
                textViewGame.setOnClickListener { goToSettings(currentId) }
            }

            if (realmPermissionsSettings?.isChangeTeams == true || realmPermissionsTournament?.isEditAll == true) {
                manageTeams.visibility = View.VISIBLE
            }

            if (realmPermissionsSettings?.isChangePermission == true || realmPermissionsTournament?.isEditAll == true) {
                setPermission.visibility = View.VISIBLE
            }

            // Owner or admin overrides every permission check and reveals all buttons, including
            // delete.
            if (isOwner || SyncUser.current().isAdmin) {
                changeSettings.visibility = View.VISIBLE
                manageTeams.visibility = View.VISIBLE
                setPermission.visibility = View.VISIBLE
                deleteGame.visibility = View.VISIBLE
                if (realmSettings!!.activeTimeStamp <= Calendar.getInstance().timeInMillis) {
                    noticeButton.visibility = View.VISIBLE
                }
                textViewGame.setOnClickListener { goToSettings(currentId) }
            }

            // Unfocusable buttons leave row clicks to the list itself; a focusable child would
            // take them.
            changeSettings.isFocusable = false
            manageTeams.isFocusable = false
            setPermission.isFocusable = false
            deleteGame.isFocusable = false

            // Listeners are set on all buttons; hidden ones cannot be clicked, so visibility alone
            // gates each action.
            changeSettings.setOnClickListener { goToSettings(currentId) }
            manageTeams.setOnClickListener { goToTeams(currentId, groupPosition, childPosition) }
            setPermission.setOnClickListener { view -> userPermissionsSport(view, groupPosition, childPosition) }
            deleteGame.setOnClickListener { view -> deleteSport(view, groupPosition, childPosition) }
            // Opens a cancelable notice dialog with only a close button.
            noticeButton.setOnClickListener { view ->
                val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_notice, null)
                val alertDialog = AlertDialog.Builder(context)

                alertDialog.setView(dialogView)
                alertDialog.setCancelable(true)
                        .setNegativeButton(R.string.close, CancelClickListener)

                val alert = alertDialog.create()
                alert.show()
            }

            textViewGame.text = child
        }
        return convertView
    }

    /**
     * Matches the current user's identity against the sport's permission list and returns the
     * first match or null.
     */
    private fun getRealmPermissionsSettings(realmTournaments: RealmResults<RealmTournaments>, groupPosition: Int, childPosition: Int): RealmPermissions? {
        return realmTournaments[groupPosition]!!.realmSettings.sort("sport", Sort.ASCENDING)[childPosition]!!.permissionsRealmList.where().equalTo("userId", SyncUser.current().identity).findFirst()
    }

    /**
     * Same lookup against the tournament's permission list.
     */
    private fun getRealmPermissionsTournament(realmTournaments: RealmResults<RealmTournaments>?, groupPosition: Int): RealmPermissions? {
        return realmTournaments!![groupPosition]!!.realmPermissions.where().equalTo("userId", SyncUser.current().identity).findFirst()
    }

    /**
     * Adds one slot for the trailing add or info row. If header or child is missing, or the
     * position has no entry, the exception is swallowed and 0 is returned.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        var size = 0
        try {
            size = child!![header!![groupPosition]]!!.size + 1
        } catch (e: Exception) {
        }

        return size
    }

    /**
     * Group item is the tournament name from the header list.
     */
    override fun getGroup(groupPosition: Int): Any {
        return header!![groupPosition].stringObject!!
    }

    override fun getGroupCount(): Int {
        return header!!.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * Unlike child rows, group rows reuse convertView when given.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View? {

        var convertView = convertView
        val groupTitle = getGroup(groupPosition) as String

        // Throws if realmTournaments is null or the position has no tournament.
        val isOwner = realmTournaments!![groupPosition]!!.ownerId == SyncUser.current().identity

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.partial_parent_game, parent, false)
        }

        val textViewGame = convertView!!.findViewById<TextView>(R.id.textViewGame)
        textViewGame.text = groupTitle

        val ibEdit = convertView.findViewById<ImageButton>(R.id.imageButton_edit)
        val ibPermissions = convertView.findViewById<ImageButton>(R.id.imageButton_permissions)
        val ibDelete = convertView.findViewById<ImageButton>(R.id.imageButton_delete)
        val ibUnsubscribe = convertView.findViewById<ImageButton>(R.id.imageButton_unsubscribe)

        ibEdit.isFocusable = false
        ibPermissions.isFocusable = false
        ibDelete.isFocusable = false
        ibUnsubscribe.isFocusable = false

        // Every state is reset on each call, because a reused view keeps the visibility set for
        // whichever group it showed before.
        ibEdit.visibility = View.GONE
        ibPermissions.visibility = View.GONE
        ibDelete.visibility = View.GONE
        ibUnsubscribe.visibility = View.VISIBLE

        // isEditTournament only grants the edit button; permissions and delete require owner or
        // admin.
        val realmPermissionsTournament = getRealmPermissionsTournament(realmTournaments, groupPosition)
        if (realmPermissionsTournament?.isEditTournament == true) {
            ibEdit.visibility = View.VISIBLE
        }
        if (isOwner || SyncUser.current().isAdmin) {
            ibEdit.visibility = View.VISIBLE
            ibPermissions.visibility = View.VISIBLE
            ibDelete.visibility = View.VISIBLE
        }

        // Owners never see unsubscribe; everyone else does, admins included.
        if (isOwner) {
            ibUnsubscribe.visibility = View.GONE
        }

        ibEdit.setOnClickListener { view -> editTournament(view, groupPosition) }

        ibPermissions.setOnClickListener { view -> userPermissionsTournament(view, groupPosition) }

        ibDelete.setOnClickListener { view -> deleteTournament(view, groupPosition) }

        ibUnsubscribe.setOnClickListener { unsubscribeFromTournament(groupPosition) }

        // Expanded groups are bold with the "less" arrow; collapsed ones are normal with the
        // "more" arrow.
        if (isExpanded) {
            textViewGame.setTypeface(null, Typeface.BOLD)
            textViewGame.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_less_black_24dp, 0, 0, 0)
        } else {
            textViewGame.setTypeface(null, Typeface.NORMAL)
            textViewGame.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_more_black_24dp, 0, 0, 0)
        }

        return convertView
    }

    /**
     * Opens a non-cancelable dialog prefilled with the tournament's name, organizer and location.
     */
    private fun editTournament(view: View, groupPosition: Int) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_tournament, null)
        val alertDialog = AlertDialog.Builder(view.rootView.context)

        alertDialog.setView(dialogView)

        val realmTournament = realmTournaments!![groupPosition]
        val tournament = dialogView.findViewById<EditText>(R.id.editText_nameOfTournament)
        val organizer = dialogView.findViewById<EditText>(R.id.editText_organizer)
        val location = dialogView.findViewById<EditText>(R.id.editText_location)

        val qr = dialogView.findViewById<ImageView>(R.id.qr_code)

        tournament.setText(realmTournament!!.tournamentString)
        organizer.setText(realmTournament.organizer)
        location.setText(realmTournament.location)

        val tournamentId = realmTournament.tournamentId

        // The QR image view is handed to a runnable on a new thread, so the dialog opens without
        // waiting for it.
        Thread(EditTournamentQrRunnable(this, tournamentId, qr)).start()

        // The positive button gets no listener here. EditTournamentOnShowListener is handed the
        // dialog and its fields once it is shown.
        alertDialog.setCancelable(false)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, EditTournamentCancelListener)

        val alert = alertDialog.create()
        alert.setOnShowListener(EditTournamentOnShowListener(this, alert, dialogView, realmTournament, tournament, organizer, location))
        alert.show()
    }

    /**
     * The sport id travels in the "currentSport" argument.
     */
    private fun goToSettings(currentId: String?){
        val bundle = Bundle()
        bundle.putString("currentSport", currentId)

        var fragment: Fragment? = null
        try {
            fragment = SettingsFragment::class.java.newInstance()
            fragment!!.arguments = bundle
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Adding to the back stack lets the back button return to this list. If creating the
        // fragment failed, the non-null assertion throws here.
        fragmentManager.beginTransaction().replace(R.id.flContent,
                fragment!!).addToBackStack("tag").commit()
    }

    /**
     * Builds a non-cancelable dialog with one name field; the OK listener gets that field and the
     * group position.
     */
    private fun addSport(view: View, groupPosition: Int) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_add_sport, null)
        val alertDialog = AlertDialog.Builder(view.rootView.context)

        alertDialog.setView(dialogView)

        val sport = dialogView.findViewById<EditText>(R.id.editText_game)

        alertDialog.setCancelable(false)
                .setPositiveButton(R.string.ok, AddSportOnClickListener(this, sport, groupPosition))
                .setNegativeButton(R.string.cancel, AddSportCancelListener)

        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Teams can only be managed once the sport has tables set up.
     */
    private fun goToTeams(currentId: String?, groupPosition: Int, childPosition: Int){
        // Same sorted-settings lookup as the row, so childPosition names the same sport.
        if (Objects.requireNonNull(realmTournaments!![groupPosition]).realmSettings
                        .sort("sport", Sort.ASCENDING)[childPosition]!!.realmTables.isEmpty()){
            // No tables: a long toast asks to set up first and no navigation happens.
            Toast.makeText(context, R.string.setup_first, Toast.LENGTH_LONG).show()
        } else {
            val bundle = Bundle()
            bundle.putString("currentSport", currentId)

            var fragment: Fragment? = null
            try {
                fragment = TeamsFragment::class.java.newInstance()
                fragment!!.arguments = bundle
            } catch (e: Exception) {
                e.printStackTrace()
            }

            fragmentManager.beginTransaction().replace(R.id.flContent,
                    fragment!!).addToBackStack("tag").commit()
        }
    }

    /**
     * Collects permission entries for everyone except the owner and the current user, sorted by
     * userName, at tournament level.
     */
    private fun userPermissionsTournament(view: View, groupPosition: Int) {
        val ownerId = realmTournaments!![groupPosition]!!.ownerId
        val userId = SyncUser.current().identity

        val realmPermissions = Objects.requireNonNull(realmTournaments[groupPosition]).realmPermissions
                .where().notEqualTo("userId", ownerId).and().notEqualTo("userId", userId).findAll()
                .sort("userName", Sort.ASCENDING)

        userPermissions(view, realmPermissions, true)
    }

    /**
     * Same filter and sort as the tournament case, applied to the selected sport's permission
     * list.
     */
    private fun userPermissionsSport(view: View, groupPosition: Int, childPosition: Int) {
        val ownerId = realmTournaments!![groupPosition]!!.ownerId
        val userId = SyncUser.current().identity

        val realmPermissions = Objects.requireNonNull(Objects.requireNonNull(realmTournaments[groupPosition])
                .realmSettings.sort("sport", Sort.ASCENDING)[childPosition]).permissionsRealmList
                .where().notEqualTo("userId", ownerId).and().notEqualTo("userId", userId).findAll()
                .sort("userName", Sort.ASCENDING)

        userPermissions(view, realmPermissions, false)
    }

    /**
     * The isTournament flag tells the click listener which level the entries belong to.
     */
    private fun userPermissions(view: View, realmPermissions: RealmResults<RealmPermissions>, isTournament: Boolean) {
        val userList = ArrayList<String>()
        for (realmPermission in realmPermissions) {
            userList.add(realmPermission.userName)
        }

        // If nobody else has an entry, a toast is shown and no dialog opens.
        if (userList.isEmpty()) {
            Toast.makeText(context, R.string.nobody_joined, Toast.LENGTH_LONG).show()
        } else {
            // The array is built in the same order as realmPermissions, so item i in the dialog
            // names entry i.
            val userArray = userList.toTypedArray()
            val alertDialog = AlertDialog.Builder(view.rootView.context)
            alertDialog.setTitle(R.string.choose_person)
            alertDialog.setCancelable(false)
                    .setPositiveButton(R.string.close, CloseClickListener)

            // Tapping a name hands the adapter, view, entries, names and level to the permissions
            // listener.
            alertDialog.setItems(userArray, PermissionsClickListener(this, view, realmPermissions, userArray, isTournament))

            val alert = alertDialog.create()
            alert.show()
        }
    }

    /**
     * Removes this tournament from the current user's RealmAbos list inside a write transaction.
     */
    private fun unsubscribeFromTournament(groupPosition: Int) {

        realm.executeTransaction { realm ->
            val userId = SyncUser.current().identity

            // Throws if the user has no RealmAbos record.
            val realmAbos = realm.where(RealmAbos::class.java)
                    .equalTo("userId", userId).findFirst()

            val tournaments = realmAbos!!.tournamentsRealmList

            // Only the reference in the list is removed; the tournament object itself stays in the
            // realm.
            tournaments.remove(realmTournaments!![groupPosition])
        }
    }



    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Ids are positions, which shift whenever setItems rebuilds after a change.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Asks for confirmation; the delete itself happens in the OK listener.
     */
    private fun deleteTournament(view: View, groupPosition: Int) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_warning, null)
        val alertDialog = AlertDialog.Builder(view.rootView.context)

        alertDialog.setView(dialogView)

        val warningText = dialogView.findViewById<TextView>(R.id.warning_text)
        warningText.setText(R.string.delete_tournament_question)

        alertDialog.setCancelable(false)
                .setPositiveButton(R.string.ok, DeleteTournamentOnClickListener(this, groupPosition))
                .setNegativeButton(R.string.cancel, DeleteTournamentCancelListener)

        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Same confirmation flow for one sport, passing both positions to the listener.
     */
    private fun deleteSport(view: View, groupPosition: Int, childPosition: Int) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_warning, null)
        val alertDialog = AlertDialog.Builder(view.rootView.context)

        alertDialog.setView(dialogView)

        val warningText = dialogView.findViewById<TextView>(R.id.warning_text)
        warningText.setText(R.string.delete_sport_question)

        alertDialog.setCancelable(false)
                .setPositiveButton(R.string.ok, DeleteSportOnClickListener(this, groupPosition, childPosition))
                .setNegativeButton(R.string.cancel, DeleteSportCancelListener)

        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Deletes everything hanging off a settings object, but not the object itself. Realm deletes
     * must run inside a write transaction.
     */
    internal fun deleteSettings(realmSettings: RealmSettings) {
        val realmSchedules = realmSettings.realmSchedules

        // Each schedule's result list is cleared before the schedules, since deleted schedules can
        // no longer be read for their results.
        for (i in realmSchedules.indices) {
            realmSchedules[i]!!.resultList.deleteAllFromRealm()
        }
        realmSchedules.deleteAllFromRealm()

        realmSettings.realmTables.deleteAllFromRealm()
        realmSettings.permissionsRealmList.deleteAllFromRealm()

        // Same order for the multi-sport entries: their game points first, then the entries.
        val gamePointsRealmList = realmSettings.multiSportSettings

        for (i in gamePointsRealmList.indices) {
            gamePointsRealmList[i]!!.gamePoints.deleteAllFromRealm()
        }
        gamePointsRealmList.deleteAllFromRealm()
    }

    /**
     * Rebuilds both collections from the live results; any earlier contents are dropped.
     */
    private fun setItems() {
        child = HashMap()
        header = ArrayList()

        val realmTournamentsSize = realmTournaments!!.size

        // An empty result runs no iterations and leaves header empty, so getGroupCount returns 0.
        for (i in 0..realmTournamentsSize - 1) {

            val headerStringId = Objects.requireNonNull(realmTournaments[i])!!.tournamentId
            val headerString = Objects.requireNonNull(realmTournaments[i])!!.tournamentString

            // Throws if a tournament has no name string.
            val idAndStringHeader = IdAndString(headerStringId, headerString!!)

            header!!.add(idAndStringHeader)
            val childItems = ArrayList<IdAndString>()

            val realmSettings = Objects.requireNonNull(realmTournaments[i])!!.realmSettings
                    .sort("sport", Sort.ASCENDING)

            val realmSettingsSize = realmSettings.size

            // Example: sports "Tennis", "Chess" and "Golf" are stored as Chess, Golf, Tennis at
            // child positions 0, 1 and 2.
            for (j in 0..realmSettingsSize - 1) {
                val childStringId = Objects.requireNonNull(realmSettings[j])!!.sportId
                val childString = Objects.requireNonNull(realmSettings[j])!!.sport

                val idAndStringChild = IdAndString(childStringId, childString)
                childItems.add(idAndStringChild)
            }
            // The key is the instance just added to header, so lookups via header positions find
            // this list.
            child!![idAndStringHeader] = childItems
        }
    }
}
