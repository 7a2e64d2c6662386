/*
 * Base class for formatters that keeps the shared state a DsFormatter needs: operation or
 * transaction mode, header and footer flags, the end-of-line string, and an optional
 * commit-timestamp time zone conversion. Setters store the settings, and init stores the
 * configuration and metadata and builds the timestamp parser and output format. Subclasses must
 * implement formatOp and formatTx. They read settings through getConfig and getMetaData, which
 * throw until init has run. getCommitTS returns either the raw transaction timestamp or the
 * converted one, and the converted value is cached for the current transaction.
 */
package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.DsOperation;
import com.pelvofen.atg.datasource.DsTransaction;
import com.pelvofen.atg.datasource.TxOpMode;
import com.pelvofen.atg.datasource.meta.DsMetaData;
import com.pelvofen.atg.datasource.meta.TableMetaData;
import com.pelvofen.atg.format.GGDateFormat;
import com.pelvofen.atg.util.Config;
import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.DateString;

import java.io.PrintWriter;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of a DsFormatter handling the parsing of the EOL
 * string and providing a meta data object to the derived classes.
 * 
 * 
 */
public abstract class DsFormatterAdapter implements DsFormatter {	
	private static final Logger logger = LoggerFactory.getLogger(DsFormatterAdapter.class);
	
	/**
	 * Static and incremented in each constructor, so count numbers adapters 1, 2, 3 in creation
	 * order; it is used only in the trace log.
	 */
	private static int instanceCounter = 0;
	
	private final int count; 

	private DsConfiguration dataSourceConfig;
	private DsMetaData dataSourceMetaData;
	
	private boolean useFooter = false;
	private boolean useHeader = false;

	/**
	 * Default line ending; setEndOfLine replaces it using the names it maps.
	 */
	protected String EOL = "\n";
	
	private TxOpMode formatMode = TxOpMode.op;

	/**
	 * Each formatter owns its own converter, so time zone settings do not leak between formatters.
	 */
	private TimestampConvert convertTS = new TimestampConvert();

	protected DsFormatterAdapter() {
		this(TxOpMode.op);
	}
	
	protected DsFormatterAdapter(TxOpMode mode) {
		this.formatMode = mode;
		
		count = ++instanceCounter;
		logger.trace("Created base class formatter ("+count+") for "+this.getClass().getSimpleName());
	}
	
	@Override
	public final boolean isOperationMode() {
		return formatMode.isOperationMode();
	}

	@Override 
	public final void setOperationMode(boolean useOpMode) {
		// true maps to TxOpMode.op and false to TxOpMode.tx.
		formatMode = (useOpMode ? TxOpMode.op : TxOpMode.tx);
		logger.debug("Setting operation mode (use operation mode? "+useOpMode+") => "+formatMode);
	}

	@SuppressWarnings("unused")
	private final void setMode(String op_OR_tx) throws IllegalArgumentException {
		// Resolves the mode from its name through TxOpMode.find.
		formatMode = TxOpMode.find(op_OR_tx);
	}

	@Override
	public final void setMode(TxOpMode op_OR_tx) {
		logger.debug("Try to setting operation mode (input="+op_OR_tx+")");
		this.formatMode = op_OR_tx;
		logger.debug("Setting operation mode  => "+formatMode);
	}

	@Override
	public final TxOpMode getMode() {
		return formatMode;
	}

	@Override
	public void init(DsConfiguration conf, DsMetaData meta) {
		this.dataSourceConfig = conf;
		this.dataSourceMetaData = meta;
		// Date format patterns take effect only here, because init builds the parser and output
		// format from them. setSourceDateFormat and setTargetDateFormat must therefore be called
		// before init. The time zone setters apply at once, since convert reads those fields
		// directly.
		if (convertTS.isEnabled()) {
			convertTS.init();
			logger.debug("timezone conversion enabled: " + convertTS);
		}
	}
	
	@Override
	public void header(PrintWriter output) {}
	
	@Override
	public void footer(PrintWriter output) {}
	
	@Override
	public boolean useFooter() {
		return useFooter;
	}
	
