package com.vd.communication.data;

/**
 * A generator of a project.
 */
public class Generator extends IdAndName {
}
