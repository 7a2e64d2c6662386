package com.pelvofen.atg.datasource.format;

import com.pelvofen.atg.util.ConfigException;
import com.pelvofen.atg.util.Util;
import com.pelvofen.atg.util.template.TemplateLanguageType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Format Factory.
 */
public class DsFormatterFactory {
	private static final Logger logger = LoggerFactory.getLogger(DsFormatterFactory.class);
	/**
	 * Create a new instance.
	 * 
	 * @param fmt
	 *            Class name of the requested formatter, a predefined format
	 *            type, or a template
	 * @return the instantiated formatter
	 * @throws ConfigException
	 *             Fatal exception, also thrown if no formatter can be created.
	 */
	public static final DsFormatter getFormatter(String fmt) throws ConfigException {

		DsFormatter formatter = null;
		if (logger.isDebugEnabled()) {
			logger.debug("getting formatter, fmt=" + fmt);
		}
		// A null name is rejected here, before any template, format-type or class lookup is tried.
		if (fmt == null) {
			throw new ConfigException("Formatter class is not set, can't create formatter instance.");
		}
		// Order matters: template syntax is tested first, then the predefined FormatType names,
		// and only then is fmt treated as a class name. A value that matches an earlier form is
		// never loaded as a class.
		if (TemplateLanguageType.isValidTemplate(fmt)) {
			formatter = new TemplateFormatter(fmt);
			if (logger.isDebugEnabled())
				logger.debug("formatter is Template: " + formatter);
		} else if (FormatType.isValid(fmt)) {
			formatter = FormatType.valueOf(fmt).getFormatter();
			if (logger.isDebugEnabled())
				logger.debug("formatter is valid predefined value: " + formatter);
		} else {
			// The finally block logs whether or not newInstance throws. An exception from it still
			// propagates; a null result falls through to the check below.
			try {
				formatter = (DsFormatter) Util.newInstance(fmt);
			} finally {
				if (logger.isDebugEnabled()) {
					logger.debug("formatter is class: "
							+ (formatter == null ? "<can't instantiate>" : formatter.getClass().getName()));
				}
				if (formatter == null) {
					logger.error("Unable to instantiate formatter for class: \"" + fmt + "\"");
				}
			}
		}

		// This check covers every branch, so the method never returns null.
		if (formatter == null) {
			logger.warn("Unable to create formatter: \"" + fmt + "\"");
			throw new ConfigException("Unable to create formatter for: \"" + fmt + "\"");
		}
		return formatter;
	}



}
