/*
 * Holds a tree of named nodes with string attributes and reads it from, or writes it to, an XML
 * file. readDocument builds the tree with a pull parser and a stack of open nodes. writeDocumentTo
 * serializes a node recursively into a temporary file, which replaces the target only after it has
 * been fully written. Children keep the order they were added in, and attributes keep the order
 * they were first set in.
 */
package com.sonyericsson.advancedwidget.framework;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the widgets' configuration document: a name, attributes and child nodes. The
 * document is kept in a file as XML.
 */
public class ConfigNode {

    private static final String TAG = "ConfigNode";

    private final String mName;

    /**
     * Insertion order is kept, so attributes are written back in the order they were first set;
     * setting the same name again replaces its value in place.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<String, String>();

    private final List<ConfigNode> mChildren = new ArrayList<ConfigNode>();

    /**
     * @param parent The node this one is added to as its last child, or null for a root.
     */
    public ConfigNode(final String name, final ConfigNode parent) {
        mName = name;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public void setAttribute(final String name, final String value) {
        mAttributes.put(name, value);
    }

    public String getAttribute(final String name) {
        return mAttributes.get(name);
    }

    public int getChildCount() {
        return mChildren.size();
    }

    public ConfigNode getChild(final int index) {
        return mChildren.get(index);
    }

    public void addChild(final ConfigNode child) {
        mChildren.add(child);
    }

    /**
     * Removes the first child equal to the given node; ConfigNode does not override equals, so
     * that means the same object, and a node that is not a child is ignored.
     */
    public void removeChild(final ConfigNode child) {
        mChildren.remove(child);
    }

    /**
     * @return The root node of the document in the file, or null if the file is missing or holds
     *         no document.
     */
    public static ConfigNode readDocument(final File file) {
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            ConfigNode root = null;
            // Nodes whose start tag has been read but not yet their end tag, innermost on top. The
            // top is the parent of the next start tag; when the stack is empty, peek gives null,
            // which makes the first element a root.
            Deque<ConfigNode> open = new ArrayDeque<ConfigNode>();
            // For "<a><b/></a>": a is created without a parent and becomes root, b is added as a
            // child of a, then the two end tags pop b and a. Text and other events are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                    event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    ConfigNode node = new ConfigNode(parser.getName(), open.peek());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        node.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    if (root == null) {
                        root = node;
                    }
                    open.push(node);
                } else if (event == XmlPullParser.END_TAG) {
                    open.pop();
                }
            }
            return root;
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Cannot read " + file + ": " + e);
            return null;
        }
    }

    /**
     * Writes this node and all below it to the file as a document, replacing what it held.
     */
    public void writeDocumentTo(final File file) {
        // The document is first written next to the target under a ".tmp" name, so a failed write
        // leaves the old file as it was.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            write(serializer);
            serializer.endDocument();
            // Forces the written bytes to storage before the rename, so the renamed file holds the
            // whole document.
            out.getFD().sync();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
            temp.delete();
            return;
        }
        // If the rename fails, the target keeps its old content and the temporary file is removed.
        if (!temp.renameTo(file)) {
            Log.e(TAG, "Cannot replace " + file);
            temp.delete();
        }
    }

    private void write(final XmlSerializer serializer) throws IOException {
        serializer.startTag(null, mName);
        for (Map.Entry<String, String> attribute : mAttributes.entrySet()) {
            serializer.attribute(null, attribute.getKey(), attribute.getValue());
        }
        for (ConfigNode child : mChildren) {
            child.write(serializer);
        }
        serializer.endTag(null, mName);
    }
}
