package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2 (no registry serves it): a plain value read from a SOAP reply.
 */
public class SoapPrimitive {
    private final String value;

    /**
     * Keeps only the value, while ksoap2's SoapPrimitive also takes a namespace and a name.
     */
    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
