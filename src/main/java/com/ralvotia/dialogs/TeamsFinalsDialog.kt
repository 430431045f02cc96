package com.ralvotia.dialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.R
import com.ralvotia.adapter.realmRecyclerViewAdapter.TeamsInFinalsAdapter
import com.ralvotia.charcodes.IsPowerOfTwo
import com.ralvotia.cruds.UpdateSport
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings
import io.realm.Realm
import io.realm.RealmList

/**
 * Input the number of teams in the finals.
 */

class TeamsFinalsDialog
/**
 * Constructor.
 * @param context : parent activity.
 * @param realmSettings : realmobject RealmSettings.
 * @param settingStrings : plural to singular word match.
 * @param position : position in the flow for advancing or going back.
 * @param isInitial : true when opened from the setup wizard.
 */

(private val context: Context, internal val realmSettings: RealmSettings, private val settingStrings: RealmList<SettingStrings>, private val position: Int,
 private val isInitial: Boolean) {
    private lateinit var layoutTeamsInFinals: TextInputLayout
    private lateinit var editTextTeamsInFinals: TextView
    // Index 0 holds the value edited in the text field. Later entries are the rows handed to the
    // adapter.
    val teamsInFinals: RealmList<Int>
    internal var teamsInFinalsAdapter: TeamsInFinalsAdapter? = null
    internal lateinit var alertDialog: AlertDialog

    // Rows can only be swiped away, not dragged, because onMove always refuses.
    private val teamsInFinalsItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            val position = viewHolder.adapterPosition

            // Adapter position p maps to list index p + 1, so a swipe never deletes the index 0
            // entry.
            Realm.getDefaultInstance().use { realm -> realm.executeTransaction { realmSettings.teamsInFinals.deleteFromRealm(position + 1) } }
            teamsInFinalsAdapter?.notifyDataSetChanged()

        }
    }

    init {

        teamsInFinals = realmSettings.teamsInFinals

        val layoutInflaterAndroid = LayoutInflater.from(context)
        val view = layoutInflaterAndroid.inflate(R.layout.dialog_teamsinfinals, null)
        val builder = AlertDialog.Builder(context)
        builder.setView(view)

        setDialogView(view)

        builder.setCancelable(true).setNeutralButton(context.getString(R.string.finish), null)
                .setPositiveButton(context.getString(R.string._continue), null)



        alertDialog = builder.create()
        alertDialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.setOnClickListener {
                    onPositiveResponse(true)
                }
                val neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                neutralButton.setOnClickListener {
                    onPositiveResponse(false)
                }
            }
        })
        alertDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        alertDialog.show()
    }

    /**
     * 1. Initiate text which is the entry.
     * 2. Attach the deletion swipe to the recyclerview.
     * 3. Setup the recyclerview adapter and layout manager.
     * 4. Add a new row into the recycler view when the add button is clicked.
     * @param view : view of dialog.
     */
    private fun setDialogView(view: View) {
        editTextTeamsInFinals = view.findViewById(R.id.editText_teamsInFinals)
        layoutTeamsInFinals = view.findViewById(R.id.layout_teamsInFinals)

        // first() throws on an empty list, so teamsInFinals must already hold its index 0 entry.
        editTextTeamsInFinals.text = teamsInFinals.first().toString()
        val recyclerView: RecyclerView = view.findViewById(R.id.recyclerView)
        val itemTouchHelper = ItemTouchHelper(teamsInFinalsItemTouchCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        teamsInFinalsAdapter = TeamsInFinalsAdapter(realmSettings.teamsInFinals, realmSettings.numberOfTeams)
        val layoutmanager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutmanager
        recyclerView.adapter = teamsInFinalsAdapter

        val addItem: ImageButton = view.findViewById(R.id.addTime)
        addItem.setOnClickListener {
            Realm.getDefaultInstance().use {
                it.executeTransaction {
                    // New rows start at 0 and are appended at the end, so the view scrolls to the
                    // last row after the write.
                    realmSettings.teamsInFinals.add(0)
                    teamsInFinalsAdapter!!.notifyDataSetChanged()
                }
            }
            layoutmanager.scrollToPosition(realmSettings.teamsInFinals.size - 1)
        }

    }

    /**
     * 1. Check that the teams in the finals do not exceed the number of teams.
     * 2. Check that the entry is a power of two or zero.
     * 3. If is OK, write the entry to RealmSettings.
     * 4. Proceed to next dialog or finish.
     * @param isContinue : continue if true, finish if false.
     */
    internal fun onPositiveResponse(isContinue: Boolean) {
        var  inputOK = false

        var teamsfinal = editTextTeamsInFinals.text.toString()
        // An empty field counts as 0. Other non-numeric text makes parseInt throw.
        if (teamsfinal.isEmpty()) teamsfinal = "0"
        val teamsInt = Integer.parseInt(teamsfinal)

        var total = 0
        // Sums the rows and skips index 0, which the entry replaces. Each row must be non-null.
        // Example: with 16 teams and rows 4 and 2, total is 6, so the entry may be at most 10.
        for (i in 1 until teamsInFinals.size) total += teamsInFinals[i]!!

        if (total + teamsInt <= realmSettings.numberOfTeams) {
            // Zero skips the power-of-two check. On failure the dialog stays open and nothing is
            // saved.
            if (!IsPowerOfTwo().isPowerOfTwo(teamsInt) && teamsInt != 0) {
                layoutTeamsInFinals.error = context.getString(R.string.not_power_of_two)
                return
            } else {
                Realm.getDefaultInstance().use { realm -> realm.executeTransaction { teamsInFinals[0] = teamsInt } }
                inputOK = true
            }

        } else {
            // When there are too many teams, inputOK stays false, so the dialog stays open and
            // nothing is written.
            layoutTeamsInFinals.error = context.getString(R.string.teams_exceed)

        }
        if (inputOK) {
            if (isContinue) {

                alertDialog.dismiss()
                // Continue passes the same position on to ChooseDialog.
                ChooseDialog(context, realmSettings, settingStrings, position, true, isInitial)

            } else {
                //Finish dialog
                if (isInitial) {
                    // Only when opened from the setup wizard does Finish apply the settings
                    // through UpdateSport and show the created notice.
                    UpdateSport(context, realmSettings).fromWizard()
                    NoticeDialog(context, "noticeCreated")
                }
                alertDialog.dismiss()

            }
        }
    }

}
