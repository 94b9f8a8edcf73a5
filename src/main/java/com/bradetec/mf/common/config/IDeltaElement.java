package com.bradetec.mf.common.config;

/**
 * A modified element: the new element, plus the attributes it had before the change.
 */
public interface IDeltaElement extends IElement {
	public IAttributeSet getOldAttributes();
}
