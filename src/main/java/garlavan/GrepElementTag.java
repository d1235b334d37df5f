/*
 * Pulls the text of one element out of an XML message. The string is parsed into a DOM, and
 * elements are matched by local name in any namespace, in document order.
 */
package garlavan;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class GrepElementTag {

        // Text of the index-th (from 0) element named tag in the XML message; "" when there is
        // none or the message is not XML.
        public String gettagvalue(String message, String tag, int index) {

                try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        // Namespace awareness gives elements a local name, which
                        // getElementsByTagNameNS matches against tag; "*" accepts any namespace,
                        // including none.
                        dbf.setNamespaceAware(true);
                        Node node = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(message)))
                                        .getElementsByTagNameNS("*", tag).item(index);
                        // item gives null when index is out of range, e.g. index 2 with only two
                        // matches.
                        return node == null ? "" : node.getTextContent();

                } catch (Exception e) {
                        System.out.println("NO " + tag + " IN MESSAGE: " + e.getMessage());
                        return "";
                }
        }

}
