// Stand-in for org.w3c.dom.smil.SMILDocument, of the SMIL DOM interfaces, which neither the JDK
// nor any registry serves.
package org.w3c.dom.smil;

import org.w3c.dom.Document;

/**
 * A SMIL presentation as a DOM document.
 */
public interface SMILDocument extends Document {
}
