/*
 * Formats a byte count as a short, readable size in 1024-based units from B up to PB. Values of
 * ten units or more show no decimal, and smaller values show one.
 */
package utils.swing.formatters;

import java.text.DecimalFormat;

public class DataSizeFormatter
{
	public static final DataSizeFormatter INSTANCE = new DataSizeFormatter();
	/**
	 * The decimal point and grouping separators follow the default locale, since no explicit
	 * symbols are supplied.
	 */
	private static final DecimalFormat df1 = new DecimalFormat("###,###,###,###,###,###,###,##0.#");
	private static final DecimalFormat df0 = new DecimalFormat("###,###,###,###,###,###,###,##0");


	private DataSizeFormatter()
	{
		// nothing to do
	}


	public String getFormattedSize(long bytes)
	{
		// Each unit has two strict thresholds: above ten units the value gets no decimals, and
		// above one unit it keeps one. For example, 1536 gives "1.5 KB" and 20480 gives "20 KB",
		// while exactly 1024 and any negative count fall through to the plain byte form.
		if(bytes > 11258999068426240d)
			return df0.format(bytes / 1125899906842624d) + " PB";
		else if(bytes > 1125899906842624d)
			return df1.format(bytes / 1125899906842624d) + " PB";
		else if(bytes > 10995116277760d)
			return df0.format(bytes / 1099511627776d) + " TB";
		else if(bytes > 1099511627776d)
			return df1.format(bytes / 1099511627776d) + " TB";
		else if(bytes > 10737418240d)
			return df0.format(bytes / 1073741824d) + " GB";
		else if(bytes > 1073741824d)
			return df1.format(bytes / 1073741824d) + " GB";
		else if(bytes > 10485760d)
			return df0.format(bytes / 1024d / 1024d) + " MB";
		else if(bytes > 1024d * 1024d)
			return df1.format(bytes / 1024d / 1024d) + " MB";
		else if(bytes > 10240d)
			return df0.format(bytes / 1024d) + " KB";
		else if(bytes > 1024d)
			return df1.format(bytes / 1024d) + " KB";
		else
			return bytes + " B";
	}
}
