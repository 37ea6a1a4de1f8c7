// Stand-in for Play services' DataBuffer: the rows of one answer, read by index or in order,
// emptied by release().
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataBuffer<T> implements Iterable<T>
{
    private final List<T> rows;

    public DataBuffer(List<T> rows)
    {
        this.rows = new ArrayList<T>(rows);
    }

    public int getCount()
    {
        return rows.size();
    }

    public T get(int i)
    {
        return rows.get(i);
    }

    public void release()
    {
        rows.clear();
    }

    @Override
    public Iterator<T> iterator()
    {
        return rows.iterator();
    }
}
