package com.alrarix.tools.ide.qde.core.internal;

import org.eclipse.cdt.utils.elf.parser.GNUElfParser;

/**
 * The IDE's ELF binary parser: it recognizes ELF files by their header and reads executables,
 * shared libraries (their SONAME and needed libraries), objects and cores, with their CPU and
 * byte order, through CDT's ELF reader.
 */
public class QDEElfParser extends GNUElfParser {
}
