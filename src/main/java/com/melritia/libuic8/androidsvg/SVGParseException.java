package com.melritia.libuic8.androidsvg;

/**
 * Class represents the error that occurred while fetching/parse the SVG (XML) file.
 */
public class SVGParseException extends Exception
{
	/** Constructor */
	public SVGParseException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/** Constructor */
	public SVGParseException(String detailMessage, Throwable throwable)
	{
		// Keeps the cause, so its stack trace is reported along with the message.
		super(detailMessage, throwable);
	}

	/** Constructor */
	public SVGParseException(Throwable throwable)
	{
		super(throwable);
	}
}
