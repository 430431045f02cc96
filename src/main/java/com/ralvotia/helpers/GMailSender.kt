package com.ralvotia.helpers

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.Security
import java.util.Properties

import javax.activation.DataHandler
import javax.activation.DataSource
import javax.activation.FileDataSource
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

/**
 * This class helps to send an e-mail via a Gmail account
 */
class GMailSender : Authenticator() {
    private val user = "sender@mailer.example" // sender account
    private val password = "<PASSWORD>" // password of the sender account
    private val session: Session
    /**
     * sendMail and addAttachment both add parts to this multipart, so call addAttachment before
     * sendMail for the file to go out with that message. Each message takes it, and the next one
     * starts a new one.
     */
    private var _multipart = MimeMultipart()

    /**
     * The session calls this because mail.smtp.auth is true, and it always answers with the fixed
     * sender account.
     */
    override fun getPasswordAuthentication(): PasswordAuthentication {
        return PasswordAuthentication(user, password)
    }

    /**
     * This function builds the message and sends the email
     *
     * @param subject      email subject
     * @param body         email body
     * @param recipients   recipient address, or several separated by commas
     */
    @Synchronized
    fun sendMail(subject: String, body: String, recipients: String) {
        try {
            val message = MimeMessage(session)
            val handler = DataHandler(ByteArrayDataSource(body.toByteArray()))
            message.sender = InternetAddress(user)
            message.subject = subject
            message.dataHandler = handler
            val messageBodyPart = MimeBodyPart()
            messageBodyPart.setText(body)
            _multipart.addBodyPart(messageBodyPart)
            // setContent replaces the data handler set above, so the multipart is what gets sent.
            message.setContent(_multipart)
            _multipart = MimeMultipart()
            if (recipients.indexOf(',') > 0) message.setRecipients(
                Message.RecipientType.TO,
                InternetAddress.parse(recipients)
            ) else message.setRecipient(Message.RecipientType.TO, InternetAddress(recipients))
            Transport.send(message)
        }
        catch (e: Exception) {
            // SendMail reports it: "could not be sent".
            throw e
        }
    }

    /**
     * Read-only source over the given bytes, always reported as text/plain.
     */
    inner class ByteArrayDataSource(data: ByteArray) : DataSource {
        private val type = "text/plain"
        private val data: ByteArray
        override fun getInputStream(): InputStream {
            return ByteArrayInputStream(data)
        }

        override fun getOutputStream(): OutputStream {
            throw IOException("Not Supported")
        }

        override fun getContentType(): String {
            return type ?: "application/octet-stream"
        }

        override fun getName(): String {
            return "ByteArrayDataSource"
        }

        init {
            this.data = data
        }
    }

    /**
     * This function helps to add the attachment to e-mail
     */
    @Throws(Exception::class)
    fun addAttachment(fileLocation: String, fileName: String) {
        val messageBodyPart = MimeBodyPart()
        val source: DataSource = FileDataSource(fileLocation)
        messageBodyPart.dataHandler = DataHandler(source)
        messageBodyPart.fileName = fileName
        _multipart.addBodyPart(messageBodyPart)
    }

    companion object {
        init {
            // Runs once, on first use of the class, before any session opens a TLS connection.
            Security.addProvider(JSSEProvider())
        }
    }

    init {
        val props = Properties()
        props["mail.smtp.host"] = System.getProperty("ralvotia.smtp.host", "smtp.gmail.com")
        // Port 587 with STARTTLS: the connection starts plain and is upgraded to TLS.
        props["mail.smtp.port"] = System.getProperty("ralvotia.smtp.port", "587")
        props["mail.smtp.auth"] = "true"
        props["mail.smtp.starttls.enable"] = "true"
        // getDefaultInstance returns one session per process, so the first one created is reused
        // by later instances.
        session = Session.getDefaultInstance(props, this)
    }
}
