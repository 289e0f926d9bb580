package com.sonyericsson.conversations.backup;

import android.text.TextUtils;

/**
 * XMLBuilder
 *
 * <p>
 * This Class is used to build the XML documents.A StringBuffer object is used to construct
 * the XML documents.
 */
public class XMLBuilder {

	// Markup symbols used for building the tags
    private static final String BACK_SLASH = "/";

    /**
     * Markup pieces are added as they are; only the text values in addTag are encoded.
     */
    private static final String START_TAG = "<";
    private static final String CLOSE_TAG = ">";

	// StringBuffer object used for creation of XMl document
	private StringBuffer mXMLDocument = null;

	/**
	 * Constructor to add encoding details to the stream, it is executed only one time
	 * when an xml document is created.
	 */
	public XMLBuilder() {
		// Every new builder starts with the declaration; clear() removes it as well.
		mXMLDocument = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	}

	/**
	 * Adds the starting TAG to the XML document
	 * @param tag tags to be added
	 */
	public void addStartingTag(String tag){
		if (!TextUtils.isEmpty(tag)) {
		    mXMLDocument.append(START_TAG + tag + CLOSE_TAG);
		}
	}

	/**
	 * Adds the closing tag to the XML document
	 * @param tag tag to be added
	 */
	public void addClosingTag(String tag){
		if (!TextUtils.isEmpty(tag)) {
		    mXMLDocument.append(START_TAG + BACK_SLASH + tag + CLOSE_TAG);
		}
	}

	/**
	 * returns the XML document
	 * @return the XML document built so far
	 */
	public String getXMLDocument(){
		return mXMLDocument.toString();
	}

	/**
	 * Clears the XMl document
	 */
	public void clear(){
	    // Deletes everything, including the XML declaration added by the constructor.
	    mXMLDocument.delete(0, mXMLDocument.length());
	}

	/**
	 * Adds a text enclosed with the opening and closing tags to the xml document
	 *
	 * @param tag - Tag value
	 * @param textValue Text Value enclosed between the tags
	 */
	public void addTag(String tag, String textValue){
		// Null or empty values produce no element at all, so on restore a missing tag and an empty
		// value look the same.
		if (!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(textValue)) {
    		mXMLDocument.append(START_TAG + tag + CLOSE_TAG);
    		//Replacing markup characters with character entity references
    		mXMLDocument.append(TextUtils.htmlEncode(textValue));

    		mXMLDocument.append(START_TAG + BACK_SLASH + tag + CLOSE_TAG);
		}
	}

}
