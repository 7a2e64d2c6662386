/*
 * Exposes a target object's public JavaBean-style accessors as a map of text-valued properties and
 * sets them from text using java.beans property editors. Reads run through loadProperties, which
 * invokes each qualifying getter and turns the value into text with convertToString. Writes run
 * through setProperty, which finds the setter with findMethod and propertyToMethod, then converts
 * the value with convert. Both directions use findEditor, and isSettableType decides which
 * accessor types take part. The static block must run before any lookup so that Boolean values go
 * through the lenient BooleanEditor.
 */
package com.pelvofen.atg.util;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.propertyeditors.CustomBooleanEditor;

public class PropertyWrapper {
	private static final Logger logger = LoggerFactory.getLogger(PropertyWrapper.class);
	private static final String MSG_FAILED_TO_SET_PROPERTY_1s_2s = "Failed to set property: %1$s=\"%2$s\".";
	private static final String MSG_FAILED_TO_SET_PROPERTY_ON_CLS_1s_2s_3s = "Failed to set property: %1$s:=\"%2$s\" (class: %3$s).";

	static {
		// map boolean constructor to use CustomBooleanEditor(false) i.e: accept true,false,on,off,yes,no,1,0 and ignore
		// case.
		PropertyEditorManager.registerEditor(Boolean.class, BooleanEditor.class);
	}

	/**
	 * Registered in the static block as the editor for Boolean, so Boolean setters accept the
	 * variants listed there.
	 */
	public static class BooleanEditor extends CustomBooleanEditor {
		public BooleanEditor() {
			super(false);
		}
	}

	/**
	 * STRICT makes setProperty throw when no setter matches a property name, while LENIENT only
	 * logs it at debug level and returns.
	 */
	public enum TypeCheck {
		STRICT, LENIENT
	}

	/**
	 * toString supplies the prefix that propertyToMethod puts in front of the capitalised property
	 * name.
	 */
	enum MethodType {
		SET("set"), GET("get");
		private String s;

		MethodType(String s) {
			this.s = s;
		}

		@Override
		public String toString() {
			return s;
		}
	}

	/**
	 * Stays null when built from a Class, so only code that reads objClass alone, such as
	 * getSettableProperties, works without an instance.
	 */
	private Object obj;
	private Class objClass;
	private String className;
	private final TypeCheck typeCheckMode;

	public PropertyWrapper(Object obj) {
		this(obj, TypeCheck.STRICT);
	}

	public PropertyWrapper(Object obj, TypeCheck typeCheckMode) {
		this.obj = obj;
		objClass = obj.getClass();
		className = objClass.getSimpleName();
		this.typeCheckMode = typeCheckMode;
		if (logger.isTraceEnabled())
			logger.trace("Dynamically setting properties [" + this.typeCheckMode + "] on: " + className);
	}

	/**
	 * Sets only objClass, so obj and className stay null.
	 */
	public PropertyWrapper(Class clazz) {
		objClass = clazz;

		typeCheckMode = TypeCheck.STRICT;
	}

	@Override
	public String toString() {
		// Calls getProperties, so printing the wrapper invokes every qualifying getter on the
		// target.
		String s = "Class: '" + className + "'";
		for (Map.Entry<String, Object> e : getProperties().entrySet()) {
			s += "\n\t {'" + e.getKey() + "'," + "   '" + e.getValue() + "'}";
		}
		return s;
	}

	/**
	 * Results go into a TreeMap, so keys come out sorted. A getter always overwrites the key,
	 * while a setter adds a null entry only when the key is absent. As a result, a property with a
	 * readable value keeps that value whatever order getMethods returns. Getters that return null,
	 * or whose value has no text form, add nothing.
	 */
	private final Map<String, Object> loadProperties(String optionPrefix) {
		if (optionPrefix == null)
			optionPrefix = "";
		Map<String, Object> props = new TreeMap<>();
		for (Method method : objClass.getMethods()) {
			String methodName = method.getName();
			Class type = method.getReturnType();
			Class[] params = method.getParameterTypes();
			if (isGetter(method)) {
				// getter
				try {
					Object value = method.invoke(obj);
					if (value != null) {
						String strValue = convertToString(value, type);
						if (strValue != null) {
							props.put(methodToPropertyName(optionPrefix, method), strValue);
						}
					}
				} catch (Exception e) {
					System.out.println("Couldn't get property on '" + objClass + "', method '" + methodName +
							"'; Exception: " + e);
					logger.warn("Couldn't set property on '" + objClass + "', method '" + methodName + "'; Exception: "
							+ e);
				}
			} else if (isSetter(method)) {
				// setter
				// first property wins
				if (!props.containsKey(methodToPropertyName(optionPrefix, method))) {
					// no getter
					props.put(methodToPropertyName(optionPrefix, method), null);
				}
			}
		}
		return props;
	}

