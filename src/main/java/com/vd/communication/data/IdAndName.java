package com.vd.communication.data;

import lombok.Getter;
import lombok.Setter;

/**
 * Something on the server that a caller names by its id.
 */
@Getter
@Setter
public class IdAndName {
	private Long id;
	private String name;
}
