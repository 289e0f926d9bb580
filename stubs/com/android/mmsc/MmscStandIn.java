/*
 * Stand-in of an operator's MMSC (MMS relay/server), which these machines lack: a small HTTP
 * server on loopback at the MMSC URL of the host's MMS APN (http://127.0.0.1:<mmsc.port>/mms, the
 * setting the telephony provider stand-in reads). It takes an m-send-req and answers an
 * m-send-conf with a new message id, serves the m-retrieve-conf of each message it holds at the
 * content location it handed out, announces such a message with an m-notification-ind for the
 * WAP push, and accepts the m-notifyresp-ind, m-acknowledge-ind and m-read-rec-ind that follow.
 * PDUs are read with the framework's PduParser and written with its PduComposer. Without a
 * given mmsc.port it takes a free port and sets mmsc.port to it until it is closed, so it must
 * start before the provider stand-in's store is first opened.
 */
package com.android.mmsc;

import android.content.Context;

import com.android.providers.telephony.MmsSmsDatabaseHelper;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendConf;
import com.google.android.mms.pdu.SendReq;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class MmscStandIn implements Closeable {
    private static final long EXPIRY_SECONDS = 7 * 24 * 3600;

    private final Context mContext;
    private final HttpServer mServer;
    private final String mUrl;
    private final boolean mPortChosen;
    private final Map<String, RetrieveConf> mMessages = new ConcurrentHashMap<>();
    private final List<GenericPdu> mReceived = new CopyOnWriteArrayList<>();
    private final AtomicInteger mLastId = new AtomicInteger();

    public MmscStandIn(Context context) throws IOException {
        mContext = context;
        String given = System.getProperty(MmsSmsDatabaseHelper.MMSC_PORT_PROPERTY);
        mPortChosen = given == null;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                mPortChosen ? 0 : Integer.parseInt(given)), 0);
        mServer.createContext("/mms", this::handle);
        mServer.start();
        int port = mServer.getAddress().getPort();
        if (mPortChosen) {
            System.setProperty(MmsSmsDatabaseHelper.MMSC_PORT_PROPERTY, String.valueOf(port));
        }
        mUrl = "http://127.0.0.1:" + port + "/mms";
    }

    /** The PDUs posted to this MMSC, in the order they came. */
    public List<GenericPdu> getReceived() {
        return mReceived;
    }

    /** Keeps a message for its recipient; returns the content location it is served at. */
    public String deposit(RetrieveConf message) {
        String location = mUrl + "?m=" + mLastId.incrementAndGet();
        mMessages.put(location, message);
        return location;
    }

    /** The m-notification-ind that announces the message held at the content location. */
    public byte[] makeNotificationInd(String location) {
        RetrieveConf message = mMessages.get(location);
        byte[] size = new PduComposer(mContext, message).make();
        return new Composer(mContext, message).makeNotificationInd(message, location, size.length);
    }

    @Override
    public void close() {
        mServer.stop(0);
        if (mPortChosen) {
            System.clearProperty(MmsSmsDatabaseHelper.MMSC_PORT_PROPERTY);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        int code = 200;
        if ("GET".equals(exchange.getRequestMethod())) {
            RetrieveConf message = mMessages.get(mUrl + "?" + exchange.getRequestURI().getQuery());
            if (message == null) {
                code = 404;
            } else {
                answer = new PduComposer(mContext, message).make();
            }
        } else {
            GenericPdu pdu = new PduParser(readAll(exchange.getRequestBody()), true).parse();
            if (pdu == null) {
                code = 400;
            } else {
                mReceived.add(pdu);
                if (pdu.getMessageType() == PduHeaders.MESSAGE_TYPE_SEND_REQ) {
                    answer = makeSendConf((SendReq) pdu);
                }
            }
        }
        if (answer != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
        }
        exchange.sendResponseHeaders(code, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private byte[] makeSendConf(SendReq request) {
        try {
            SendConf conf = new SendConf();
            conf.setTransactionId(request.getTransactionId());
            conf.setResponseStatus(PduHeaders.RESPONSE_STATUS_OK);
            conf.setMessageId(("mmsc-" + mLastId.incrementAndGet())
                    .getBytes(StandardCharsets.US_ASCII));
            return new Composer(mContext, conf).makeSendConf(conf);
        } catch (InvalidHeaderValueException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    /** Writes the two PDU types the framework's composer leaves out, with its encoders. */
    private static final class Composer extends PduComposer {
        private final Context mComposerContext;

        Composer(Context context, GenericPdu pdu) {
            super(context, pdu);
            mComposerContext = context;
        }

        byte[] makeSendConf(SendConf conf) {
            appendOctet(PduHeaders.MESSAGE_TYPE);
            appendOctet(PduHeaders.MESSAGE_TYPE_SEND_CONF);
            appendOctet(PduHeaders.TRANSACTION_ID);
            appendTextString(conf.getTransactionId());
            appendOctet(PduHeaders.MMS_VERSION);
            appendShortInteger(conf.getMmsVersion());
            appendOctet(PduHeaders.RESPONSE_STATUS);
            appendOctet(conf.getResponseStatus());
            appendOctet(PduHeaders.MESSAGE_ID);
            appendTextString(conf.getMessageId());
            return mMessage.toByteArray();
        }

        byte[] makeNotificationInd(RetrieveConf message, String location, long size) {
            appendOctet(PduHeaders.MESSAGE_TYPE);
            appendOctet(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
            appendOctet(PduHeaders.TRANSACTION_ID);
            appendTextString(message.getTransactionId());
            appendOctet(PduHeaders.MMS_VERSION);
            appendShortInteger(message.getMmsVersion());
            if (message.getFrom() != null) {
                Composer from = new Composer(mComposerContext, message);
                from.append(PduHeaders.FROM_ADDRESS_PRESENT_TOKEN);
                from.appendTextString(message.getFrom().getTextString());
                appendOctet(PduHeaders.FROM);
                appendWithLength(from);
            }
            appendOctet(PduHeaders.MESSAGE_CLASS);
            appendOctet(PduHeaders.MESSAGE_CLASS_PERSONAL);
            appendOctet(PduHeaders.MESSAGE_SIZE);
            appendLongInteger(size);
            Composer expiry = new Composer(mComposerContext, message);
            expiry.append(PduHeaders.VALUE_RELATIVE_TOKEN);
            expiry.appendLongInteger(EXPIRY_SECONDS);
            appendOctet(PduHeaders.EXPIRY);
            appendWithLength(expiry);
            appendOctet(PduHeaders.CONTENT_LOCATION);
            appendTextString(location);
            return mMessage.toByteArray();
        }

        /** Appends a Value-length and then the value written by the other composer. */
        private void appendWithLength(Composer value) {
            byte[] bytes = value.mMessage.toByteArray();
            appendValueLength(bytes.length);
            arraycopy(bytes, 0, bytes.length);
        }
    }
}
