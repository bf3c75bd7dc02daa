/*
 * Binds an HTTP server to loopback port 0, so each instance gets a free port, and routes every
 * path to handle. For SendUserFeedBack on PATH, handle stores each child element's text by local
 * name and answers the new count. Anything else, including XML it cannot parse, gets status 500
 * with the exception message as faultstring.
 */
package com.garvano.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the feedback SOAP service (a server we don't have), on a free loopback port. It
 * answers SendUserFeedBack at BXWebService.asmx: it keeps the feedback's parameters and answers
 * how many feedbacks it holds. Any other request gets a SOAP fault.
 */
public class FeedbackService {
    private static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PATH = "/GarvaNo/Service/BXWebService.asmx";

    private final HttpServer server;
    private final List<Map<String, String>> feedbacks = Collections.synchronizedList(new ArrayList<>());

    public FeedbackService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The service's address; another path reaches the same server, which faults there. */
    public String url(String path) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    public String url() {
        return url(PATH);
    }

    /** Each feedback received, its parameters by name. */
    public List<Map<String, String>> feedbacks() {
        return feedbacks;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element call = (Element) request.getElementsByTagNameNS("*", "SendUserFeedBack").item(0);
            if (!PATH.equals(exchange.getRequestURI().getPath()) || call == null)
                throw new IllegalArgumentException("Unknown request: " + exchange.getRequestURI().getPath());
            Map<String, String> feedback = new LinkedHashMap<>();
            for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element)
                    feedback.put(node.getLocalName(), node.getTextContent());
            }
            feedbacks.add(feedback);
            body = "<SendUserFeedBackResponse xmlns=\"" + call.getNamespaceURI() + "\"><SendUserFeedBackResult>"
                    + feedbacks.size() + "</SendUserFeedBackResult></SendUserFeedBackResponse>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                    + String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
                    + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENVELOPE_NS
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
