/*
 * Collects the parts of one message through its setters and sends it in a single blocking SMTP
 * exchange. The server host and port come from resources when the object is built. send turns them
 * and the constructor's SSL flag into JavaMail session properties, builds a MimeMessage with UTF-8
 * sender name, subject and body, and hands it to Transport.
 */
package com.obrirex.nr01notruf;

import android.content.Context;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * An e-mail sent over SMTP. The server is a setting: smtp_host and smtp_port in the app's resources.
 */
public class Mail {

    private final String host;
    private final int port;
    private final boolean debug;
    private final boolean ssl;

    /**
     * These empty defaults make send return false until setTo and setFrom have been given content.
     */
    private String[] to = new String[0];
    private String from = "";
    private String fromName = "";
    private String subject = "";
    private String body = "";

    public Mail(Context context, boolean debug, boolean ssl) {
        this.host = context.getString(R.string.smtp_host);
        this.port = context.getResources().getInteger(R.integer.smtp_port);
        this.debug = debug;
        this.ssl = ssl;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    // sends to every address given; false when there is no recipient or sender
    public boolean send() throws Exception {
        // This check runs before any network work; a null recipient array or a null sender would
        // throw a NullPointerException here instead.
        if (to.length == 0 || from.equals("")) {
            return false;
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        // Both values are milliseconds, so an unreachable or silent server makes send give up
        // after about 10 s on connecting or on reading, instead of blocking.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
        Session session = Session.getInstance(props);
        session.setDebug(debug);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from, fromName, "UTF-8"));
        InternetAddress[] addresses = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            // Parsing is strict: a malformed address throws an AddressException here, outside the
            // try below, so it reaches the caller instead of becoming false.
            addresses[i] = new InternetAddress(to[i], true);
        }
        message.setRecipients(Message.RecipientType.TO, addresses);
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        message.setSentDate(new Date());
        // Only a failure while sending is turned into false; errors while building the message
        // propagate.
        try {
            Transport.send(message);
        } catch (MessagingException e) {
            return false;
        }
        return true;
    }
}
