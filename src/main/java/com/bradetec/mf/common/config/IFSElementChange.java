package com.bradetec.mf.common.config;

/**
 * A change to a file of the logical file system that a component registered interest in.
 */
public interface IFSElementChange extends IElementChange {
}
