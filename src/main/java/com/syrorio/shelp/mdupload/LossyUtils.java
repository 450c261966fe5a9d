/*
 * Decides whether a message type belongs to an accepted protocol revision, counting rejections and
 * logging a summary at most once every 10 seconds.
 */
package com.syrorio.shelp.mdupload;

public class LossyUtils {
	static long nextPrint = 0;
	static int dropped = 0;
	public static boolean isCurrentProtocol(int type)
	{
		// Types in the three families, matched by their top 16 bits or by the value divided by
		// 10000, pass only if bits 8 to 15 equal 2 (512 is 0x0200); every other type passes.
		if (type >>> 16 == 4190 || type >>> 16 == 339 || type / 10000 == 153)
		{
			if ((type & 0x00FF00) != 512) {
				dropped++;
				if (System.currentTimeMillis() > nextPrint)
				{
					nextPrint = System.currentTimeMillis() + 10000;
					System.out.println("[LossyClient] Dropped x"+dropped+" old protocol messages, one or more services require an update?");
					dropped = 0;
				}
				return false;
			}
			else
			{
				return true;
			}
		}
		else
		{
			return true;
		}
	}
}
