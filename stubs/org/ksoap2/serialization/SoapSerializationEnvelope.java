package org.ksoap2.serialization;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for ksoap2 (no registry serves it): writes a SOAP 1.1 envelope around the outgoing
 * call and reads the first value of the reply, or its fault.
 */
public class SoapSerializationEnvelope {
    private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

    /** Qualifies the parameters with the call's namespace, as .NET services expect. */
    public boolean dotNet;

    private final int version;
    private SoapObject bodyOut;
    private SoapPrimitive response;
    private String fault;

    public SoapSerializationEnvelope(int version) {
        // The version is stored but never read, so this stub always writes a SOAP 1.1 envelope,
        // while ksoap2 picks the envelope namespace by version.
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    /** The first value of the reply; a SOAP fault throws. */
    public Object getResponse() throws IOException {
        if (fault != null)
            throw new IOException("SOAP fault: " + fault);
        return response;
    }

    /**
     * Returns the XML as a string, while ksoap2's write takes an XmlSerializer to write into.
     */
    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENVELOPE_NS).append("\" xmlns:xsi=\"").append(XSI_NS).append("\"><soap:Body>");
        String method = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
        xml.append('<').append(method).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
        for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
            String name = bodyOut.propertyNames.get(i);
            Object value = bodyOut.propertyValues.get(i);
            if (value == null)
                xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
            else
                xml.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
        }
        xml.append("</").append(method).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    public void parse(InputStream in) throws IOException {
        Element reply;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            reply = firstElement(document.getElementsByTagNameNS(ENVELOPE_NS, "Body").item(0));
        } catch (Exception e) {
            throw new IOException("Unreadable SOAP reply", e);
        }
        if (reply == null)
            throw new IOException("SOAP reply without a body");
        if ("Fault".equals(reply.getLocalName())) {
            Node faultString = reply.getElementsByTagName("faultstring").item(0);
            fault = faultString == null ? "" : faultString.getTextContent();
        } else {
            Element value = firstElement(reply);
            // Every reply becomes one SoapPrimitive holding the element's text, while ksoap2 would
            // give a SoapObject for a nested value.
            response = value == null ? null : new SoapPrimitive(value.getTextContent());
        }
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element)
                return (Element) node;
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
