/*
 * Log entry severities; the parser indexes them by number, so order matters.
 */
package com.alrarix.tools.ide.bbt.target.core.internal.log;

public
enum Slog2Severity {
	SHUTDOWN,
	CRITICAL,
	ERROR,
	WARNING,
	NOTICE,
	INFO,
	DEBUG1,
	DEBUG2
}
