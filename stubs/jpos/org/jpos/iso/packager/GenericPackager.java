/* Stand-in for jPOS (not used here: its licence rules it out): only what this project calls. */
package org.jpos.iso.packager;

import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.jpos.iso.ISOBasePackager;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOFieldPackager;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A packager read from XML: an isopackager element holding one isofield element a field, with
 * its id, length, name and the class of its field packager.
 */
public class GenericPackager extends ISOBasePackager {
    public GenericPackager(InputStream layout) throws ISOException {
        try {
            // Unlike jPOS, this stub ignores isopackager attributes and nested isofieldpackager
            // elements.
            NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(layout)
                    .getElementsByTagName("isofield");
            ISOFieldPackager[] fld = new ISOFieldPackager[0];
            for (int n = 0; n < fields.getLength(); n++) {
                Element field = (Element) fields.item(n);
                int id = Integer.parseInt(field.getAttribute("id"));
                if (id >= fld.length) {
                    fld = java.util.Arrays.copyOf(fld, id + 1);
                }
                fld[id] = (ISOFieldPackager) Class.forName(field.getAttribute("class"))
                        .getConstructor(int.class, String.class)
                        .newInstance(Integer.parseInt(field.getAttribute("length")), field.getAttribute("name"));
            }
            setFieldPackager(fld);
        } catch (Exception e) {
            throw new ISOException("cannot read the packager layout", e);
        }
    }
}
