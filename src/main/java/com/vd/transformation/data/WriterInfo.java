package com.vd.transformation.data;

/**
 * Registered with the connector's JAXB context; nothing in the project reads or writes one.
 */
public class WriterInfo {
}
