/*
 * Base class for trace sinks that turns a string-based trace request into an indexed record for a
 * subclass to store. The public writeTrace takes a UTC timestamp and, when the settings ask for
 * it, derives the source location or call stack from a freshly printed Throwable stack trace. It
 * then maps component, category, thread name and file name to short indexes through stringToIndex
 * and hands everything to the abstract writeTrace. The first failure closes the sink, after which
 * requests are dropped until makeActive runs. create() picks the concrete sink from a type byte.
 */
package com.hp.ov.xpl.trace;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Calendar;

abstract class TraceSink implements ITraceSink
{
	private class SourceLocation
	{
		private String m_FileName;
		private int    m_LineNumber;

		public SourceLocation(String theFileName, int theLineNumber )
		{
			m_FileName   = theFileName;
			m_LineNumber = theLineNumber;
		}

		public final String getFileName()
		{
			return m_FileName;
		}

		public final int getLineNumber()
		{
			return m_LineNumber;
		}
	}

	private final String getTID()
	{
		return Thread.currentThread().getName();
	}

	/**
	 * Reads the printed stack: the first line is the Throwable header, so reading starts at the
	 * first frame. For a frame such as "at app.Main.run(Main.java:42)" the text between '(' and
	 * ':' gives Main.java and the digits before ')' give 42.
	 */
	private final SourceLocation getSourceLocation(byte[] theStackTraceBuffer)
	{
		ByteArrayInputStream theByteArrayInputStream = new ByteArrayInputStream(theStackTraceBuffer);
		BufferedReader theReader = new BufferedReader(new InputStreamReader(theByteArrayInputStream));
		try
		{
			String theLine;
			theLine = theReader.readLine();
			theLine = theReader.readLine();
			int theCutoff;
			// skip the frames of the tracing package itself
			while ((theCutoff = theLine.indexOf(" com.hp.ov.xpl.trace.")) != -1)
			{
				theLine = theReader.readLine();
			}
			theCutoff = theLine.indexOf('(');
			// Frames without a file and line, such as "(Native Method)", yield an empty location;
			// running out of lines gives a null line, whose exception is caught below with the
			// same result.
			if (theCutoff == -1)
				return( new SourceLocation("",0) );
			int theLineNumberTerminator = theLine.indexOf(':', theCutoff + 1);
			if (theLineNumberTerminator == -1)
				return( new SourceLocation("",0) );
			int theFileNameTerminator = theLine.indexOf(')');
			if (theFileNameTerminator == -1)
				return( new SourceLocation("",0) );
			String theFileName = theLine.substring(theCutoff + 1, theLineNumberTerminator);
			int theLineNumber = Integer.parseInt(theLine.substring(theLineNumberTerminator + 1, theFileNameTerminator));
			return( new SourceLocation(theFileName, theLineNumber));
		}
		catch (Exception e)
		{	// not really expected normally - continue
			return( new SourceLocation("", 0) );
		}
	}

	/**
	 * Builds a newline-separated list of the caller frames, skipping the header and the tracing
	 * package's own frames as getSourceLocation does.
	 */
	private final String getCallStack(byte[] theStackTraceBuffer)
	{
		ByteArrayInputStream theByteArrayInputStream = new ByteArrayInputStream(theStackTraceBuffer);
		BufferedReader theReader = new BufferedReader(new InputStreamReader(theByteArrayInputStream));
		try
		{
			StringBuffer theCallStack = new StringBuffer("");
			String theLine;
			theLine = theReader.readLine();
			theLine = theReader.readLine();
			int theCutoff;
			// skip the frames of the tracing package itself
			while ((theCutoff = theLine.indexOf(" com.hp.ov.xpl.trace.")) != -1)
			{
				theLine = theReader.readLine();
			}
			while (theLine != null)
			{
				if (theCallStack.length() != 0)
				{
					theCallStack.append('\n');
				}
				// The line is appended first and then its prefix is removed in place, so "\tat
				// app.Main.run(Main.java:42)" ends up as "app.Main.run(Main.java:42)".
				theCallStack.append(theLine);
				// drop everything up to and including the first blank of the line
				theCutoff = theLine.indexOf(' ');
				if (theCutoff != -1)
				{
					// Start of the just-appended line inside the buffer; the loop below shifts the
					// text after the first blank left onto that start, and setLength drops the
					// cutoff+1 leftover characters.
					int theDestination = theCallStack.length() - theLine.length();
					for (int theSource = theDestination + theCutoff + 1; theSource < theCallStack.length(); ++theSource)
					{
						theCallStack.setCharAt(theDestination, theCallStack.charAt(theSource));
						theDestination++;
					}
					theCallStack.setLength(theCallStack.length() - (theCutoff + 1));
				}
				theLine = theReader.readLine();
			}
			return( theCallStack.toString() );
		}
		catch (Exception e)
		{	// not really expected normally - continue
			return( "" );
		}
	}

	/**
	 * Subclass hook that stores one resolved record; any exception it throws closes the sink.
	 */
	protected abstract void writeTrace(
			short theComponent,
			short theCategory,
			int   theDate,
			int   theTime,
			long  theStamp,
			short theTID,
			int   theType,
			short theFileName,
			int   theLineNumber,
			String theMsg,
			String theCallStack
			) throws Exception;

	/**
	 * Subclass hook that maps a string to the short index stored in the record.
	 */
	protected abstract short stringToIndex(
			String theString
			) throws Exception;

	public TraceSink(
			String theSinkName,
	        String theSinkParms
			)
	{
		m_Name    = theSinkName;
		m_Options = theSinkParms;
		m_Closed = false;
	}

