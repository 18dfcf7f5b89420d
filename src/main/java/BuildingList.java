public final class BuildingList
{
    // array that holds data
    public Object[] items;
    // count of items in the list
    public int count;
    
    /** Constructs a list with the specified initial capacity. */
    public BuildingList(int capacity)
    {
        // A capacity of zero or less falls back to 10.
        if (capacity <= 0)
        {
            capacity = 10;
        }
        this.items = new Object[capacity];
        this.count = 0;
    }

    /**
     * Size of the list
     * @return number of non-null items
     */
    public int size() 
    {
        // This counts non-null slots over the whole array, not count, so added null items are not
        // counted.
        int size = 0;
        for (int i=0; i<items.length; i++) 
        {
            if (items[i] != null) 
            {
                size++;
            }
            
        }
        return size;
    }

    /** Removes the object at the specified position. */
    public final int remove(int index)
    {
        // Returns -1 for an index outside 0..count-1 and 0 on success.
        if (index >= count || index < 0)
        {
            return -1;
        }
        int n;
        if ((n = count - index - 1) > 0)
        {
            // Shifts the tail left. For example, with count 4, removing index 1 copies 2 items.
            System.arraycopy(this.items, index + 1, this.items, index, n);
        }
        this.count--;
        // The freed last slot is cleared so size stays correct.
        this.items[this.count] = null;
        return 0;
    }

    /** Returns the object at the specified index. */
    public Object get(int index)
    {
        // Indices from count up to the array length return null.
        return items[index];
    }

    /** Adds a new object at the end of this list. */
    public final void add(Object o)
    {
        int minCapacity = this.count + 1;
        if (minCapacity > this.items.length)
        {
            grow(minCapacity);
        }
        this.items[this.count++] = o;
    }

    private void grow(int minCapacity)
    {
        int oldCapacity = this.items.length;
        Object[] oldData = this.items;
        // Capacity doubles, but never to less than minCapacity.
        int newCapacity = oldCapacity * 2;
        if (newCapacity < minCapacity)
        {
            newCapacity = minCapacity;
        }
        this.items = new Object[newCapacity];
        System.arraycopy(oldData, 0, this.items, 0, this.count);
    }
}
