/*
 * Shows and edits the stored settings of one sport, chosen by the "currentSport" argument, and
 * lets the user extend an active period by watching a rewarded video ad or end it at once.
 * onCreateView opens a Realm, loads the live RealmSettings row, keeps a detached copy in
 * oldSettings, fills the settings list and starts a countdown. A change listener on the live row
 * refreshes the screen, or leaves when the row stops being valid. When the view is destroyed,
 * safetyMeasure compares the new settings with the old copy and either applies them through
 * UpdateSport or first asks the user, where cancelling writes the old copy back.
 */
package com.ralvotia

import android.app.AlertDialog
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.ralvotia.adapter.recyclerViewAdapter.SettingsAdapter
import com.ralvotia.calcs.Tournaments
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.cruds.UpdateSportCheckList
import com.ralvotia.dbtables.Common
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings
import com.ralvotia.dialogs.SystemDialog

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.kotlin.isLoaded

import java.util.Calendar
import java.util.Locale

class SettingsFragment : Fragment() {

    var sportId: String? = null

    /**
     * Unmanaged snapshot taken in onCreateView before any edit; it is the baseline for the change
     * check and the data switchBackToOldSettings writes back.
     */
    var oldSettings: RealmSettings? = null
    /**
     * Set once the live row turns invalid, so onDestroyView skips safetyMeasure, which needs the
     * row to exist.
     */
    private var doNotUpdateSport: Boolean = false

    private var settingStrings: RealmList<SettingStrings> = RealmList()

    /**
     * Opened in onCreateView and closed in onDestroyView; settings, its change listener and
     * setUpRealm all depend on this instance staying open between the two.
     */
    private var realm: Realm? = null
    // The countdown of the active time; it stops with the view.
    private var timer: CountDownTimer? = null
    /**
     * Managed object from realm, so writes made elsewhere show up here and fire the listener added
     * in onCreateView.
     */
    var settings: RealmSettings? = null

    /**
     * Cleared as soon as an ad opens, so it is only set between onCreateView and the first shown
     * ad.
     */
    var mRewardedVideoAd: RewardedVideoAd? = null
    var alertDialog: AlertDialog? = null

    var progressBar: ProgressBar? = null

    /**
     * Callbacks run in this order: the watch button loads, a loaded ad is shown, its start hides
     * the spinner and closes the dialog, the reward extends the active time, and closing the ad
     * rebuilds this fragment.
     */
    private val rewardedVideoAdListener = object : RewardedVideoAdListener {

        override fun onRewardedVideoAdLoaded() {
            mRewardedVideoAd!!.show()
        }

        override fun onRewardedVideoAdOpened() {
            mRewardedVideoAd = null
        }

        override fun onRewardedVideoStarted() {
            progressBar!!.visibility = View.INVISIBLE
            alertDialog!!.dismiss()
        }

        // A fresh SettingsFragment for the same sport replaces this one and goes on the back
        // stack, so the new view reads the extended timestamp and restarts the countdown.
        override fun onRewardedVideoAdClosed() {
            //Reopen this fragment
            val bundle = Bundle()
            bundle.putString("currentSport", sportId)

            var fragment: Fragment? = null
            try {
                fragment = SettingsFragment::class.java.newInstance()
                fragment!!.arguments = bundle
            } catch (e: Exception) {
                e.printStackTrace()
            }

            //Open it and replace it
            fragmentManager!!.beginTransaction().replace(R.id.flContent, fragment!!).addToBackStack("tag").commit()
        }

        override fun onRewardedVideoAdLeftApplication() {

        }

        // The dialog stays open, so the user can try the ad again or reset the timer.
        override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
            progressBar!!.visibility = View.INVISIBLE

            Toast.makeText(context, "Loading video failed!\nCheck your internet connection!", Toast.LENGTH_LONG)
                .show()
        }

        // An expired period restarts from now and a running one is lengthened. With two hours
        // left, the new end lies 14 hours ahead; if it ended yesterday, it lies 12 hours from now.
        override fun onRewarded(rewardItem: RewardItem) {

            Realm.getDefaultInstance().use { realm ->

                val newTime = Calendar.getInstance()
                val timeStamp = newTime.timeInMillis
                // 12 × 60 × 60 × 1000 = 43,200,000 ms.
                val hoursInMillis = 12L * 60L * 60L * 1000L //12 hours

                //If the active time has ended, set the time to now
                val activeBeginTime =
                if (settings!!.activeTimeStamp < timeStamp)
                    timeStamp
                else
                    settings!!.activeTimeStamp

                val newActiveTimeStamp = activeBeginTime + hoursInMillis

                // change time in local live games
                realm.executeTransaction{
                    settings!!.activeTimeStamp = newActiveTimeStamp
                }

                // change time in global live games
                val common = realm.where(Common::class.java)
                    .equalTo("tournamentId", settings!!.tournamentId)
                    .findFirstAsync()

                // findFirstAsync returns an object that is not loaded yet; this listener does the
                // write once the query has loaded it.
                val listener = RealmChangeListener<RealmModel> 
                {
                    if (it.isLoaded) {
                        realm.executeTransaction {
                            // Only moves the shared end time forward, so an end further ahead
                            // already stored on Common is kept.
                            if (common.activeTimeStamp < newActiveTimeStamp) {
                                common.activeTimeStamp = newActiveTimeStamp
                            }
                        }
                    }
                }

                common.addChangeListener(listener)
            }
        }

