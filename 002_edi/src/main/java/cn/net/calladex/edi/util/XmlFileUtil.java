package cn.net.calladex.edi.util;

import cn.net.calladex.edi.exception.DrmException;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * xml message util
 */
public class XmlFileUtil {

    /**
     * parse a xml string
     * 
     * @param xml xml string
     * @return document
     * @throws DrmException parse error
     */
    public static Document stringToDocument(String xml) throws DrmException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any document containing a DOCTYPE is refused. If the parser does not support this
            // feature, setFeature throws and the message is reported as invalid xml.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // The full message text is put into the exception message.
            throw new DrmException("invalid xml message:" + xml, e);
        }
    }

    /**
     * parse a xml string
     * 
     * @param xml xml string
     * @return root element
     * @throws DrmException parse error
     */
    public static Element stringToElement(String xml) throws DrmException {
        return stringToDocument(xml).getDocumentElement();
    }

    /**
     * @return the first child element with the name, or null
     */
    public static Element getChildElement(Element element, String name) {
        // Only direct children are searched, unlike getChildElements; the name is compared with
        // getNodeName, including any prefix.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * @return the elements with the name under the element
     */
    public static NodeList getChildElements(Element element, String name) {
        // getElementsByTagName matches all descendants, not only direct children.
        return element.getElementsByTagName(name);
    }

    /**
     * @return the attribute value, or null when absent
     */
    public static String getAttributeValue(Element element, String name) {
        // getAttribute returns an empty string for a missing attribute; hasAttribute tells absent
        // from empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
