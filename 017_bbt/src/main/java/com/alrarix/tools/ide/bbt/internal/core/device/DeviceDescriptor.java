/*
 * Builds immutable device descriptions from string input and answers the size, density, kind and
 * orientation queries of IDeviceDescriptor. Callers get a Builder from builder(), feed it raw
 * strings through the add methods, can check validate() for missing required values, and then call
 * build(). The add methods quietly ignore blank or unparsable input, so a field keeps its earlier
 * value. Kind and orientation are optional: the getters fill in defaults when they are null.
 */
package com.alrarix.tools.ide.bbt.internal.core.device;

import com.alrarix.tools.bbt.core.device.IDeviceDescriptor;
import com.alrarix.tools.ide.bbt.internal.core.BBTCorePlugin;
import com.alrarix.tools.utils.StringUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("restriction")
public class DeviceDescriptor implements IDeviceDescriptor
{
	private final String name;
	private final int ppi;
	private final int width;
	private final int height;
	private final int iconWidth;
	private final int iconHeight;
	/**
	 * May be null when the builder got no recognizable kind; getKind() substitutes a default.
	 */
	private final DeviceKind kind;
	/**
	 * May be null; getOrientation() then derives a value from the dimensions and kind.
	 */
	private final Orientation orientation;

	/**
	 * Takes the values exactly as given, so numeric fields may still hold the builder's -1 marker
	 * when validate() was not consulted.
	 */
	protected DeviceDescriptor(String name, int ppi, int width, int height, int iconWidth, int iconHeight, DeviceKind kind, Orientation orientation)
	{
		this.name = name;
		this.ppi = ppi;
		this.width = width;
		this.height = height;
		this.iconWidth = iconWidth;
		this.iconHeight = iconHeight;
		this.kind = kind;
		this.orientation = orientation;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getPPI()
	{
		return ppi;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public int getIconWidth()
	{
		return iconWidth;
	}

	@Override
	public int getIconHeight()
	{
		return iconHeight;
	}

	@Override
	public DeviceKind getKind()
	{
		// A missing kind is reported as TABLET, and getOrientation() relies on that for square
		// screens.
		return kind != null ? kind : DeviceKind.TABLET;
	}

	@Override
	public Orientation getOrientation()
	{
		// An explicit orientation wins. Otherwise the longer side decides: 1280x720 gives
		// LANDSCAPE and 720x1280 gives PORTRAIT. A square 800x800 screen is PORTRAIT only for
		// PHONE, and LANDSCAPE for TABLET, which includes a null kind.
		return orientation != null ? orientation
									: getWidth() > getHeight() ? Orientation.LANDSCAPE
																: getWidth() < getHeight() ? Orientation.PORTRAIT
																							: getKind() == DeviceKind.PHONE ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		/**
		 * Marks a number that was never set. An input of "-1" parses to the same value, so
		 * validate() treats it as missing.
		 */
		private final int INVALID = -1;

		private String name;
		private int ppi = INVALID;
		private int width = INVALID;
		private int height = INVALID;
		private int iconWidth = INVALID;
		private int iconHeight = INVALID;
		private DeviceKind kind = null;
		private Orientation orientation = null;
		
		protected Builder()
		{
		}

		public Builder addName(String name)
		{
			if (!StringUtil.isBlank(name))
			{
				this.name = name;
			}
			return this;
		}

		/**
		 * Blank or non-numeric text leaves ppi unchanged, so addPpi("96") followed by addPpi("x")
		 * keeps 96. The other numeric add methods follow the same rule.
		 */
		public Builder addPpi(String ppi)
		{
			if (!StringUtil.isBlank(ppi))
			{
				try
				{
					this.ppi = Integer.parseInt(ppi);
				}
				catch (NumberFormatException e)
				{
				}
			}
			return this;
		}

		public Builder addWidth(String width)
		{
			if (!StringUtil.isBlank(width))
			{
				try
				{
					this.width = Integer.parseInt(width);
				}
				catch (NumberFormatException e)
				{
				}
			}
			return this;
		}

		public Builder addHeight(String height)
		{
			if (!StringUtil.isBlank(height))
			{
				try
				{
					this.height = Integer.parseInt(height);
				}
				catch (NumberFormatException e)
				{
				}
			}
			return this;
		}

		public Builder addIconWidth(String iconWidth)
		{
			if (!StringUtil.isBlank(iconWidth))
			{
				try
				{
					this.iconWidth = Integer.parseInt(iconWidth);
				}
				catch (NumberFormatException e)
				{
				}
			}
			return this;
		}

		public Builder addIconHeight(String iconHeight)
		{
			if (!StringUtil.isBlank(iconHeight))
			{
				try
				{
					this.iconHeight = Integer.parseInt(iconHeight);
				}
				catch (NumberFormatException e)
				{
				}
			}
			return this;
		}

		public Builder addDeviceKind(String kind)
		{
			if (!StringUtil.isBlank(kind))
			{
				try
				{
					// Matching ignores case because the text is upper-cased first, so "phone"
					// selects PHONE. An unknown name keeps the earlier kind.
					this.kind = DeviceKind.valueOf(kind.toUpperCase());
				}
				catch (IllegalArgumentException e)
				{
				}
			}
			return this;
		}

		public Builder addOrientation(String orientation)
		{
			if (!StringUtil.isBlank(orientation))
			{
				try
				{
					// Unknown or blank text keeps any earlier orientation, leaving
					// getOrientation() to derive one.
					this.orientation = Orientation.valueOf(orientation.toUpperCase());
				}
				catch (IllegalArgumentException e)
				{
				}
			}
			return this;
		}

		/**
		 * Shows the raw builder state, so unset numbers print as -1 and unset kind or orientation
		 * print as null.
		 */
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Device: ").append(name);
			sb.append(" PPI ").append(ppi);
			sb.append(" Width ").append(width);
			sb.append(" Height ").append(height);
			sb.append(" Icon Width ").append(iconWidth);
			sb.append(" Icon Height ").append(iconHeight);
			sb.append(" Device Kind ").append(kind);
			sb.append(" Orientation ").append(orientation);
			return sb.toString();
		}

		/**
		 * Checks the required fields in a fixed order and reports only the first one that is
		 * missing. Kind and orientation are never checked.
		 */
		public IStatus validate()
		{
			IStatus result = Status.OK_STATUS;
			if (StringUtil.isBlank(name))
			{
				result = BBTCorePlugin.status(IStatus.ERROR, "Device name is required in device descriptor.", null);
			}
			else if (ppi == INVALID)
			{
				result = BBTCorePlugin.status(IStatus.ERROR, "Device ppi is required in device descriptor.", null);
			}
			else if (width == INVALID)
			{
				result = BBTCorePlugin.status(IStatus.ERROR, "Device width is required in device descriptor.", null);
			}
			else if (height == INVALID)
			{
				result = BBTCorePlugin.status(IStatus.ERROR, "Device height is required in device descriptor.", null);
			}
			else if (iconWidth == INVALID)
			{
				result = BBTCorePlugin.status(IStatus.ERROR, "Device icon width is required in device descriptor.", null);
			}
			else if (iconHeight == INVALID)
			{
				result = BBTCorePlugin.status(IStatus.ERROR, "Device icon height is required in device descriptor.", null);
			}
			return result;
		}
		
		/**
		 * Runs no checks of its own, so it builds a descriptor even when validate() would report
		 * an error.
		 */
		public DeviceDescriptor build()
		{
			return new DeviceDescriptor(name, ppi, width, height, iconWidth, iconHeight, kind, orientation);
		}
	}
}