	/**
	 * Lists setter-backed properties with null values, and every key carries the fixed
	 * "gg.handler.{name}." prefix. Overloaded setters with one name map to the same key.
	 */
	public final Map<String, Object> getSettableProperties() {
		Map<String, Object> props = new TreeMap<>();
		for (Method method : objClass.getMethods()) {
			String methodName = method.getName();
			Class type = method.getReturnType();
			Class[] params = method.getParameterTypes();
			if (isSetter(method)) {
				if (!props.containsKey(methodToPropertyName("", method))) {
					// given we are getting settable properties, we ignore value and set it to null
					props.put(methodToPropertyName("gg.handler.{name}.", method), null);
				}
			}
		}
		return props;
	}

	/**
	 * A getter needs a get or is prefix, no parameters and a return type that isSettableType
	 * accepts.
	 */
	private static boolean isGetter(Method method) {
		String methodName = method.getName();
		Class type = method.getReturnType();
		Class[] params = method.getParameterTypes();
		boolean ret = (methodName.startsWith("get") || methodName.startsWith("is")) && params.length == 0 &&
				type != null && isSettableType(type);
		return ret;
	}

	/**
	 * The single parameter must be a settable type, so setters taking unsupported objects are
	 * ignored.
	 */
	private static boolean isSetter(Method method) {
		String methodName = method.getName();
		Class type = method.getReturnType();
		Class[] params = method.getParameterTypes();
		Class arg = params.length > 0 ? params[0] : null;
		boolean ret = methodName.startsWith("set") && params.length == 1 && isSettableType(arg);
		return ret;
	}

	public Map<String, Object> getProperties() {
		return loadProperties("");
	}

	public Map<String, Object> getProperties(String prefix) {
		return loadProperties(prefix);
	}

	/**
	 * Drops the accessor prefix and lowercases the next character; for example "setMaxSize"
	 * becomes prefix + "maxSize" and "isEnabled" becomes prefix + "enabled". Names without a
	 * prefix keep their first character, lowercased.
	 */
	private static String methodToPropertyName(String prefix, Method m) {
		String result;
		String mName = m.getName();
		if (prefix == null)
			prefix = "";

		// watch for "get", "set" (length 3) or "is" (length 2)
		int offset = 0;
		if (mName.toLowerCase().startsWith("set") || mName.toLowerCase().startsWith("get")) {
			offset = 3;
		} else if (mName.toLowerCase().startsWith("is")) {
			offset = 2;
		} else {
			if (logger.isDebugEnabled())
				logger.warn("named property, not prefixed by 'get', 'set' or 'is': " + m.toGenericString());
		}
		int start = offset;
		int end = offset + 1;

		result = prefix + mName.substring(start, end).toLowerCase() + mName.substring(end);

		return result;
	}

	/**
	 * Only keys starting with optionPrefix are applied, and the full key is passed on;
	 * propertyToMethod later keeps only the text after its last dot.
	 */
	public void setProperties(Map<?, ?> newProps, String optionPrefix) {
		for (Map.Entry<?, ?> e : newProps.entrySet()) {
			String propName = e.getKey().toString();
			if (propName.startsWith(optionPrefix)) {
				setProperty(propName, e.getValue());
			}
		}
	}

	public void setProperties(Map<?, ?> newProps) {
		for (Map.Entry<?, ?> e : newProps.entrySet()) {
			setProperty(e.getKey().toString(), e.getValue());
		}
	}

	/**
	 * A value whose class differs from the parameter class is converted through its text, so an
	 * Integer for an int parameter becomes "10" and then the editor's Integer again. convert
	 * returns null for unsupported types, so a primitive parameter then fails in invoke and ends
	 * in the generic catch.
	 */
	public void setProperty(String propName, Object val) throws ConfigException {
		if (logger.isTraceEnabled())
			logger.trace("Attempt to setProperty: " + propName);

		Method m = findMethod(MethodType.SET, propName);
		if (m == null) {
			String msg = String.format(MSG_FAILED_TO_SET_PROPERTY_ON_CLS_1s_2s_3s, propName, val, objClass
					.getName());
			logger.debug(msg);
			if (typeCheckMode == TypeCheck.STRICT)
				throw new ConfigException(msg);
			else
				return;
		}

		Class parmClass = m.getParameterTypes()[0];

		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Setting property on '" + objClass + "': '" + propName + "'='" + val + "'");
			}
			if (val != null && val.getClass() != parmClass) {
				// we might have to do a conversion
				val = convert(val, parmClass);

				logger.debug(" => for property '" + propName + "', converted to argument '" + (val != null ? val.getClass().getName() : "null") + "' to: '" + val + "'");
			}

