package com.alrarix.tools.bbt.internal.core.packaging;

import com.alrarix.tools.bbt.core.BlackBerryTabletHostConfiguration;
import com.alrarix.tools.bbt.core.packaging.AbstractBarPackagerTool;
import com.alrarix.tools.bbt.core.sdk.IBlackBerryTabletSDKDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * The packager of native applications (the SDK's <code>nativepackager</code>), with the extra
 * options a user adds to a release export.
 */
public class NativeBarPackagerTool extends AbstractBarPackagerTool {

	public static final String TOOL_NAME = "nativepackager"; //$NON-NLS-1$

	private String extraPackagingOptions;

	public NativeBarPackagerTool(IBlackBerryTabletSDKDescriptor sdk, BlackBerryTabletHostConfiguration hostConfig) {
		super(sdk, hostConfig);
	}

	@Override
	protected String getToolName() {
		return TOOL_NAME;
	}

	/** More packager options, written as on a command line (words, quoted words). */
	public void setExtraPackagingOptions(String options) {
		this.extraPackagingOptions = options;
	}

	@Override
	protected List<String> getExtraArguments() {
		List<String> result = new ArrayList<String>();
		if (extraPackagingOptions == null) {
			return result;
		}
		// word is null until a word starts. A quote starts one, so "" gives an empty argument.
		StringBuilder word = null;
		char quote = 0;
		for (char c : extraPackagingOptions.toCharArray()) {
			// Inside quotes only the same quote closes them, and there are no escapes. For
			// example, a "b c" 'd"e' gives [a, b c, d"e], and x"y z" gives "xy z".
			if (quote != 0 ? c == quote : (c == '"' || c == '\'')) {
				quote = quote != 0 ? 0 : c;
				word = word == null ? new StringBuilder() : word;
			} else if (quote == 0 && Character.isWhitespace(c)) {
				if (word != null) {
					result.add(word.toString());
					word = null;
				}
			} else {
				word = (word == null ? new StringBuilder() : word).append(c);
			}
		}
		if (word != null) {
			result.add(word.toString());
		}
		return result;
	}
}
