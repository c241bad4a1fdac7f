package com.talriro.ant.utilities.manifestedit;

/**
 * Facade interface so that manifest logic can be reused outside this package,
 * emitting log events to an arbitrary logstream.
 */
public interface ILogAdapter
{
	/**
	 * Client supplied log event receiver, as a tiny facade on top of the
	 * Ant log() method.
	 * @param strMessage The string to log.
	 */
	void log(String strMessage);
}
