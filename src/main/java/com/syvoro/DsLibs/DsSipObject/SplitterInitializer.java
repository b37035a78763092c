/*
 * Supplies a new Splitter object as this DsThreadLocal's initial value.
 */
package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsUtil.DsThreadLocal;

final class SplitterInitializer extends DsThreadLocal
{
	protected Object initialValue()
	{
		return new Splitter();
	}
}
