/*
 * Shows a news feed for every tournament the current sync user subscribes to, and lets the user
 * post news to those tournaments where posting is allowed. onCreateView loads the user's RealmAbos
 * record and builds one RealmNews query that matches any subscribed tournamentId. It then binds
 * the results, newest first, to a RecyclerView. The add button opens a dialog: its spinner sets
 * currentTournamentId and currentTournamentString, and the OK handler reads them inside a Realm
 * transaction. The Realm instance opened in onCreateView is shared by these handlers and is closed
 * in onDestroyView, which also detaches the view tree's drawables.
 */
package com.ralvotia

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.ralvotia.adapter.realmRecyclerViewAdapter.NewsAdapter
import com.ralvotia.cruds.CreateTournament
import com.ralvotia.cruds.SubscribeTournament
import com.ralvotia.dbtables.RealmAbos
import com.ralvotia.dbtables.RealmNews

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.Sort
import io.realm.SyncUser

import java.util.ArrayList
import java.util.Calendar
import java.util.Objects

class NewsFragment : Fragment() {
    private lateinit var mView: View
    /**
     * Opened in onCreateView, used later by the dialog's OK handler, and closed and set to null in
     * onDestroyView.
     */
    var realm: Realm? = null
    /**
     * Set only by the spinner's onItemSelected, together with currentTournamentString; the OK
     * handler asserts both are non-null.
     */
    var currentTournamentId: String? = null
    var currentTournamentString: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        mView = inflater.inflate(R.layout.fragment_news, container, false)


        val addNewsButton = mView.findViewById<FloatingActionButton>(R.id.addNews)
        val createTournamentButton = mView.findViewById<Button>(R.id.button_create)
        val subscribeTournamentButton = mView.findViewById<Button>(R.id.button_subscribe)
        realm = Realm.getDefaultInstance()




        //hole die Abos, die zum User gehören
        val abos = realm!!.where(RealmAbos::class.java).equalTo("userId", SyncUser.current().identity).findFirst()


        //hole die Turniere, die zu den Abos gehören
        val tournamentsRealmList = abos?.tournamentsRealmList ?: RealmList()


        //die News gehen über alle Turniere, also erstelle eine RealmQuery, die auf alle tournamentIds reagieren muss
        val newsRealmQuery = realm!!.where(RealmNews::class.java)
        //baue die benötigte or-Struktur von RealmQuerys
        var isFirst = true
        // The first id gets no or() because there is nothing to its left. For example, ids A, B
        // and C give equalTo(A).or().equalTo(B).or().equalTo(C). An empty list leaves the query
        // without any condition.
        for (tournament in tournamentsRealmList) {
            if (isFirst) {
                newsRealmQuery.equalTo("tournamentId", tournament.tournamentId)
                isFirst = false
            } else {
                newsRealmQuery.or().equalTo("tournamentId", tournament.tournamentId)
            }

        }

        createTournamentButton.setOnClickListener { CreateTournament(context!!) }
        var fragmentManager = if (activity != null) activity!!.supportFragmentManager
        else fragmentManager
        subscribeTournamentButton.setOnClickListener {
            SubscribeTournament(
                activity!!,
                context!!,
                fragmentManager!!,
                tournamentsRealmList
            )
        }


        // The unfiltered query from an empty subscription list is never run; instead the list
        // stays unbound and the add button is hidden.
        if (tournamentsRealmList.isNotEmpty()) {
            //erstelle nun den sortierten Datensatz
            val newsRealmResults = newsRealmQuery.findAll().sort("timestamp", Sort.DESCENDING)
            //Recycler Stuff
            val newsRecyclerView = mView.findViewById<RecyclerView>(R.id.listNews)
            val newsRecyclerViewAdapter = NewsAdapter(context, newsRealmResults)
            newsRecyclerView.layoutManager = LinearLayoutManager(context)
            newsRecyclerView.adapter = newsRecyclerViewAdapter



            // The listener sits on the abos object, not on the results, so any change it reports
            // redraws the whole list.
            abos?.addChangeListener(RealmChangeListener<RealmModel> {
                newsRecyclerViewAdapter.notifyDataSetChanged()
            })
        } else {
            addNewsButton.visibility = View.GONE
        }



