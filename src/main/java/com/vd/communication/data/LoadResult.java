package com.vd.communication.data;

import java.net.URI;

import lombok.Getter;
import lombok.Setter;

/**
 * One target that a loaded model yields, as the URI relative to its generator.
 */
@Getter
@Setter
public class LoadResult {
	private URI target;
}
