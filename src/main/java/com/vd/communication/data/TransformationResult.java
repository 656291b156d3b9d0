/*
 * Root XML element answered by transform; state compares the new output with the old content,
 * whether sent or cached.
 */
package com.vd.communication.data;

import com.vd.transformation.data.TargetState;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * The result of one transformation.
 */
@XmlRootElement
@Getter
@Setter
public class TransformationResult {
	private TargetState state;
}
