/*
 * Lets a bean property of any enum type be edited as text. The enum's constant names form the list
 * of choices, setAsText turns a string into a constant while tolerating differences in letter
 * case, and getAsText gives back the constant's name. The value itself is held by
 * PropertyEditorSupport and read through the typed getValue.
 */
package com.pelvofen.atg.util;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PropertyEditor to set enum values, this also has the GUI dialog setting which can let you choose any of available constants.
 */
public class EnumPropertyEditor<E extends Enum<E>> extends PropertyEditorSupport {	
	private static final Logger logger = LoggerFactory.getLogger(EnumPropertyEditor.class);

	private final Class<E> enumClass;
	private final String[] tags;
	
	public EnumPropertyEditor(Class<E> e) {
		super();
		this.enumClass = e;
		
		// EnumSet iterates in declaration order, so tags lists the constant names in ordinal
		// order.
		EnumSet<E> all = EnumSet.allOf(enumClass);
		tags = new String[all.size()];
		int i=0;
		for (E val : all) {
			tags[i++] = val.name();
		}
	}
	
	@Override
	public String[] getTags() {
		return tags;
	}
	
	@Override
	public E getValue() {
		return (E)(super.getValue());
	}
	public void setValue(final E e) {
		super.setValue(e);
	}
	
	@Override
	public void setAsText(String str) 
		throws IllegalArgumentException {
		E val;
		IllegalArgumentException ex = null;
		String warningMessage = null;
		int attempt = 0;
		ArrayList<String> guessList = new ArrayList<String>();
		// The raw string goes first so that an exact match wins on the first attempt; each tag
		// equal to it ignoring case follows. For an enum with constant RED, the input "red" gives
		// ["red", "RED"]: the first valueOf fails and the second succeeds.
		guessList.add(str);
		// allow ignore-case matches:
		for (String s : getTags()) {
			if (s.equalsIgnoreCase(str)) {
				guessList.add(s);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Look for string [" + str + "] using options {" + Convert.listToString(guessList) + "}, in enum: " + enumClass);
		}
		// Stops at the first guess that valueOf accepts; only the first failure's exception and
		// message are kept for the final report.
		for (String guess : guessList) {
			try {
				++attempt;
				if (logger.isDebugEnabled()) {
					logger.debug("Attempt to convert string '" + str + "' for enum '" + enumClass + "' " + "(attempt " + attempt + " of " + guessList.size() + "). " + " Valid options are: {"
							+ Convert.arrayToString(getTags()) + "}. ");
				}
				// A null string makes Enum.valueOf throw NullPointerException, which this catch
				// does not handle.
				val = Enum.valueOf(enumClass, guess);
				this.setValue(val);
				if (logger.isDebugEnabled()) {
					logger.debug("converted string '" + str + "' for enum '" + enumClass.getSimpleName() + "' => match '" + guess + "' => enum "
							+ getValue());
				}
				return;
			} catch (IllegalArgumentException e) {
				if (ex == null) {
					ex = e;
					warningMessage = "Unable to convert string '" + str + "' for enum '" + enumClass.getSimpleName() + "'. " + " Valid options are: {"
							+ Convert.arrayToString(getTags()) + "}. " + "(Details: " + e.getLocalizedMessage() + ")";
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Unable to convert string '" + str + "' for enum '" + enumClass.getSimpleName() + "' " + "(attempt " + attempt
							+ " of " + guessList.size() + "). " + " Valid options are: {" + Convert.arrayToString(getTags()) + "}. " + "(Details: "
							+ e.getLocalizedMessage() + "). " + "Eventually may report the following warning, if no enum is found " + warningMessage);
				}
			}
		}
		// The list always holds the input itself, so reaching this point means every guess failed
		// and ex is set; the value is cleared first so the editor keeps no earlier constant.
		if (ex != null) {
			this.setValue(null);
			logger.warn(warningMessage);
			throw new IllegalArgumentException("Unknown value '" + str + "' for enumeration '" + enumClass.getSimpleName() + "'", ex);			
		}
	}
	@Override
	public String getAsText() {
		E val = this.getValue();
		// Returns null when no value is set, for example after a failed setAsText.
		return val == null ? null : getValue().name();
	}
}
