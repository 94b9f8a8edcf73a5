package com.bradetec.mf.common.config;

/**
 * A configuration element: its identity and its attributes.
 */
public interface IElement {
	public IElementIdentity getIdentity();

	public IAttributeSet getAttributes();
}
