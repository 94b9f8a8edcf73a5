package com.bradetec.mf.common.config;

/**
 * A change to a configuration element. For a modification the element is an IDeltaElement; for a
 * deletion it is the element as it was last read.
 */
public interface IElementChange {
	public static final short ELEMENT_ADDED = 0;
	public static final short ELEMENT_UPDATED = 1;
	public static final short ELEMENT_DELETED = 2;

	public short getChangeType();

	public IElement getElement();
}
