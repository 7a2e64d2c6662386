package com.pelvofen.atg.datasource.adapt;

import com.pelvofen.atg.datasource.DsConfiguration;
import com.pelvofen.atg.datasource.meta.MetaData;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator over a list of data elements which returns each element wrapped
 * in an adapter, built using the given {@link com.pelvofen.atg.datasource.meta.MetaData}
 * and {@link com.pelvofen.atg.datasource.DsConfiguration}.
 *
 * Subclasses implement {@link #get(int)} in a manner such as:
 * <pre>
 *   AdapterIterator&lt;..., ...&gt; ret = new AdapterIterator&lt;..., ...&gt;(list, meta, conf) {
 *       protected ... get(int index)
 *       {
 *           ...&lt;construct adapter for current location&gt;...;
 *           return ...;
 *       }
 *   };
 * </pre>
 *
 * NOTE: This class is analogous to <code>java.util.AbstractList.Itr</code>,
 * except that it uses a DsAdapter to wrap the list elements.
 */
public abstract class AdapterIterator<DATA, ADP extends DsAdapter<DATA>> implements Iterator<ADP>
{
    /**
     * Index of element to be returned by subsequent call to next.
     */
    protected int cursor = 0;

    /**
     * Index of element returned by most recent call to next or
     * previous. Reset to -1 if this element is deleted by a call
     * to remove.
     */
    protected int lastRet = -1;

    /**
     * The size that the iterator believes that the backing
     * List should have.  If this expectation is violated, the iterator
     * has detected concurrent modification.
     */
    protected int expectedCount;

    protected List<DATA> list;
    protected MetaData meta;
    protected DsConfiguration conf;

    public AdapterIterator(List<DATA> list, MetaData meta, DsConfiguration conf)
    {
        this.list = list;
        this.meta = meta;
        this.conf = conf;
        // The size is fixed at construction. Any change in size made other than through this
        // iterator is then reported as ConcurrentModificationException. Replacing an element
        // directly in the list keeps the size and is not detected.
        this.expectedCount = list.size();
    }

    protected int size()
    {
        return this.list.size();
    }

    protected DATA getData(int index)
    {
        return this.list.get(index);
    }

    /**
     * Get an element of this list of 'DATA's and convert it into an adapted 'ADP' data type.
     * This is analogous to <code>java.util.AbstractList.get(int index)</code>.
     */
    protected abstract ADP get(final int index);

    //
    // Iterator implementation
    //

    public boolean hasNext()
    {
        // Uses != rather than <, so it relies on cursor never passing size().
        return cursor != size();
    }

    public ADP next()
    {
        checkForComodification();
        try
        {
            // get runs before the cursor moves, so a failed get leaves the position unchanged.
            ADP next = get(cursor);
            lastRet = cursor++;
            return next;
        }
        catch (IndexOutOfBoundsException e)
        {
            // An out-of-range index caused by a size change is reported as concurrent
            // modification; otherwise as end of iteration.
            checkForComodification();
            throw new NoSuchElementException();
        }
    }

    public void remove()
    {
        // remove is allowed once per next or previous; lastRet is reset to -1 below.
        if (lastRet == -1)
        {
            throw new IllegalStateException();
        }
        checkForComodification();

        try
        {
            list.remove(lastRet);
            // After next, lastRet is cursor - 1, so cursor steps back and still points at the same
            // following element. After previous, lastRet equals cursor and cursor stays.
            if (lastRet < cursor)
            {
                cursor--;
            }
            lastRet = -1;
            // Keeps the expected size in step with this iterator's own removal.
            expectedCount--;
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new ConcurrentModificationException();
        }
    }

    final void checkForComodification()
    {
        if (size() != expectedCount)
        {
            throw new ConcurrentModificationException();
        }
    }
}
