package com.pelvofen.atg.util.template.velocity;

/**
 * Null checks for templates, available in every template context as {@code $null}. With strict
 * references on, rendering a null value fails, so templates test values first, e.g.
 * {@code #if($null.isNull($col.value))NULL#else$col.value#end} or {@code $null.ifNull($v, "")}.
 */
public class NullTool {

    /** @return true if o is null */
    public boolean isNull(Object o) {
        return o == null;
    }

    /** @return true if o is not null */
    public boolean isNotNull(Object o) {
        return o != null;
    }

    /** @return o, or dflt if o is null */
    public Object ifNull(Object o, Object dflt) {
        return o != null ? o : dflt;
    }
}
