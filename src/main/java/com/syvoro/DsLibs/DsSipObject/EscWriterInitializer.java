/*
 * Supplies a fresh CharArrayWriter, starting at 128 chars and growing as needed, as this
 * DsThreadLocal's initial value.
 */
package com.syvoro.DsLibs.DsSipObject;

import com.syvoro.DsLibs.DsUtil.DsThreadLocal;

import java.io.CharArrayWriter;

class EscWriterInitializer extends DsThreadLocal
{
	protected Object initialValue()
	{
		return new CharArrayWriter(128);
	}
}
