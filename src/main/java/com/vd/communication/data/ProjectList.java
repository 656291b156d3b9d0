/*
 * Root XML element answered by getProjects; Example takes the first project and that project's
 * first generator.
 */
package com.vd.communication.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * The projects of the user.
 */
@XmlRootElement
@Getter
@Setter
public class ProjectList {
	private List<Project> projects = new ArrayList<Project>();
}