	/**
	 * Returns null for any type byte other than TS_FILE and TS_SOCKET.
	 */
	public final static TraceSink create(
	        byte   theSinkType,
	        String theSinkName,
	        String theSinkParams
			)
	{
		TraceSink retval = null;
	    switch( theSinkType )
	    {
	        case ITraceSink.TS_FILE:
	        {
	        	retval = new FileSink(theSinkName, theSinkParams);
	            break;
	        } // file sink

	        case ITraceSink.TS_SOCKET:
	        {
	            retval = new SocketSink(theSinkName, theSinkParams);
	            break;
	        } // socket sink

	        default:
	        {
	            retval = null;
	        } // case default
	    } // switch
        return( retval );
	}

	/**
	 * Synchronized on the sink, so records from several threads are built and written one at a
	 * time.
	 */
	public final synchronized void writeTrace(
			String theComponent,
			String theCategory,
			int theType,
			int theSettings,
			String theFileName,
			int theLineNumber,
	        String theMsg
	        )
	{
		try
		{
			// finished if not open
			if (!isActive())
				return;

			Calendar theCalendar = Calendar.getInstance();
	
			// Subtracting the zone and daylight offsets makes the fields below read as UTC.
			theCalendar.add(Calendar.MILLISECOND, -(theCalendar.get(Calendar.ZONE_OFFSET) + theCalendar.get(Calendar.DST_OFFSET)));
	
			// Example: month 3 and day 15 add (3<<6)|15 = 207 to year<<11; MONTH is zero-based,
			// hence the +1.
			int theDate = (theCalendar.get(Calendar.YEAR) << 11) | ((theCalendar.get(Calendar.MONTH) + 1) << 6) | theCalendar.get(Calendar.DAY_OF_MONTH);
	
			// Milliseconds take the low 11 bits, seconds the next 7, minutes the next 7 and hours
			// the rest.
			int theTime = (theCalendar.get(Calendar.HOUR_OF_DAY) << 25) | (theCalendar.get(Calendar.MINUTE) << 18) | (theCalendar.get(Calendar.SECOND) << 11) | theCalendar.get(Calendar.MILLISECOND);
	
			SourceLocation theSourceLocation = new SourceLocation("", 0);
			byte[] theStackTraceBuffer = null;
			// Location and stack inclusion are decided by the category settings, not by theType.
			if ((theSettings & TraceObject.TA_INC_LOCN) != 0)
			{
				if (theFileName.length() != 0)
				{
					// use provided source location
					theSourceLocation = new SourceLocation(theFileName, theLineNumber);
				}
				else
				{
					// attempt to locate it
					Throwable thrower = new Throwable();
					thrower.fillInStackTrace();
					// The printed stack is captured as bytes so getSourceLocation and getCallStack
					// can parse it line by line.
					ByteArrayOutputStream theStackTraceStream = new ByteArrayOutputStream();
					thrower.printStackTrace(new PrintStream(theStackTraceStream));
					theStackTraceBuffer = theStackTraceStream.toByteArray();
					theSourceLocation = getSourceLocation(theStackTraceBuffer);
				}
			} // TA_INC_LOCN
			String theCallStack = "";
			if ((theSettings & TraceObject.TA_INC_STACK) != 0)
			{
				// Reuses the stack captured for the location when there is one, so the call stack
				// and location come from the same trace.
				if (theStackTraceBuffer == null)
				{
					Throwable thrower = new Throwable();
					thrower.fillInStackTrace();
					ByteArrayOutputStream theStackTraceStream = new ByteArrayOutputStream();
					thrower.printStackTrace(new PrintStream(theStackTraceStream));
					theStackTraceBuffer = theStackTraceStream.toByteArray();
				}
				theCallStack = getCallStack(theStackTraceBuffer);
			}
	
			// Strings become short indexes; an empty file name is also passed through, which
			// happens when no location was requested or found.
			short theComponentIndex = stringToIndex(theComponent);
			short theCategoryIndex = stringToIndex(theCategory);
			short theTIDIndex = stringToIndex(getTID());
			short theSourceLocationIndex = stringToIndex(theSourceLocation.getFileName());
			// The stamp is the milliseconds elapsed since TraceCfg's start time.
			writeTrace(
					theComponentIndex,
					theCategoryIndex,
					theDate,
					theTime,
					System.currentTimeMillis() - TraceCfg.getStartTime(),
					theTIDIndex,
					theType,
					theSourceLocationIndex,
					theSourceLocation.getLineNumber(),
					theMsg,
					theCallStack
					);
		} // try
		catch (Throwable e)
		{	// turn off tracing
			// - policy for critical error
			close();
		} // catch
	}
	
	// sub-classes should override this to perform actions
	// when trace sink is started
	public abstract void open();

	// sub-classes should override this to perform actions
	// at close time
	public synchronized void close()
	{
		// Subclasses that override this should still mark the sink closed so writeTrace stops.
		m_Closed = true;
	}
	
	public final synchronized boolean isActive()
	{
		return( !m_Closed );
	}

	public final String getName()
	{
		return( m_Name );
	}
	
	public final String getOptions()
	{
		return( m_Options );
	}
	
	public abstract byte getType();

	// makes the sink active - used on reactivation when
	// load sink settings are overwritten (continuous
	// reload may have overwritten even a "close"
	public final void makeActive()
	{
		// Clears the closed flag so writeTrace resumes accepting records.
		m_Closed = false;
	}

	private String m_Name;
	private String m_Options;
	private boolean m_Closed;
}
