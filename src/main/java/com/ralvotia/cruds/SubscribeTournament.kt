package com.ralvotia.cruds

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager

import com.ralvotia.MainActivity
import com.ralvotia.NewManagerFragment
import com.ralvotia.R
import com.ralvotia.adapter.realmBaseAdapter.SearchTournamentsAdapter
import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmAbos
import com.ralvotia.dbtables.RealmPermissions
import com.ralvotia.dbtables.RealmTournaments

import io.realm.Case
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.SyncUser

import java.util.UUID

/**
 * Shows the search-tournament dialog as soon as it is constructed. The shared Common rows are
 * searched by name while the user types; picking one subscribes to it and shows the manager list.
 * The scan button asks for the camera, and MainActivity opens the QR scanner once it is granted.
 * realmTournaments are the user's subscriptions; subscribeToTournament reads them from RealmAbos
 * itself.
 */
class SubscribeTournament(
        private val activity: Activity,
        private val context: Context,
        private val fragmentManager: FragmentManager,
        realmTournaments: RealmList<RealmTournaments>?
) {
    private val realm: Realm = Realm.getDefaultInstance()
    private var results: RealmResults<Common>? = null
    private val alertDialog: AlertDialog

    init {
        val viewInflated =
            LayoutInflater.from(context).inflate(R.layout.dialog_subscribe_tournament, null)
        val searchText = viewInflated.findViewById<EditText>(R.id.editText_searchTournament)
        val listView = viewInflated.findViewById<ListView>(R.id.listView_searchTournaments)
        val scanButton = viewInflated.findViewById<Button>(R.id.button_scanQrCode)

        val dialogBuilder = AlertDialog.Builder(context)
        dialogBuilder.setView(viewInflated)
        dialogBuilder.setTitle(R.string.subscribe_title)
        dialogBuilder.setCancelable(true)
            .setNegativeButton(context.getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
            }
        alertDialog = dialogBuilder.create()
        // The search results live in this Realm, so it stays open until the dialog is gone.
        alertDialog.setOnDismissListener { realm.close() }

        // An empty field lists nothing; otherwise every name containing the text, in any case.
        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrBlank()) {
                    results = null
                    listView.adapter = null
                } else {
                    results = realm.where(Common::class.java)
                        .contains("tournamentString", s.toString(), Case.INSENSITIVE)
                        .findAll()
                    listView.adapter = SearchTournamentsAdapter(results!!)
                }
            }
        })

        listView.setOnItemClickListener { _, _, position, _ ->
            val tournamentId = results!![position]!!.tournamentId!!
            alertDialog.dismiss()
            // As after a QR scan: the manager list shows, then the subscription is added.
            fragmentManager.beginTransaction().replace(R.id.flContent, NewManagerFragment()).commit()
            subscribeToTournament(context, tournamentId)
        }

        scanButton.setOnClickListener {
            alertDialog.dismiss()
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CAMERA),
                MainActivity.MY_PERMISSIONS_REQUEST_CAMERA
            )
        }

        alertDialog.show()
    }

    companion object {

        /**
         * Subscribes to the tournament with the given Id. The tournament is queried asynchronously
         * by its Id. The setUpAbo function will be executed and the tournament will be added
         * to the subscriptions info.
         */
        fun subscribeToTournament(context: Context?, tournamentId: String) {
            Realm.getDefaultInstance().use {
                realm ->

                var addTournament = true

                val realmAboResult = setUpAbo(realm)

                for (tournament in realmAboResult.tournamentsRealmList) {
                    if (tournament.tournamentId == tournamentId) {
                        addTournament = false
                        Toast.makeText(context, R.string.already_subscribed, Toast.LENGTH_LONG).show()
                    }
                }


                val results = realm.where(RealmTournaments::class.java).equalTo("tournamentId", tournamentId).findAllAsync()

                results.addChangeListener { element ->
                    if (addTournament && !element.isEmpty()) {

                        realm.executeTransaction {

                            val settings = element.first()!!.realmSettings

                            //------------------------------------------------

                            val permissions = element.first()!!.realmPermissions.where()
                                    ?.equalTo("userId", SyncUser.current().identity)
                                    ?.findFirst()

                            if(permissions == null) {

                                val realmPermission = RealmPermissions()

                                realmPermission.permissionsId = UUID.randomUUID().toString()
                                realmPermission.userId = SyncUser.current().identity
                                realmPermission.userName= realmAboResult.userName

                                element.first()!!.realmPermissions.add(realmPermission)

                                //add permissions to current user for every sport
                                for(sport in settings){
                                    realmPermission.permissionsId = UUID.randomUUID().toString()
                                    sport.permissionsRealmList.add(realmPermission)
                                }
                            }

                            //------------------------------------------------

                            try {
                                realmAboResult.tournamentsRealmList.add(element.first())
                                addTournament = false
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }

        /**
         * Receives the current RealmResults for the RealmAbos table
         * @return the RealmAbos table
         */
        private fun setUpAbo(realm: Realm): RealmAbos{

            val userAbo = realm.where(RealmAbos::class.java)
                    .equalTo("userId", SyncUser.current().identity)
                    .findAll()
                    .first()

            return userAbo!!
        }
    }
}
