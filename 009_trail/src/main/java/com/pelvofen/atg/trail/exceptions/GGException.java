/*
 * Exception carrying a numeric type code that picks a fixed message and a formatted code, with any
 * caller message placed on the line below the fixed one. toString joins the code, that message and
 * a details report built from the cause chain and from an optional list of further throwables; any
 * of those that are GGExceptions are rendered through their own toString.
 */
package com.pelvofen.atg.trail.exceptions;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public class GGException
	extends Exception
	implements Serializable
{
	/**
	 * Each constant below takes the next counter value, so codes run from 0 to 5 in declaration
	 * order; a new code must be declared before the messages array so that the array is sized to
	 * include it.
	 */
	private static int exCount = 0;

	public static final int GENERIC_EXCEPTION = exCount++;
	public static final int NOT_IMPLEMENTED = exCount++;
	public static final int END_OF_TRAIL = exCount++;
    public static final int IO_ISSUE = exCount++;
    public static final int INVALID_RECORD = exCount++;
    public static final int CHECKPOINT_ERROR = exCount++;

	/**
	 * Indexed by type code, so type must be one of the constants above for getMessage to find its
	 * text.
	 */
	private static String[] messages = new String[exCount];
 	static
	{
		messages[GENERIC_EXCEPTION] = "Unexpected Exception occurred";
		messages[NOT_IMPLEMENTED] = "Method has not been implemented";
		messages[END_OF_TRAIL] = "End of Trail";
		messages[IO_ISSUE] = "Problem with IO";
		messages[INVALID_RECORD] = "The InputStream is not positioned at a valid record";
		messages[CHECKPOINT_ERROR] = "Error in checkpointing";

	}
	
	private static final String GGCODE = "GGSSRV: ";
	private int type;
	/**
	 * Pads the type to four digits, so IO_ISSUE (3) gives the code GGSSRV: 0003.
	 */
	DecimalFormat df = new DecimalFormat("0000");
	private List exceptions = null;

	public GGException()
	{
		this(GENERIC_EXCEPTION);
	}
	
	public GGException(String message)
	{
		this(GENERIC_EXCEPTION, message);
	}

	public GGException(int type)
	{
		this.type = type;
	}

	public GGException(int type, String message)
	{
		super(message);
		this.type = type;
	}

	public GGException(int type, Throwable cause)
	{
		super(cause);
		this.type = type;
	}

	public GGException(int type, String message, Throwable cause)
	{
		super(message, cause);
		this.type = type;
	}

	public void setExceptions(List exceptions)
	{
		this.exceptions = exceptions;
	}

	public String getCode()
	{
		return GGCODE+df.format(type);
	}

	public String getMessage()
	{
		if(super.getMessage() != null)
		{
			return messages[type]+"\n"+super.getMessage();
		}
		else
		{
			return messages[type];
		}
	}
	

	public int getType()
	{
		return this.type;
	}

	/**
	 * Numbers each link of the cause chain from 1. Each throwable from setExceptions restarts at
	 * 1, and its walk stops at the first GGException, whose toString already carries its own
	 * details.
	 */
	public String getDetails()
	{
		String details = null;
	

		int level = 1;
		Throwable cause = getCause();
		while(cause != null)
		{
			if(details == null)
			{
				details = "";
			}
			details += "["+level+"] Cause: "+cause.getClass().getName()+"\n";
			if(cause.getMessage() != null)
			{ 
				details += "["+level+"] Message: "+cause.getMessage()+"\n";
			}
			cause = cause.getCause();
			level++;
		}


		if(exceptions != null)
		{
			if(details == null)
			{
				details = "";
			}
			details += "Other Exceptions:\n";

			Iterator it = exceptions.iterator();
			while(it.hasNext())
			{
				cause = (Throwable) it.next();
				level = 1;
				while(cause != null)
				{
					if(details == null)
					{
						details = "";
					}
					details += "["+level+"] Cause: "+cause.getClass().getName()+"\n";
					if(cause instanceof GGException)
					{
						details += "["+level+"]"+((GGException) cause).toString() + "\n";
						break;
					}
					else if(cause.getMessage() != null)
					{	
						details += "["+level+"] Message: "+cause.getMessage()+"\n";
					}
					cause = cause.getCause();
					level++;
				}
			}
		}

		// Reached only when there is neither a cause nor an exception list.
		if(details == null)
		{
			details = "{No Details}";
		}

		return details;
	}

	public String toString()
	{
		return "GoldenGate Exception: "+this.getCode()+"\n"+
			this.getMessage()+"\n"+
			this.getDetails();
	}

}