	@Override
	public void setUseFooter(boolean use) {
		logger.debug("setting useFooter to "+use+", formatter: "+this.getClass());
		useFooter = use;
	}

	@Override
	public boolean useHeader() {
		return useHeader;
	}

	@Override
	public void setUseHeader(boolean use) {
		logger.debug("setting useHeader to "+use+", formatter: "+this.getClass());
		useHeader = use;
	}						

	/**
	 * "cr", "lf" and "n" all give "\n", "crlf" gives "\r\n", and "eol" gives Config.EOL; the names
	 * are matched ignoring case. Any other string is used verbatim, so "|" makes EOL "|".
	 */
	public final void setEndOfLine(String eolChar) {
		EOL = eolChar;
		if (eolChar.equalsIgnoreCase("cr") || eolChar.equalsIgnoreCase("lf") || eolChar.equalsIgnoreCase("n"))
			EOL = "\n";
		else if (eolChar.equalsIgnoreCase("crlf"))
			EOL = "\r\n";
		else if (eolChar.equalsIgnoreCase("eol"))
			EOL = Config.EOL;
	}

	public String getEOL() {
		return EOL;
	}

	@Override
	public void setSourceTimeZone(String tz) {
		convertTS.setSourceTZ(tz);
	}

	@Override
	public void setTargetTimeZone(String tz) {
		convertTS.setTargetTZ(tz);
	}

	@Override
	public void setConvertTimeZone(boolean convert) {
		convertTS.setEnabled(convert);
	}

	public void setSourceDateFormat(String pattern) {
		convertTS.setSourceFormat(pattern);
	}

	public void setTargetDateFormat(String pattern) {
		convertTS.setTargetFormat(pattern);
	}
	
	protected String getCommitTS(DsTransaction tx) {
		// When conversion is disabled, the transaction's own timestamp string is returned
		// unchanged.
		String ts = (convertTS.isEnabled() ? convertTS.convert(tx) :  tx.getTimestampAsString());
		return ts;
	}	

	@Override
	public abstract void formatOp(DsTransaction tx, DsOperation op, TableMetaData tMeta, PrintWriter output);

