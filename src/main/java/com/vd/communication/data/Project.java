/*
 * One entry of ProjectList; its generators' ids are what load and transform take as generatorId.
 */
package com.vd.communication.data;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A project with its generators.
 */
@Getter
@Setter
public class Project extends IdAndName {
	private List<Generator> generators = new ArrayList<Generator>();
}
