/*
 * TreeSet that compares to other sets element by element in sorted order, like words letter by
 * letter. The first differing element decides, a set that is a prefix of the other sorts first,
 * and a null set counts as empty.
 */
package com.brinodex.chat.util;

import java.util.Iterator;
import java.util.TreeSet;

public class ComparableTreeSet<E extends Comparable> extends TreeSet<E> implements Comparable<ComparableTreeSet<E>>
{
    @Override
    public int compareTo(ComparableTreeSet<E> that)
    {
        if (that == this) return 0;
        // alphabetical
        if (that == null || that.isEmpty()) return this.isEmpty() ? 0 : 1;
        Iterator<E> i1 = this.iterator();
        Iterator<E> i2 = that.iterator();
        while (i1.hasNext()) {
            E o1 = i1.next();
            if (!i2.hasNext()) return 1;
            E o2 = i2.next();
            int result = o1.compareTo(o2);
            if (result != 0) return result;
        }
        return (i2.hasNext()) ? -1 : 0;
    }
}
