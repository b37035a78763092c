/*
 * Supplies a new 4096-byte array whenever an initial value is requested.
 */
package com.syvoro.DsLibs.DsUtil;

class BufferInitializer extends DsThreadLocal
{
	protected Object initialValue()
	{
		return new byte[4096];
	}

}
