package com.bradetec.mf.framework.directory;

/**
 * Constants of the directory service.
 */
public final class DSComponent {
	public static final String MF_DIR_SEPARATOR_STRING = "/";

	private DSComponent() {
	}
}
