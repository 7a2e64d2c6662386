package com.tangosol.util.filter;

import com.tangosol.util.Base;
import com.tangosol.util.Filter;

/**
 * Stand-in for the cache server's equals filter: accepts a value when the named no-argument
 * method (e.g. "getId") returns something equal to the given value.
 */
public class EqualsFilter implements Filter {
    private final String methodName;
    private final Object value;

    public EqualsFilter(String methodName, Object value) {
        this.methodName = methodName;
        this.value = value;
    }

    @Override
    public boolean evaluate(Object target) {
        if (target == null) {
            return false;
        }
        try {
            return Base.equals(target.getClass().getMethod(methodName).invoke(target), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot call " + methodName + " on " + target.getClass().getName(), e);
        }
    }
}
