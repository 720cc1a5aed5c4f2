/*
 * Estimates a distance from a signal reading relative to a transmit power. An rssi of 0 yields -1,
 * a ratio below 1 uses ratio^10 and anything else a power curve; rssi -59 with txPower -59 gives
 * about 1.011.
 */
package com.dalrovex.core.utils;

import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

public class Utils
{
	private static final Logger logger = LoggerFactory.getLogger(Utils.class);
	
	public static float calculateDistance(int txPower, float rssi)
	{
	    if (rssi == 0) {
	        return -1.0f; 
	    }

	    double ratio = rssi*1.0/txPower;
	    if (ratio < 1.0) {
	      return (float)Math.pow(ratio,10);
	    }
	    else {
	      return (float)(0.89976*Math.pow(ratio,7.7095) + 0.111);
	    }     
	}

}
