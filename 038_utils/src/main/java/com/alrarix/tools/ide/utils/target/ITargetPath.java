package com.alrarix.tools.ide.utils.target;

/**
 * The path of a resource in a target's file system, as the target file-system nodes hand it on.
 */
public interface ITargetPath {
}
