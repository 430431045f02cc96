/*
 * Runs the export menu of a sport's schedule against an SMTP server started inside the test
 * process, then reads the sent mail and its xlsx attachment back. Each test builds a four-team
 * league with gameTabs and opens the export dialog. It answers the storage permission request with
 * grant, fills the dialog with fill and presses its positive button. The export finishes off the
 * main thread, so toast polls the looper for the result message. smtp runs before each test and
 * keeps one port for the whole process through system properties, and stop shuts the server down
 * after each test. rows and gameIds turn the attachment and the stored schedule into lists of
 * strings that can be compared.
 */
package com.ralvotia

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.charcodes.DateString
import io.realm.Realm
import io.realm.Sort
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.URL
import java.net.URLClassLoader
import java.util.Properties
import javax.activation.DataHandler
import javax.mail.Session
import org.slf4j.LoggerFactory
import javax.mail.Message
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

/** Job G6: export a sport's schedule to Excel and mail it, against GreenMail on this machine. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {
    /**
     * A new server is made before every test on the same port, so received messages never carry
     * over from one test to the next.
     */
    private lateinit var greenMail: Smtp

    /**
     * GreenMail in a class loader of its own: it opens javax.mail's default session without an authenticator,
     * which the one GMailSender opened (with one) in this process would refuse.
     */
    private class Smtp(port: Int) {
        /**
         * The class path comes from the jar of each listed class: the path of its class-file
         * resource URL, cut at the "!/" separator, names the jar. With the platform loader as
         * parent, none of these classes are shared with the test's own loader.
         */
        private val loader = URLClassLoader(listOf(GreenMail::class.java, Session::class.java, DataHandler::class.java,
                LoggerFactory::class.java).map { jar ->
                    URL(ClassLoader.getSystemResource(jar.name.replace('.', '/') + ".class").path.substringBefore("!/"))
                }.toTypedArray(),
                ClassLoader.getPlatformClassLoader())
        /**
         * Classes from that loader are not the test's ServerSetup and GreenMail types, so they can
         * only be built and called by reflection. The server listens for SMTP on the loopback
         * address at the given port.
         */
        private val setup = loader.loadClass(ServerSetup::class.java.name)
        private val server = loader.loadClass(GreenMail::class.java.name).getConstructor(setup)
                .newInstance(setup.getConstructor(Int::class.java, String::class.java, String::class.java)
                        .newInstance(port, "127.0.0.1", "smtp"))

        init {
            // The sending account is added on the server before it starts listening.
            call("setUser", "sender@mailer.example", "sender@mailer.example", "<PASSWORD>")
            call("start")
        }

        /**
         * Matches a public method by name and argument count only, not by argument types.
         */
        private fun call(name: String, vararg args: Any): Any? =
                server.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(server, *args)

        fun stop() = call("stop")

        /** What arrived, one message a recipient, read back with this process's javax.mail. */
        val receivedMessages: List<MimeMessage>
            get() = (call("getReceivedMessages") as Array<*>).map { message ->
                val bytes = ByteArrayOutputStream()
                // The message is an instance from the other loader's javax.mail, so it is written
                // out as raw bytes. Those bytes are then parsed into a MimeMessage of this loader,
                // which the assertions can use.
                message!!.javaClass.getMethod("writeTo", OutputStream::class.java).invoke(message, bytes)
                MimeMessage(Session.getInstance(Properties()), ByteArrayInputStream(bytes.toByteArray()))
            }
    }

    @Before
    fun smtp() {
        // GMailSender's session keeps the first host and port for the process: one free port for all tests.
        val port = System.getProperty("ralvotia.smtp.port") ?: ServerSocket(0).use { it.localPort.toString() }.also {
            System.setProperty("ralvotia.smtp.host", "127.0.0.1")
            System.setProperty("ralvotia.smtp.port", it)
        }
        greenMail = Smtp(port.toInt())
    }

    @After
    fun stop() {
        greenMail.stop()
    }

    /**
     * Both fields are set by gameTabs, and every helper below reads them, so gameTabs has to run
     * first in each test.
     */
    private lateinit var main: MainActivity
    private lateinit var sport: RealmSettings

    /** Signs in, makes a tournament with a league of four teams, opens its game tabs from the drawer. */
    private fun gameTabs(user: String, name: String) {
        main = Driver.signInAnonymously(user)
        sport = addSport(main, addTournament(main, "$name Cup"), name, "league", 4)
        // The drawer entry is matched by the tournament name and the sport name joined by a colon.
        openEntry(main, "$name Cup: $name")
    }

    /** Menu "export": the permission is asked for; the dialog. */
    private fun export(): AlertDialog {
        // Clicks through the activity's shadow, then runs the looper so that the dialog and the
        // permission request both appear.
        shadowOf(main).clickMenuItem(R.id.export)
        Driver.idle()
        return Driver.dialog()
    }

    private fun grant() {
        // Expects a request for exactly one permission, external-storage write access. It grants
        // that permission to the application and then replays the result to the activity with the
        // request's own code, as the system would.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        Driver.idle()
    }

    /**
     * A null other address unchecks that box and empties the field. Any string, even an empty one,
     * checks it.
     */
    private fun fill(dialog: AlertDialog, byTime: Boolean, own: Boolean, other: String?) {
        dialog.findViewById<RadioButton>(if (byTime) R.id.sort_by_time else R.id.sort_by_round).isChecked = true
        dialog.findViewById<CheckBox>(R.id.to_own).isChecked = own
        dialog.findViewById<CheckBox>(R.id.to_address).isChecked = other != null
        dialog.findViewById<EditText>(R.id.mail_address).setText(other ?: "")
    }

    /**
     * Gives the error text of the address field, or null when it has none. Every refusal checked
     * below reads its message from here.
     */
    private fun error(dialog: AlertDialog) = dialog.findViewById<TextInputLayout>(R.id.textInputMail).error?.toString()

    /** Polls the main looper until the export thread's toast came. */
    private fun toast(): String {
        // The toast state is reset first so a toast from an earlier step can't be taken for this
        // one. Polling is bounded at 300 rounds of 20 ms, about six seconds.
        ShadowToast.reset()
        for (i in 0 until 300) {
            Driver.idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no toast")
    }

    /**
     * The export is expected in a Tournaments folder on external storage, with the file named
     * after the sport.
     */
    private fun file() = File(Environment.getExternalStorageDirectory(), "Tournaments/${sport.sport}.xlsx")

    /** The game ids in the order the schedule lists them, sorted by time or by round. */
    private fun gameIds(byTime: Boolean): List<String> {
        val games = Realm.getDefaultInstance().where(RealmSettings::class.java).equalTo("sportId", sport.sportId)
                .findFirst()!!.realmSchedules.where().findAll()
        // Sorting by time uses dateTime alone. Sorting by round orders by tab and then by
        // sortOrder within each tab.
        val sorted = if (byTime) games.sort("dateTime") else games.sort("tab", Sort.ASCENDING, "sortOrder", Sort.ASCENDING)
        return sorted.map { it.gameIdString!! }
    }

    /**
     * Casts the mail content to multipart, so a plain-text mail would fail here.
     */
    private fun parts(mail: MimeMessage) = (mail.content as MimeMultipart).let { parts -> (0 until parts.count).map { parts.getBodyPart(it) } }

    /** The workbook's text, row by row, cells joined by "|". */
    private fun rows(attachment: MimeMessage): List<String> {
        // Exactly one part has a file name; the other part is the text body.
        val part = parts(attachment).single { it.fileName != null }
        assertEquals("${sport.sport}.xlsx", part.fileName)
        XSSFWorkbook(part.inputStream).use { book ->
            val sheet = book.getSheetAt(0)
            // The first sheet has to hold exactly one drawing shape.
            assertEquals(1, sheet.drawingPatriarch.shapes.size)
            // Every cell is read as a string, so a numeric cell would throw.
            return sheet.map { row -> row.joinToString("|") { it.stringCellValue } }
        }
    }

    @Test
    fun exportMailsTheScheduleToAnotherAddress() {
        gameTabs("export_g6", "Golf")
        // The first dialog only triggers the permission request. After granting, it is cancelled
        // and a fresh one opened, so the export runs with the permission already held.
        var dialog = export()
        grant()
        dialog.cancel()
        dialog = export()
        fill(dialog, byTime = false, own = false, other = "coach@club.example")
        Driver.press(dialog)
        assertFalse(dialog.isShowing)
        // The export dialog is gone, but the newest dialog is a different one that is still
        // showing.
        assertTrue(Driver.dialog().isShowing)
        assertEquals(main.getString(R.string.the_mail_was_sent), toast())

        // There is one recipient, so exactly one message must arrive.
        val mail = greenMail.receivedMessages.single()
        assertEquals(listOf("coach@club.example"), mail.getRecipients(Message.RecipientType.TO).map { it.toString() })
        assertEquals("Schedule export", mail.subject)
        assertEquals("Attached is the schedule of your tournament.",
                parts(mail).single { it.fileName == null }.content.toString().trim())
        val rows = rows(mail)
        assertEquals(listOf("Schedule of Golf", "Made with the tournament planner app",
                "Game|Time|Team 1|Result|Team 2|Location|Referee"), rows.take(3))
        val ids = gameIds(byTime = false)
        // Four teams meeting once give 4 × 3 / 2 = 6 games.
        assertEquals(6, ids.size)
        // The first three rows are the title, the credit line and the column header. Every row
        // after them starts with its game id, in round order.
        assertEquals(ids, rows.drop(3).map { it.substringBefore("|") })
        val settings = Realm.getDefaultInstance().where(RealmSettings::class.java).equalTo("sportId", sport.sportId).findFirst()!!
        val game = settings.realmSchedules.where().equalTo("gameIdString", ids[0]).findFirst()!!
        val team = { id: Int -> settings.realmTables.where().equalTo("teamId", id).findFirst()!!.team }
        // The first game's row in full: its id, the formatted time, both team names looked up by
        // id, a colon for the empty result, then the court and referee columns.
        assertEquals(listOf(ids[0], DateString(game).getDateString(), team(game.team1id), ":", team(game.team2id),
                "Court 1", "-").joinToString("|"), rows[3])
        assertTrue(file().exists())
    }

    @Test
    fun ownAndOtherAddressSortedByTime() {
        gameTabs("export_both", "Polo")
        // Links an email credential to the anonymous user, so the account gets its own address.
        // The check in the next test refuses an anonymous account without one.
        FirebaseAuth.getInstance().currentUser!!.linkWithCredential(EmailAuthProvider.getCredential("polo@club.example", "secret1"))
        val dialog = export()
        grant()
        fill(dialog, byTime = true, own = true, other = "coach@club.example")
        Driver.press(dialog)
        assertEquals(main.getString(R.string.the_mail_was_sent), toast())
        // The server keeps one copy per recipient; the first copy lists both recipients, with the
        // other address ahead of the own one.
        val mail = greenMail.receivedMessages.first()
        assertEquals(listOf("coach@club.example", "polo@club.example"),
                mail.getRecipients(Message.RecipientType.TO).map { it.toString() })
        assertEquals(2, greenMail.receivedMessages.size)
        assertEquals(gameIds(byTime = true), rows(mail).drop(3).map { it.substringBefore("|") })
    }

    @Test
    fun theChecksBeforeTheExport() {
        gameTabs("export_checks", "Rugby")
        val dialog = export()
        // Storage not allowed.
        fill(dialog, byTime = true, own = false, other = "coach@club.example")
        // Pressing before the permission is granted puts the permission message on the address
        // field. The same dialog is then reused for the next checks.
        Driver.press(dialog)
        assertEquals(main.getString(R.string.missing_permission), error(dialog))
        grant()
        // The other address empty, then invalid.
        fill(dialog, byTime = true, own = false, other = "")
        Driver.press(dialog)
        assertEquals(main.getString(R.string.entry_cannot_be_empty), error(dialog))
        fill(dialog, byTime = true, own = false, other = "coach@")
        Driver.press(dialog)
        assertEquals(main.getString(R.string.mail_address_invalid), error(dialog))
        // The own address of an anonymous account: the box is cleared, another address asked for.
        fill(dialog, byTime = true, own = true, other = null)
        Driver.press(dialog)
        assertEquals(main.getString(R.string.no_mail_registered), error(dialog))
        assertFalse(dialog.findViewById<CheckBox>(R.id.to_own).isChecked)
        assertTrue(dialog.findViewById<CheckBox>(R.id.to_address).isChecked)
        assertTrue(dialog.isShowing)
        // None of the refused attempts writes the file.
        assertFalse(file().exists())

        // Neither address: the file is only saved.
        fill(dialog, byTime = true, own = false, other = null)
        Driver.press(dialog)
        assertFalse(dialog.isShowing)
        // Saving runs off the main thread, so the test waits up to about six seconds for the file
        // to appear.
        for (i in 0 until 300) if (!file().exists()) Thread.sleep(20)
        assertTrue(file().exists())

        // The server away: the mail could not be sent.
        greenMail.stop()
        // A new dialog is opened because the last one closed. The permission stays granted from
        // earlier in this test.
        val again = export()
        fill(again, byTime = true, own = false, other = "coach@club.example")
        Driver.press(again)
        assertEquals(main.getString(R.string.mail_could_not_be_sent), toast())
    }
}
