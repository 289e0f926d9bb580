package com.android.mms.dom.smil;

import android.util.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.smil.SMILDocument;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The SMIL document of an MMS: the "smil" root element with a "head" holding the layout and a
 * "body" holding one "par" per slide. It is written into the SMIL part of an MMS being sent and
 * read from the SMIL part of a received one.
 */
public class SmilDocumentImpl extends SmilElement {
    /**
     * A plain or decimal number with an optional "ms" or "s" unit; no sign, no spaces inside.
     * Without a unit the value is in seconds.
     */
    private static final Pattern DURATION = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)(ms|s)?");

    public SmilDocumentImpl() {
        super("smil");
    }

    /**
     * @return the "head" element, added if missing
     */
    public SmilElement getHead() {
        SmilElement head = getChild("head");
        // A document without a head gains one here, so even reading it changes the document.
        return head != null ? head : appendChild(new SmilElement("head"));
    }

    /**
     * @return the "body" element, added if missing
     */
    public SmilElement getBody() {
        SmilElement body = getChild("body");
        return body != null ? body : appendChild(new SmilElement("body"));
    }

    /**
     * @param dur a SMIL duration such as "5000ms", "5s" or "5" (seconds)
     * @return the duration in milliseconds, defaultDuration if dur cannot be read
     */
    public static int parseDuration(String dur, int defaultDuration) {
        // dur must not be null; only surrounding spaces are ignored.
        Matcher matcher = DURATION.matcher(dur.trim());
        if (!matcher.matches()) {
            return defaultDuration;
        }
        float value = Float.parseFloat(matcher.group(1));
        // Fractions of a millisecond are dropped, so "0.5ms" gives 0 and "2.5s" gives 2500.
        // Casting from float caps overlong values at Integer.MAX_VALUE.
        return (int) ("ms".equals(matcher.group(2)) ? value : value * 1000);
    }

    /**
     * @return the document as UTF-8 XML
     */
    public byte[] toXml() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            write(serializer, this);
            // startDocument is never called, so no XML declaration is written. endDocument closes
            // open tags and flushes into out; without it the bytes may stay buffered.
            serializer.endDocument();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void write(XmlSerializer serializer, SmilElement element) throws IOException {
        // Tags and attributes are written without a namespace.
        serializer.startTag(null, element.getTagName());
        for (Map.Entry<String, String> attribute : element.getAttributes().entrySet()) {
            serializer.attribute(null, attribute.getKey(), attribute.getValue());
        }
        for (SmilElement child : element.getChildNodes()) {
            write(serializer, child);
        }
        serializer.endTag(null, element.getTagName());
    }

    /**
     * Reads a SMIL document; elements keep their local names, text content is dropped.
     */
    public static SmilDocumentImpl parse(byte[] xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take it from the XML itself.
        parser.setInput(new ByteArrayInputStream(xml), null);
        SmilDocumentImpl document = null;
        ArrayDeque<SmilElement> open = new ArrayDeque<SmilElement>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                SmilElement element;
                // The first element must be "smil"; its attributes go onto the new document.
                if (document == null) {
                    if (!"smil".equals(parser.getName())) {
                        throw new XmlPullParserException("Not a SMIL document: " + parser.getName());
                    }
                    element = document = new SmilDocumentImpl();
                } else {
                    // The top of the stack is the innermost open element, which is the new
                    // element's parent.
                    element = open.peek().appendChild(new SmilElement(parser.getName()));
                }
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    element.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                open.push(element);
            } else if (event == XmlPullParser.END_TAG) {
                open.pop();
            }
        }
        // Input with no element at all.
        if (document == null) {
            throw new XmlPullParserException("Empty SMIL document");
        }
        return document;
    }

    /**
     * @return this document as a SMILDocument: its event listeners are this document's, its DOM
     *         methods answer from a DOM read from the same XML
     */
    public SMILDocument toSmilDocument() {
        final Document dom;
        try {
            // The DOM is read from a copy, so later changes to this document are not seen by its
            // DOM methods.
            dom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(toXml()));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // The XML written by toXml always parses.
            throw new IllegalStateException(e);
        }
        // The proxy also implements EventTarget, whose calls go to this document.
        return (SMILDocument) Proxy.newProxyInstance(SMILDocument.class.getClassLoader(),
                new Class<?>[] {SMILDocument.class, EventTarget.class},
                new DocumentHandler(this, dom));
    }

    /**
     * @return the document that a SMILDocument made by toSmilDocument stands for
     */
    public static SmilDocumentImpl from(SMILDocument document) {
        // A SMILDocument not made by toSmilDocument fails here. Proxy.getInvocationHandler rejects
        // non-proxies, and the cast rejects other handlers.
        return ((DocumentHandler) Proxy.getInvocationHandler(document)).mDocument;
    }

    private static final class DocumentHandler implements InvocationHandler {
        private final SmilDocumentImpl mDocument;
        private final Document mDom;

        DocumentHandler(SmilDocumentImpl document, Document dom) {
            mDocument = document;
            mDom = dom;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // equals and hashCode go by the proxy's identity, and toString by the document's, not
            // by the DOM.
            if (method.getDeclaringClass() == Object.class) {
                if ("equals".equals(method.getName())) {
                    return proxy == args[0];
                } else if ("hashCode".equals(method.getName())) {
                    return System.identityHashCode(proxy);
                }
                return mDocument.toString();
            }
            Object target = method.getDeclaringClass() == EventTarget.class ? mDocument : mDom;
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Callers get the method's own exception, not the reflection wrapper.
                throw e.getCause();
            }
        }
    }
}
