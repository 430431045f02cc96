/*
 * Drives the news screen in a Robolectric activity: each test signs a user in and gets
 * tournaments, then works the add, edit and delete dialogs and checks the list the user would see.
 * The helpers build on each other. news flushes pending fragment transactions and fetches the
 * NewsFragment in flContent. holders lays out its RecyclerView so every row is bound, and rows
 * turns those holders into "tournament|header|body" strings. addNews returns what the spinner
 * offered, so one call both checks the choices and, when given a tournament, saves a news item.
 */
package com.ralvotia

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.ralvotia.viewHolder.NewsHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs D1 (the news list), D2 (add news), D3 (edit news) and D4 (delete news). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsTest {

    private fun news(main: MainActivity): NewsFragment {
        // Runs committed fragment transactions now, so findFragmentById sees the fragment shown
        // last and the cast to NewsFragment holds.
        main.supportFragmentManager.executePendingTransactions()
        Driver.idle()
        return main.supportFragmentManager.findFragmentById(R.id.flContent) as NewsFragment
    }

    /** The rows the user sees: "tournament|header|body", top first. */
    private fun rows(main: MainActivity): List<String> = holders(main).map {
        "${it.tournament.text}|${it.header.text}|${it.body.text}"
    }

    private fun holders(main: MainActivity): List<NewsHolder> {
        val list = news(main).requireView().findViewById<RecyclerView>(R.id.listNews)
        // A RecyclerView binds only the rows that fit its laid-out size. Measuring at an exact
        // 1080 by 6000 pixels and laying it out gives room for every row these tests create, so
        // findViewHolderForAdapterPosition finds a holder for each position instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        // Positions run from 0 until itemCount, so the result is top first; a row left unbound
        // would fail the cast.
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) as NewsHolder }
    }

    /** The add button: the tournaments the spinner offers; with tournament set, picks it and saves the news. */
    private fun addNews(main: MainActivity, tournament: String? = null, header: String = "", body: String = ""): List<String> {
        news(main).requireView().findViewById<View>(R.id.addNews).performClick()
        Driver.idle()
        val dialog = Driver.dialog()
        val spinner = dialog.findViewById<Spinner>(R.id.spinner)
        // The spinner's items as text, in adapter order; this is the value addNews returns.
        val offered = (0 until spinner.count).map { spinner.getItemAtPosition(it).toString() }
        if (tournament != null) {
            // The real selection, which tells the listener the chosen row's view.
            System.setProperty("robolectric.useRealSpinnerSelection", "true")
            spinner.setSelection(offered.indexOf(tournament))
            Driver.idle()
            // Clearing the property right after the selection leaves later spinners with the
            // default behaviour.
            System.clearProperty("robolectric.useRealSpinnerSelection")
            dialog.findViewById<EditText>(R.id.newsHeader).setText(header)
            dialog.findViewById<EditText>(R.id.newsText).setText(body)
            Driver.press(dialog)
        } else dialog.cancel()
        return offered
    }

    @Test
    fun newsOfAllSubscribedTournamentsNewestFirst() {
        val main = Driver.signInAnonymously("news_d1")
        var view = news(main).requireView()
        // Before any subscription the add button is hidden and the subscribe button is shown.
        assertEquals(View.GONE, view.findViewById<View>(R.id.addNews).visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.button_subscribe).visibility)
        view.findViewById<View>(R.id.button_subscribe).performClick()
        Driver.idle()
        // The !! fails the test unless the dialog that opened holds the tournament search field.
        Driver.dialog().findViewById<View>(R.id.editText_searchTournament)!!
        Driver.dialog().cancel()

        // "create tournament": a field left empty shows its error, the dialog stays.
        view.findViewById<View>(R.id.button_create).performClick()
        Driver.idle()
        val create = Driver.dialog()
        create.findViewById<EditText>(R.id.editText_nameOfTournament).setText("D1 Cup")
        create.findViewById<EditText>(R.id.editText_organizer).setText("Club")
        // Location is still empty here, so this press must leave the dialog open with the error
        // set on layout_location.
        Driver.press(create, DialogInterface.BUTTON_NEUTRAL)
        assertEquals(main.getString(R.string.entry_cannot_be_empty),
                create.findViewById<TextInputLayout>(R.id.layout_location).error)
        create.findViewById<EditText>(R.id.editText_location).setText("Hall")
        Driver.press(create, DialogInterface.BUTTON_NEUTRAL)
        addTournament(main, "D1 Fair")

        openEntry(main, "News")
        view = news(main).requireView()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.addNews).visibility)
        // Both tournaments are offered in creation order; the toast names the one the news went
        // to.
        assertEquals(listOf("D1 Cup", "D1 Fair"), addNews(main, "D1 Cup", "Start", "At nine"))
        assertEquals(main.getString(R.string.news_added_to) + "D1 Cup", ShadowToast.getTextOfLatestToast())
        addNews(main, "D1 Fair", "Parking", "Behind the hall")
        addNews(main, "D1 Cup", "Lunch", "At noon")
        // Newest first: Lunch, added last, is on top and Start, added first, is at the bottom,
        // whichever tournament each belongs to.
        assertEquals(listOf("D1 Cup|Lunch|At noon", "D1 Fair|Parking|Behind the hall", "D1 Cup|Start|At nine"), rows(main))
    }

    @Test
    fun onlyTournamentsWhereTheUserMayAddNewsAreOffered() {
        val owner = Driver.signInAnonymously("news_owner")
        addTournament(owner, "D2 Club Cup")
        openEntry(owner, "News")
        addNews(owner, "D2 Club Cup", "Welcome", "Hello")

        // A member without the right: no tournament to offer, the toast; the owner's news without edit and delete.
        val member = Driver.signInAnonymously("news_member")
        subscribe(member, "D2 Club")
        openEntry(member, "News")
        news(member).requireView().findViewById<View>(R.id.addNews).performClick()
        Driver.idle()
        assertEquals(member.getString(R.string.adding_news_not_possible), ShadowToast.getTextOfLatestToast())
        // single() also checks that the member sees exactly the owner's one item.
        val shown = holders(member).single()
        assertEquals("Welcome", shown.header.text.toString())
        assertEquals(View.GONE, shown.editNews.visibility)
        assertEquals(View.GONE, shown.deleteNews.visibility)

        // Once the member has a tournament of their own, only that one is offered.
        addTournament(member, "D2 Own Cup")
        openEntry(member, "News")
        // With no tournament passed, addNews only reports the offer and cancels.
        assertEquals(listOf("D2 Own Cup"), addNews(member))
        // the owner without a permission row is offered the tournament all the same
        io.realm.Realm.getDefaultInstance().use { realm ->
            val own = tournament("D2 Own Cup")!!
            // Removes every permission row of the member's own tournament inside a write
            // transaction.
            realm.executeTransaction { own.realmPermissions.deleteAllFromRealm() }
        }
        // The offer is unchanged once those permission rows are gone.
        assertEquals(listOf("D2 Own Cup"), addNews(member))
    }

    @Test
    fun editAndDeleteNews() {
        val main = Driver.signInAnonymously("news_d3")
        addTournament(main, "D3 Cup")
        openEntry(main, "News")
        addNews(main, "D3 Cup", "Final", "At four")
        addNews(main, "D3 Cup", "Prizes", "For all")

        // D3: the dialog shows the item's text; OK saves what was typed.
        holders(main)[1].editNews.performClick()
        Driver.idle()
        val edit = Driver.dialog()
        assertEquals("Final", edit.findViewById<EditText>(R.id.newsHeader).text.toString())
        // Editing keeps the tournament, so the spinner is hidden.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.spinner).visibility)
        edit.findViewById<EditText>(R.id.newsText).setText("At five")
        Driver.press(edit)
        // The edited item keeps its place below "Prizes"; only its body changed.
        assertEquals(listOf("D3 Cup|Prizes|For all", "D3 Cup|Final|At five"), rows(main))

        // D4: the warning; cancel keeps the item, OK deletes it.
        holders(main)[0].deleteNews.performClick()
        Driver.idle()
        // The negative button is cancel, so both items remain.
        Driver.press(Driver.dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, rows(main).size)
        holders(main)[0].deleteNews.performClick()
        Driver.idle()
        // Index 0 is "Prizes"; confirming removes it and leaves only the edited "Final".
        Driver.press(Driver.dialog())
        assertEquals(listOf("D3 Cup|Final|At five"), rows(main))
    }
}
