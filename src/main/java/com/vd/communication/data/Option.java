package com.vd.communication.data;

/**
 * Registered with the connector's JAXB context; nothing in the project reads or writes one.
 */
public class Option {
}