        // Permissions are checked on each click, not once at view creation, so the check uses the
        // current permission data.
        addNewsButton.setOnClickListener {
            //erstelle liste der Turniernamen und Turnierids zur Verfügung
            val tournamentsArraylist = ArrayList<String>()
            val tournamentIdsArraylist = ArrayList<String>()

            //nun ist in jedem Fall eine Liste mit tournamentsRealmList. Sie kann jedoch leer sein
            for (tournament in tournamentsRealmList) {
                //prüfe, ob der user addNews-Rechte hat
                val permissions =
                    tournament.realmPermissions.where().equalTo("userId", SyncUser.current().identity)
                        .findFirst()
                // A tournament is offered if the user has an isAddNews permission entry for it,
                // owns it, or is an admin; otherwise the loop skips it.
                val userIsOwner = (tournament.ownerId == SyncUser.current().identity)

                //wenn weder addNews-Rechte existieren, noch der User der Owner ist, und auch kein Admin
                if (!(permissions?.isAddNews == true || userIsOwner || SyncUser.current().isAdmin)) {
                    //dann zeige nicht das Turnier an
                    continue
                }

                // Names and ids are added together, so one spinner position indexes the same
                // tournament in both lists.
                tournamentsArraylist.add(tournament.tournamentString!!)
                tournamentIdsArraylist.add(tournament.tournamentId)
            }

            //jetzt ist tournamentsArraylist nur mit Turnieren gefüllt, bei denen der Nutzer News hinzufügen darf

            if (tournamentsArraylist.isEmpty()) {
                // Reached when the user subscribes only to tournaments that none of the three
                // rules allow.
                Toast.makeText(
                    context,
                    getString(R.string.adding_news_not_possible),
                    Toast.LENGTH_LONG
                ).show()
            } else {
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_news, null)
                val builder = AlertDialog.Builder(context)
                builder.setView(view)

                //spinner stuff
                val spinner = view.findViewById<Spinner>(R.id.spinner)
                val dataAdapter = ArrayAdapter(context!!, R.layout.spinner_item, tournamentsArraylist)
                spinner.adapter = dataAdapter


                spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View,
                        position: Int,
                        id: Long
                    ) {
                        // The spinner was built from tournamentsArraylist, so position 1 picks the
                        // second allowed tournament's id and name.
                        currentTournamentId = tournamentIdsArraylist[position]
                        currentTournamentString = tournamentsArraylist[position]
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {
                    }
                }

                val headerEt = view.findViewById<TextInputEditText>(R.id.newsHeader)
                val textEt = view.findViewById<TextInputEditText>(R.id.newsText)

                builder.setCancelable(true)
                    .setPositiveButton(R.string.ok,
                        { dialog, id ->
                            //create new
                            realm!!.executeTransaction {
                                // Inside the transaction, the news object is created and then
                                // linked by adding it to the matching tournament's realmNews list.
                                val realmNews = RealmNews()
                                realmNews.tournamentId = currentTournamentId!!
                                realmNews.tournamentString = currentTournamentString!!
                                realmNews.header = headerEt.text!!.toString()
                                realmNews.body = textEt.text!!.toString()
                                val cal = Calendar.getInstance()
                                // Epoch milliseconds, the field the feed query sorts on in
                                // descending order.
                                realmNews.timestamp = cal.timeInMillis


                                // Looks the tournament up again by id among the user's
                                // subscriptions; the !! assertions throw if the abos record or the
                                // tournament is not found.
                                val realmTournamentList = abos?.tournamentsRealmList!!
                                val tournament =
                                    realmTournamentList.where().equalTo("tournamentId", currentTournamentId)
                                        .findFirst()
                                tournament!!.realmNews.add(realmNews)

                                Toast.makeText(
                                    context,
                                    getString(R.string.news_added_to) + tournament.tournamentString!!,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }).setNegativeButton(R.string.cancel
                    ) { dialog, id -> dialog.cancel() }



                val dialog = builder.create()
                // Keeps the soft keyboard visible while the dialog is shown; requireNonNull throws
                // if the dialog has no window.
                Objects.requireNonNull(dialog.window).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                dialog.show()
            }


        }


        return mView


    }

    /**
     * Works depth-first. It clears each background drawable's callback so the drawable no longer
     * refers to its view, recurses into every child, and then removes all children from each
     * group.
     */
    private fun unbindDrawables(view: View) {
        if (view.background != null) {
            view.background.callback = null
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                unbindDrawables(view.getChildAt(i))
            }
            view.removeAllViews()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()


        // Needs a view with id RootView in the fragment_news layout; unbinding starts from that
        // subtree.
        unbindDrawables(mView.findViewById(R.id.RootView))

        // Releases the instance opened in onCreateView; recreating the view opens a fresh one.
        if (realm != null) {
            realm!!.close()
            realm = null
        }
    }
}
