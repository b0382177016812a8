/* Stands in for the host platform: XML helpers over JDOM2. Text is written on one line with no indent. */
package kd.ebg.egf.common.utils.xml;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class JDomUtils {
    public static Document str2Doc(String xml, String charset) {
        try {
            return new SAXBuilder().build(new StringReader(xml));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public static Element string2Root(String xml, String charset) {
        return str2Doc(xml, charset).getRootElement();
    }

    public static String xml2XmlWithOutIndentLineSeparator(String xml, String charset) {
        return root2StringNoIndentLineNoSeparator(string2Root(xml, charset), charset);
    }

    public static String root2StringNoIndentLineNoSeparator(Element root, String charset) {
        Format format = Format.getRawFormat().setEncoding(charset).setLineSeparator("");
        return new XMLOutputter(format).outputString(new Document(root.clone()));
    }

    public static Element addChild(Element parent, String name) {
        Element child = new Element(name);
        parent.addContent(child);
        return child;
    }

    public static Element addChild(Element parent, String name, String text) {
        return addChild(parent, name).setText(text);
    }

    public static Element addChild(Element parent, Element child) {
        parent.addContent(child);
        return child;
    }

    public static String getChildTextTrim(Element parent, String name) {
        return parent.getChildTextTrim(name);
    }
}
