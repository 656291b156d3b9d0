package com.vd.communication.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * The targets that a loaded model yields.
 */
@XmlRootElement
@Getter
@Setter
public class LoadResultList {
	private List<LoadResult> results = new ArrayList<LoadResult>();
}
