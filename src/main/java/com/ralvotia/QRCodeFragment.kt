package com.ralvotia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.zxing.Result
import com.ralvotia.dbtables.RealmAbos
import com.ralvotia.dbtables.RealmPermissions
import com.ralvotia.dbtables.RealmTournaments

import io.realm.Realm
import io.realm.SyncUser

import java.util.UUID

import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * Fragment that attaches the Scanner as its view and displays it in the Scanner tab.
 * Switches to the NewManagerFragment and subscribes to the scanned tournament.
 */
class QRCodeFragment : Fragment(), ZXingScannerView.ResultHandler {

    private var mScannerView: ZXingScannerView? = null
    internal var addTournament: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        //Camera Settings
        mScannerView = ZXingScannerView(context)
        return mScannerView
    }

    override fun onResume() {
        super.onResume()
        //Called when the fragment is resumed.
        // Start camera on resume
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }

    override fun handleResult(rawResult: Result) {
        //get the activity with the fragment

        var fragmentManager: FragmentManager?
        fragmentManager = if (this.activity != null) {
            this.activity!!.supportFragmentManager
        } else {
            this.fragmentManager
        }

        val managerFragment: Fragment?
        managerFragment = try {
            NewManagerFragment::class.java!!.newInstance()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            null
        } catch (e: InstantiationException) {
            e.printStackTrace()
            null
        }

        //switch to the NewManagerFragment
        fragmentManager!!.beginTransaction().replace(R.id.flContent, managerFragment!!).commit()

        val id: String = rawResult.getText()

        subscribeToTournament(id)
    }

    override fun onPause() {
        super.onPause()
        // Stop camera on pause
        mScannerView!!.stopCamera()
    }

    /**
     * Subscribes to the tournament with the given Id. The tournament is queried asynchronously
     * by its Id. The setUpAbo function will be executed and the tournament will be added
     * to the subscriptions info.
     */
    private fun subscribeToTournament(tournamentId: String) {
        Realm.getDefaultInstance().use {
            realm ->

            addTournament = true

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

                        val permissions = element.first()!!.realmPermissions?.where()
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
