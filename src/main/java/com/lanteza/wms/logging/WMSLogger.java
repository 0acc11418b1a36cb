/*
 * Wraps a java.util.logging Logger, mapping debug to fine, info to info and error to severe. It
 * also formats stream events into a single key:value line.
 */
package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.logging.Logger;

public class WMSLogger
{
	private Logger logger;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public void debug(String message)
	{
		this.logger.fine(message);
	}

	public void info(String message)
	{
		this.logger.info(message);
	}

	public void error(String message)
	{
		this.logger.severe(message);
	}

	/**
	 * A null stream throws NullPointerException, since its name is always read; a null comment is
	 * simply left out.
	 */
	public void info(String comment, IMediaStream stream, String category, String event, int status, String context)
	{
		this.logger.info("stream:" + stream.getName() + " category:" + category + " event:" + event + " status:" + status + " context:" + context + (comment == null ? "" : " comment:" + comment));
	}
}
