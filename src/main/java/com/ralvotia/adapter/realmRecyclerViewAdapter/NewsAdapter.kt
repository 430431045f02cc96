/*
 * Binds a live Realm query of news items to a RecyclerView, showing each item's tournament label,
 * formatted time, header and body. For each row, onBindViewHolder looks up the item's tournament
 * in the default Realm and shows the edit and delete buttons only to the tournament owner, an
 * admin, or a user whose permission record allows adding news. Edit opens the news dialog with its
 * tournament chooser hidden and saves the header and body in a transaction. Delete asks for
 * confirmation, then removes the item in a transaction. The context field is reset from the parent
 * on each holder creation and then used by both dialogs.
 */
package com.ralvotia.adapter.realmRecyclerViewAdapter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.ralvotia.R
import com.ralvotia.dbtables.RealmNews
import com.ralvotia.dbtables.RealmTournaments
import com.ralvotia.viewHolder.NewsHolder
import io.realm.Realm
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.SyncUser
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Auto-update is passed as true, so changes to realmNews, such as a delete from the dialog,
 * refresh the list without manual notify calls.
 */
class NewsAdapter(
    var context: Context?,
    private val realmNews: RealmResults<RealmNews>
) : RealmRecyclerViewAdapter<RealmNews, NewsHolder>(realmNews, true) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsHolder {
        // The context is replaced here so that the dialogs opened later have a context, even when
        // the constructor received null.
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.partial_news, parent, false)
        return NewsHolder(view)
    }

    override fun onBindViewHolder(holder: NewsHolder, position: Int) {
        val news = realmNews[holder.adapterPosition]
        val calendar = Calendar.getInstance()
        // The timestamp is read as milliseconds, and the pattern prints a two-digit day, month and
        // year followed by 24-hour time.
        calendar.timeInMillis = news!!.timestamp
        val format = SimpleDateFormat("dd.MM.yy HH:mm", Locale.ENGLISH)
        holder.tournament.text = news.tournamentString
        holder.date.text = format.format(calendar.time)
        holder.header.text = news.header
        holder.body.text = news.body
        // The Realm instance is closed when the block ends. A news item whose tournamentId matches
        // no tournament makes binding throw.
        Realm.getDefaultInstance().use { realm ->
            val tournament = realm.where(RealmTournaments::class.java)
                .equalTo(
                    "tournamentId",
                    news.tournamentId
                )
                .findFirst() ?: throw NullPointerException()
            // This is the current synced user's permission entry in the tournament, or null if
            // they have none.
            val permissionsByUid = tournament.realmPermissions
                .where()
                .equalTo(
                    "userId",
                    SyncUser.current().identity
                )
                .findFirst()
            val isOwner = tournament.ownerId == SyncUser.current().identity
            // Edit and delete are offered to users with news permission, the owner or an admin;
            // without a valid permission record only to the owner or an admin.
            if (permissionsByUid?.isValid == true && permissionsByUid.isAddNews || isOwner || SyncUser.current().isAdmin) {
                // Because && binds tighter than ||, the permission record counts only when it is
                // both valid and allows adding news. The two buttons are always shown or hidden
                // together.
                holder.editNews.visibility = View.VISIBLE
                holder.deleteNews.visibility = View.VISIBLE
            } else {
                holder.editNews.visibility = View.GONE
                holder.deleteNews.visibility = View.GONE
            }
        }
        // Listeners are set again on every bind, replacing those left from whatever item the
        // recycled holder showed before.
        holder.editNews.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                editNews(holder)
            }
        })

        holder.deleteNews.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val deleteElementView =
                    LayoutInflater.from(context).inflate(R.layout.dialog_warning, null)
                // The dialog is built on the clicked view's root context, while the warning text
                // is read through the adapter's context.
                val builder = AlertDialog.Builder(v.rootView.context)
                builder.setView(deleteElementView)
                val warningQuestion = deleteElementView
                    .findViewById<TextView>(R.id.warning_text)
                warningQuestion.text = context!!.getString(R.string.delete_news_question)
                builder.setCancelable(true)
                    .setPositiveButton(
                        R.string.ok,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, id: Int) {
                                Realm.getDefaultInstance().use { realm ->
                                    realm.executeTransaction {
                                        // This deletes the object captured when the row was bound.
                                        // The auto-updating results then drop the row.
                                        news.deleteFromRealm()
                                    }
                                }
                            }

                        })
                    .setNegativeButton(
                        R.string.cancel,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, id: Int) {
                                dialog.cancel()
                            }
                        })
                builder.create().show()
            }

        })
    }

    override fun getItemCount(): Int {
        return realmNews.size
    }

    /**
     * The item is read at the holder's position when edit is clicked, not the position it had at
     * bind time.
     */
    private fun editNews(holder: NewsHolder) {
        val newsView = LayoutInflater.from(context).inflate(R.layout.dialog_news, null)
        val builder = AlertDialog.Builder(context)
        builder.setView(newsView)
        val news = realmNews[holder.adapterPosition]
        val headerAddNewsView = newsView.findViewById<TextView>(R.id.header_addNews)
        // The add-news header, the spinner and the choose-tournament label are hidden because
        // editing keeps the item's tournament.
        headerAddNewsView.visibility = View.GONE
        val spinner = newsView.findViewById<Spinner>(R.id.spinner)
        spinner.visibility = View.GONE
        val chooseTournamentView = newsView.findViewById<TextView>(R.id.text_chooseTournament)
        chooseTournamentView.visibility = View.GONE
        val header = newsView.findViewById<TextInputEditText>(R.id.newsHeader)
        val body = newsView.findViewById<TextInputEditText>(R.id.newsText)
        header.setText(news!!.header)
        body.setText(news.body)
        // Focusing the header, together with the soft input mode set below, opens the dialog with
        // the keyboard showing on the header field.
        header.requestFocus()
        builder.setCancelable(true)
            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, id: Int) {
                    Realm.getDefaultInstance().use { realm ->
                        realm.executeTransaction {
                            // The fields are written only when OK is pressed. Cancel leaves the
                            // stored header and body unchanged.
                            news.header = header.text!!.toString()
                            news.body = body.text!!.toString()
                        }
                    }
                }

            })
        builder.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, id: Int) {
                dialog.cancel()
            }
        })
        val dialog = builder.create()
        // The window must exist before show so that the keyboard mode can apply as the dialog
        // opens.
        val window = dialog.window ?: throw NullPointerException()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        dialog.show()

    }
}
