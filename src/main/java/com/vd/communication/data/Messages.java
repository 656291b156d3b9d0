/*
 * Root XML element of the answers to getInfos, getWarnings and getErrors; its list starts empty
 * rather than null.
 */
package com.vd.communication.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * The message texts of one type.
 */
@XmlRootElement
@Getter
@Setter
public class Messages {
	private List<String> messages = new ArrayList<String>();
}
