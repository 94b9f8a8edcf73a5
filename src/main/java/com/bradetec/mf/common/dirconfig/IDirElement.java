package com.bradetec.mf.common.dirconfig;

import com.bradetec.mf.common.config.IElement;

/**
 * An element that can be written to the configuration store, as runtime configuration.
 */
public interface IDirElement extends IElement {
}
