package com.vd.transformation.data;

/**
 * Whether the generated content differs from the old content.
 */
public enum TargetState {
	CHANGED, UNCHANGED
}