	@Override
	public abstract void formatTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output);

	@Override
	public void beginTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {}

	@Override
	public void endTx(DsTransaction tx, DsMetaData dbMeta, PrintWriter output) {}

	/**
	 * Throws instead of returning null, so a subclass whose init override skipped super.init fails
	 * with a message naming the formatter class.
	 */
	protected final DsMetaData getMetaData() {
		if( dataSourceMetaData == null) {
			logger.warn("Meta-data not initialized for formatter. Verify that DsFormatterAdapter.init() was called by subclasses");
			throw new ConfigException( "Meta-data not initialized for formatter, "+this.getClass().getSimpleName());
		}
		return dataSourceMetaData;
	}
	
	protected final DsConfiguration getConfig() {
		if( dataSourceConfig == null) {
			logger.warn("Configuration file not initialized for formatter. Verify that DsFormatterAdapter.init() is called by subclasses.");
			throw new ConfigException("Configuration file not initialized for formatter, "+this.getClass().getSimpleName());
		}
		return dataSourceConfig;
	}
	
	@Override
	public String toString() {
		return "Formatter: "+getClass().getSimpleName();
	}
	
	/* (non-Javadoc)
	 * @see com.pelvofen.atg.datasource.format.DsFormatter#getDescription()
	 */
	@Override
	public String getDescription() {
		return "Formatter="+(this.getClass().getSimpleName());
	}
	
	/**
	 * Converts a commit timestamp string from a source zone to a target zone. It parses the
	 * string, keeps the parsed wall-clock fields, relabels them with the source zone, shifts the
	 * instant into the target zone, and formats the result. The string for the last transaction
	 * seen is cached.
	 */
	private static class TimestampConvert {
		
		private static final String DEFAULT_DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
		
		private GGDateFormat dateParser = GGDateFormat.getInstanceTrailDateParser();
		
		private DateTimeFormatter dateFormat = DateTimeFormat.forPattern(DEFAULT_DATE_FORMAT_PATTERN);

		/**
		 * By default the source is the JVM's zone and the target is UTC.
		 */
		private DateTimeZone sourceTimeZone = DateTimeZone.getDefault();

		private DateTimeZone targetTimeZone = DateTimeZone.UTC;

		/**
		 * currTx and currTS form a one-entry cache keyed by transaction object identity.
		 */
		private DsTransaction currTx = null;
		
		private String sourceFormat = null;

		private String targetFormat = null;

		private boolean enabled = false;
		
		private String currTS = null;

		private boolean init = false;

		public TimestampConvert() {}

		/**
		 * This constructor does not call init, so the patterns given here take effect only when
		 * init runs.
		 */
		public TimestampConvert(String srcFormat, DateTimeZone srcTZ, String targFormat, DateTimeZone targTZ) {
			sourceFormat = srcFormat;
			targetFormat = targFormat;
			sourceTimeZone = srcTZ;
			targetTimeZone = targTZ;
		}
		
		public void init() {
			// A null source pattern falls back to the trail date parser, and a null target pattern
			// falls back to DEFAULT_DATE_FORMAT_PATTERN.
			dateParser = (sourceFormat == null ? GGDateFormat.getInstanceTrailDateParser() : GGDateFormat.getInstance(sourceFormat));
			dateFormat = DateTimeFormat.forPattern(targetFormat != null ? targetFormat : DEFAULT_DATE_FORMAT_PATTERN);
			init=true;
		}
		
		public String convert(DsTransaction tx) {
			
			// Checked only when assertions are enabled; otherwise convert runs with the parser and
			// format set at field initialisation.
			assert init : "timezone converter is initialized";
			
			if (! isEnabled()) {
				return tx.getTimestampAsString();
			}

			// The identity comparison means repeated calls for the same transaction object skip
			// parsing. A different object with the same id is converted again.
			if (currTx == tx && currTS != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("not converting tx timestamp more than once per transaction. Using cached string='"+currTS+"'");
				}
				return currTS;
			}
			
			currTx = tx;
			String oldTS = tx.getTimestampAsString();
			DateString dstr=new DateString(oldTS, dateParser);
			Date d = dstr.getDate();
			// withZoneRetainFields keeps the wall-clock fields and only changes the zone, so 10:00
			// read with source zone GMT-8 becomes 18:00 after toDateTime(UTC).
			DateTime srcDate = new DateTime(d).withZoneRetainFields(sourceTimeZone);
			DateTime targDate = srcDate.toDateTime(targetTimeZone);
			currTS = targDate.toString(dateFormat);

			if (logger.isDebugEnabled()) {
				logger.debug("converting timestamp timezone for tx=" + tx.getTranID() + ": from="+oldTS+", to="+currTS+"");
			}
			return currTS;
		}

		public void setSourceFormat(String pattern) {
			sourceFormat = pattern;
		}

		public void setTargetFormat(String pattern) {
			targetFormat = pattern;
		}

		public void setSourceTZ(String tz) {
			logger.debug("setting source timezone for transaction commit timestamp: (string) '" + tz + "'");
			// Joda's forID throws IllegalArgumentException for an unrecognised id.
			setSourceTZ(DateTimeZone.forID(tz));
		}
		
		public void setSourceTZ(DateTimeZone tz) {
			logger.info("setting source timezone for transaction commit timestamp: " + tz);
			this.sourceTimeZone = tz;
		}
		
		public void setTargetTZ(DateTimeZone tz) {
			logger.debug("setting target timezone for transaction commit timestamp: " + tz);
			this.targetTimeZone = tz;
		}

		public void setTargetTZ(String tz) {
			logger.debug("setting target timezone for transaction commit timestamp: (string) '" + tz + "'");
			setTargetTZ(DateTimeZone.forID(tz));
		}

		public void setEnabled(boolean enable) {
			enabled = enable;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		@Override
		public String toString() {
			// Reports the parser and format currently held, which before init are the field
			// defaults.
			return "timezone conversion " + (enabled ? "enabled" : "disabled") + ": "+
						"source tz="+this.sourceTimeZone+" (parser="+this.dateParser+"), "+
						"target tz="+this.targetTimeZone+" (format="+dateFormat+")";
		}
	}

}
