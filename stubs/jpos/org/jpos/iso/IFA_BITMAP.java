/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso;

/**
 * The bitmap as hex text: j8583 writes and reads it in ISOBasePackager, with the secondary bitmap
 * whenever a field above 64 is present.
 */
public class IFA_BITMAP extends ISOFieldPackager {
    public IFA_BITMAP(int length, String description) {
        super(length, description, null);
    }
}