			m.invoke(obj, val);
		} catch (InvocationTargetException e) {
			String msg = String.format(MSG_FAILED_TO_SET_PROPERTY_ON_CLS_1s_2s_3s, propName, val, objClass);
			if (e.getMessage() != null) {
				msg += ". Message: '" + e.getMessage() + "'.";
			}
			logger.warn(msg, e);
			throw new ConfigException(msg, e);
		} catch (Exception e) {
			String msg = String.format(MSG_FAILED_TO_SET_PROPERTY_ON_CLS_1s_2s_3s, propName, val, objClass);
			if (val != null && val.toString().matches(".*\\s$"))
				msg += " This error could be caused by whitespace at the end of the value.";
			logger.warn(msg);
			throw new ConfigException(msg, e);
		}
	}

	/**
	 * Editors are tried first and URI second, and anything else yields null instead of an error.
	 */
	private static Object convert(Object val, Class type) throws URISyntaxException, Exception {
		PropertyEditor editor;

		editor = findEditor(type);

		if (editor != null) {
			editor.setAsText(val.toString());
			return editor.getValue();
		} else if (type == URI.class) {
			return new URI(val.toString());
		} else {
			// unsupported type: no exception here, the value is passed on as null
			return null;
		}
	}

	/**
	 * Falls back to findEnumEditor when PropertyEditorManager has no editor or throws, so enum
	 * types count as settable.
	 */
	private static PropertyEditor findEditor(Class type) {
		PropertyEditor editor = null;
		try {
			logger.debug("Attempt to find PropertyEditor for type= " + type.getName());
			editor = PropertyEditorManager.findEditor(type);
		} catch (Exception e) {
			logger.debug("First attempt to find PropertyEditor for type= " + type.getName() + ", Exception: " + e);

		}
		if (editor == null) {
			// try specific case of enum
			editor = findEnumEditor(type);
		}
		logger.debug("Done searching for PropertyEditor for type= " + type.getName() + ": " + editor);
		return editor;
	}

	/**
	 * Any failure while constructing EnumPropertyEditor is treated as "no editor" and returns
	 * null.
	 */
	protected static PropertyEditor findEnumEditor(Class type) {
		PropertyEditor editor = null;
		try {
			logger.debug("Second attempt to find PropertyEditor for type= " + type.getName());
			editor = new EnumPropertyEditor<>(type);
		} catch (Exception e) {
			// cannot cast to enum or not enum type
			logger.debug(" ...Exception finding PropertyEditor for type= " + type.getName() + ": " + e);
		}
		logger.debug(" ...Result of second attempt to find PropertyEditor for type= " + type.getName() + ": " + editor);
		return editor;
	}

	/**
	 * Mirrors convert in the other direction: setValue then getAsText, with a URI taken as its
	 * toString text.
	 */
	private static String convertToString(Object val, Class type) throws URISyntaxException, Exception {
		PropertyEditor editor;

		editor = findEditor(type);

		if (editor != null) {
			editor.setValue(val);
			return editor.getAsText();
		} else if (type == URI.class) {
			return ((URI) val).toString();
		} else {
			return null;
		}
	}

	/**
	 * For example, SET with "gg.handler.h1.maxSize" gives "setMaxSize". A dot at index 0 is not
	 * treated as a separator, and GET always builds a "get" name, never an "is" name.
	 */
	private String propertyToMethod(MethodType setOrGet, String prop) {
		int i = prop.lastIndexOf('.');
		String s = i > 0 ? prop.substring(i + 1) : prop;
		// note: first char is at index 0
		s = s.substring(0, 1).toUpperCase(Locale.ENGLISH) + s.substring(1);
		s = setOrGet + s;
		return s;
	}

	/**
	 * Names are compared ignoring case, and the first match in getMethods order wins. That order
	 * is unspecified, so which of two overloaded setters is chosen is not fixed; later matches are
	 * only logged.
	 */
	private Method findMethod(MethodType setOrGet, String propName) {
		String mName = propertyToMethod(setOrGet, propName);
		Method retMethod = null;

		// find function and invoke
		Method[] allMethods = objClass.getMethods();
		for (int i = 0; i < allMethods.length; i++) {
			Method method = allMethods[i];
			if (method.getName().equalsIgnoreCase(mName)) {
				// matches
				Class[] params = method.getParameterTypes();
				switch (setOrGet) {
					case SET:
						// for set, we have only one arg
						if (params.length == 1 && isSettableType(params[0])) {
							if (retMethod == null) {
								retMethod = method;
							} else if (logger.isWarnEnabled()) {
								logger.warn("more than one SET method found for property '" + propName + "': " + method);
							}
						}
						break;
					case GET:
						Class retType = method.getReturnType();
						// for get, no args and the return type must be settable
						if (params.length == 0 && isSettableType(retType)) {
							if (retMethod == null) {
								retMethod = method;
							} else if (logger.isWarnEnabled()) {
								logger.warn("more than one GET method found for property '" + propName + "': " + method);
							}
						}
						break;

					default:
						assert (false) : "Only setters and getters are supported for property types";
				}
			}
		}
		return retMethod;
	}

	/**
	 * Decides which accessors loadProperties, isGetter, isSetter and findMethod consider. A type
	 * qualifies if findEditor (including the enum fallback) finds an editor, or if it is URI or
	 * Boolean.
	 */
	private static boolean isSettableType(Class clazz) {

		if (clazz == null)
			return false;

		boolean canSet = false;

		if (findEditor(clazz) != null) {
			canSet = true;
		} else if (clazz == URI.class) {
			// URI values are converted directly
			canSet = true;
		} else if (clazz == Boolean.class) {
			canSet = true;
		}
		return canSet;
	}
}
