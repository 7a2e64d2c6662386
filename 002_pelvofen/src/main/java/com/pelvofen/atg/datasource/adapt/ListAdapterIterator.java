package com.pelvofen.atg.datasource.adapt;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.meta.MetaData;

import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * List iterator over a list of data elements which returns each element wrapped
 * in an adapter, built using the given {@link com.pelvofen.atg.datasource.meta.MetaData}
 * and {@link com.pelvofen.atg.datasource.DsConfiguration}.
 *
 * Subclasses implement <code>get(int)</code> in a manner such as:
 * <pre>
 *   ListAdapterIterator&lt;..., ...&gt; ret = new ListAdapterIterator&lt;..., ...&gt;(..., list, meta, conf) {
 *       protected ... get(int index)
 *       {
 *           ...&lt;construct adapter for current location&gt;...;
 *           return ...;
 *       }
 *   };
 * </pre>
 *
 * NOTE: This class is analogous to <code>java.util.AbstractList.ListItr</code>,
 * except that it uses a DsAdapter to wrap the list elements.
 */
public abstract class ListAdapterIterator<DATA, ADP extends DsAdapter<DATA>> extends AdapterIterator<DATA, ADP>
    implements ListIterator<ADP>
{
    /**
     * Construct iterator beginning from the first element of the list.
     */
    public ListAdapterIterator(List<DATA> list, MetaData meta, DsConfiguration conf)
    {
        this(0, list, meta, conf);
    }

    /**
     * Construct iterator beginning at index <code>index</code>.
     */
    public ListAdapterIterator(int index, List<DATA> list, MetaData meta, DsConfiguration conf)
    {
        super(list, meta, conf);
        // The index is not range-checked and must be within 0..size(). Past the end, hasNext stays
        // true while next throws NoSuchElementException.
        cursor = index;
    }

    public boolean hasPrevious()
    {
        return cursor != 0;
    }

    public ADP previous()
    {
        checkForComodification();
        try
        {
            // Cursor and lastRet change only after get succeeds. At cursor 0, get(-1) is expected
            // to throw IndexOutOfBoundsException, which becomes NoSuchElementException.
            int i = cursor - 1;
            ADP previous = get(i);
            cursor = i;
            lastRet = i;
            return previous;
        }
        catch (IndexOutOfBoundsException e)
        {
            checkForComodification();
            throw new NoSuchElementException();
        }
    }

    public int nextIndex()
    {
        return cursor;
    }

    public int previousIndex()
    {
        return cursor - 1;
    }

    public void set(ADP e)
    {
        // set needs a preceding next or previous, with no remove or add since then.
        if (lastRet == -1)
        {
            throw new IllegalStateException();
        }
        checkForComodification();

        try
        {
            // Assumes that DATA object is lower-level object of the ADP wrapper.
            list.set(lastRet, e.getData());
            expectedCount = size();
        }
        catch (IndexOutOfBoundsException ex)
        {
            throw new ConcurrentModificationException();
        }
    }

    public void add(ADP e)
    {
        checkForComodification();

        try
        {
            // Assumes that DATA object is lower-level object of the ADP wrapper.
            list.add(cursor++, e.getData());
            // The cursor has already moved past the inserted element, so next returns the element
            // that followed it. Resetting lastRet means set and remove need another next or
            // previous first.
            lastRet = -1;
            expectedCount++;
        }
        catch (IndexOutOfBoundsException ex)
        {
            throw new ConcurrentModificationException();
        }
    }
}
