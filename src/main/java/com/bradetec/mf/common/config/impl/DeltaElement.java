package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;

/**
 * A modified element: the element as it is now, and the attributes it had before.
 */
public class DeltaElement implements IDeltaElement {
	private IElement m_element;
	private IAttributeSet m_oldAttributes;

	public DeltaElement(IElement element, IAttributeSet oldAttributes) {
		m_element = element;
		m_oldAttributes = oldAttributes;
	}

	public IElementIdentity getIdentity() {
		return m_element.getIdentity();
	}

	public IAttributeSet getAttributes() {
		return m_element.getAttributes();
	}

	public IAttributeSet getOldAttributes() {
		return m_oldAttributes;
	}
}