        override fun onRewardedVideoCompleted() {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        realm = Realm.getDefaultInstance()

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)

        doNotUpdateSport = false

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context)
        mRewardedVideoAd!!.setRewardedVideoAdListener(rewardedVideoAdListener)

        // Without arguments, settings stays null and the settings!! calls below throw, so the
        // fragment must be created with "currentSport".
        val bundle = this.arguments
        if (bundle != null) {
            sportId = bundle.getString("currentSport")

            settings = setUpRealm()
            // copyFromRealm detaches the values, so later writes to the live row leave oldSettings
            // unchanged.
            oldSettings = if (realm != null)
                realm!!.copyFromRealm(settings!!)
            else null
        }

        val doneLayout: LinearLayout = rootView.findViewById(R.id.done_layout)
        val imageButton: ImageButton = rootView.findViewById(R.id.done_arrow)
        imageButton.isClickable = false

        // Replacing this fragment destroys its view, which triggers the save logic in
        // onDestroyView.
        doneLayout.setOnClickListener {
            goToManagerClass()
        }

        val textViewSetting = rootView.findViewById<TextView>(R.id.textView_setting)
        textViewSetting.text = Tournaments().getTournamentString(context!!, settings!!)
        textViewSetting.textSize = 18.toFloat()

        val pen = rootView.findViewById<ImageButton>(R.id.pen)

        val textViewValue = rootView.findViewById<TextView>(R.id.textView_value)
        textViewValue.text = ""

        val activeTextView = rootView.findViewById<TextView>(R.id.active)
        val countDown = rootView.findViewById<TextView>(R.id.countdown)

        val newTime = Calendar.getInstance()
        val timeStamp = newTime.timeInMillis

        //Time left until active is over
        val timeLeft = settings!!.activeTimeStamp - timeStamp

        val activeText =
        if (timeLeft > 0) String.format("%s ", context!!.getString(R.string.active_for))
        else String.format("%s ", context!!.getString(R.string.activate))

        activeTextView.text  = activeText

        //If active is over set timeDiff to 0
        val timeDiff = if (timeLeft > 0) timeLeft else 0L

        timer = object : CountDownTimer(timeDiff, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // Example: 3,725,000 ms gives 3725 s, so hours 1, minutes (3725 − 3600) / 60 = 2,
                // seconds 5, shown as "01:02:05".
                val timeInSeconds = (millisUntilFinished / 1000).toInt()

                val hours = timeInSeconds / 3600
                val minutes = (timeInSeconds - (hours * 60 * 60)) / 60
                val seconds = timeInSeconds  - (hours * 60 * 60) - (minutes * 60)

                val time = StringBuilder()
                    .append(String.format(Locale.getDefault(), "%02d", hours)).append(":")
                    .append(String.format(Locale.getDefault(), "%02d", minutes)).append(":")
                    .append(String.format(Locale.getDefault(), "%02d", seconds)).toString()

                countDown.text = time
            }

            override fun onFinish() {
                activeTextView.text =
                    String.format("%s ", context!!.getString(R.string.activate))
                countDown.text = getString(R.string.finished_countdown)
            }
        }.start()

        val activate = rootView.findViewById<LinearLayout>(R.id.active_layout)
        // Each click builds a new dialog; progressBar and alertDialog are then pointed at it so
        // the ad callbacks can hide the spinner and dismiss the dialog.
        activate.setOnClickListener {
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_makepublic, null)

            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setView(dialogView)

            progressBar = dialogView.findViewById(R.id.progressbar)
            progressBar?.visibility = View.INVISIBLE

            val watchAd = dialogView.findViewById<Button>(R.id.watch_ad)
            val resetTimer = dialogView.findViewById<Button>(R.id.reset_timer)

            // The positive button only closes the dialog.
            alertDialogBuilder
            .setCancelable(true)
            .setPositiveButton(R.string.cancel) { _, _ ->
            }

            alertDialog = alertDialogBuilder.create()
            alertDialog?.setTitle(getString(R.string.activate_game))
            alertDialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            alertDialog?.show()

            watchAd.setOnClickListener {
                progressBar!!.visibility = View.VISIBLE
                loadRewardedVideoAd()
            }

            // Sets the end to now, which ends the active period, and stops the countdown that is
            // shown.
            resetTimer.setOnClickListener {

                Realm.getDefaultInstance().use {
                    realm -> realm.executeTransaction{
                        if (settings != null) {
                            val newActiveTimeStamp = Calendar.getInstance()
                            settings!!.activeTimeStamp = newActiveTimeStamp.timeInMillis

                        }
                    }
                }

                timer?.cancel()
                countDown.text = getString(R.string.finished_countdown)
                alertDialog?.dismiss()
            }
        }

        // Builds the rows shown in the list from the tournament stored in settings.
        settingStrings = Tournaments.setSettingsList(
            context!!,
            settingStrings,
            settings!!.tournament
        )

        val rvSettings = rootView.findViewById<RecyclerView>(R.id.recyclerView_settings)
        val adapter = SettingsAdapter(
            settingStrings,
            settings!!
        )
        rvSettings?.layoutManager =  LinearLayoutManager(context)
        rvSettings?.adapter = adapter

        val tournamentLayout = rootView.findViewById<LinearLayout>(R.id.change_tournament)
        pen.isClickable = false

        // SystemDialog gets the live settings; changes it commits reach the listener below.
        tournamentLayout.setOnClickListener {
            SystemDialog(
                context!!,
                settings!!,
                false
            )
        }

        // Runs after each commit that touches the row. An invalid row has been deleted, so the
        // fragment marks it and returns to the manager.
        settings?.addChangeListener<RealmSettings> 
        {
            if (settings!!.isValid){
                settingStrings = Tournaments.setSettingsList(
                    context!!,
                    settingStrings,
                    settings!!.tournament
                )

                textViewSetting.text = Tournaments().getTournamentString(context!!, settings!!)
                adapter.notifyDataSetChanged()
            }
            else {
                doNotUpdateSport = true
                goToManagerClass()
            }
        }

        return rootView
    }

    /**
     * On success the listener's onRewardedVideoAdLoaded shows the ad.
     */
    internal fun loadRewardedVideoAd() {
        mRewardedVideoAd!!.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", AdRequest.Builder().build())
    }

    /**
     * Reads the row again; when it has schedules and checkForMajorChanges returns true, the user
     * must confirm. Otherwise UpdateSport applies the changes against oldSettings right away.
     */
    private fun safetyMeasure() {
        val updateSportCheckList: UpdateSportCheckList

        val settings = setUpRealm()

        // Without schedules the check is skipped and the update below runs directly.
        if (settings!!.realmSchedules.isNotEmpty()){
            // Both sides are unmanaged copies, so the check reads fixed values.
            updateSportCheckList = UpdateSportCheckList(realm!!.copyFromRealm(settings), oldSettings!!)

            if (updateSportCheckList.checkForMajorChanges()){

                val view = LayoutInflater.from(context).inflate(R.layout.dialog_warning, null)

                val alertDialogBuilder = AlertDialog.Builder(context)
                alertDialogBuilder.setView(view)

                val textView = view.findViewById<TextView>(R.id.warning_text)
                textView.text = context!!.getString(R.string.major_settings_warning)

                // Not cancelable, so the user has to proceed or cancel.
                alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(context!!.getString(R.string.proceed)) { _, _ ->
                        // The fragment has left the screen by now, so the dialog's view gives the
                        // context.
                        try {
                            val update = UpdateSport(
                                view.context,
                                settings
                            )
                            update.fromManager(oldSettings!!)

                        } catch (e: Exception) {
                            Toast.makeText(
                                view.context,
                                view.context.getString(R.string.could_not_be_created),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                        switchBackToOldSettings()
                        dialog.cancel()
                    }

                alertDialogBuilder.create().show()

                // Returns so the direct update below does not run before the user answers.
                return
            }}

        val update = UpdateSport(
            context!!,
            settings
        )
        update.fromManager(oldSettings!!)
    }

    /**
     * Uses its own Realm instance, since it can run from the dialog after onDestroyView has closed
     * the fragment's one.
     */
    private fun switchBackToOldSettings() {
        Realm.getDefaultInstance().use { realm -> realm.executeTransaction {
            realm.copyToRealmOrUpdate(oldSettings!!)
        }}
    }

    /**
     * Returns the first row whose sportId matches, or null when there is none.
     */
    private fun setUpRealm(): RealmSettings? {
        return realm!!.where(RealmSettings::class.java).equalTo("sportId", sportId).findFirst()
    }

    /**
     * Opens NewManagerFragment for the same sport. The activity's fragment manager is used while
     * attached, and nothing is added to the back stack.
     */
    private fun goToManagerClass() {
        val bundle = Bundle()
        bundle.putString("currentSport", sportId)

        var fragment: Fragment? = null
        try {
            fragment = NewManagerFragment::class.java.newInstance()
            fragment!!.arguments = bundle

        } catch (e: InstantiationException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        val fm = if (activity != null) activity!!.supportFragmentManager else fragmentManager

        val ft = fm?.beginTransaction()
        ft?.replace(R.id.flContent, fragment!!)?.commit()
    }

    /**
     * safetyMeasure runs before realm is closed, because it queries and copies through that
     * instance.
     */
    override fun onDestroyView() {
        if(!doNotUpdateSport)
            safetyMeasure()

        timer?.cancel()
        if (realm != null) {
            realm!!.close()
            realm = null
        }

        super.onDestroyView()
    }
}
