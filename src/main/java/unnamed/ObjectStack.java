/*
 * An array-backed LIFO stack in which size counts the items and is also the index of the next free
 * slot in items. It starts with 30 slots and grows by 10 whenever a push overflows. peek and pop
 * return null when the stack is empty, so a pushed null reads the same as an empty stack.
 */
package unnamed;

/** A General purpose Stack class for objects  */
public final class   ObjectStack {


    public Object[] items;
    public int size;
    
    private int growStep = 10;

    public ObjectStack() {
        this(30);
    }

    private ObjectStack(int initialSize) {
        size = 0;
        items = new Object[initialSize];
    }

    public final boolean isEmpty() {
        if (size == 0) {
            return true;
        }

        return false;
    }

    /* returns the top object without removing it */
    public final Object peek() {
        if (isEmpty()) {
            return null;
        } else {
            return items[size - 1];
        }
    }

    public final Object pop() {
        if (!isEmpty()) {
            Object obj = items[--size];
            items[size] = null; // remove reference
            return obj;
        }
        return null;
    }

    public final void push(Object obj) {
        // Overflow is detected by the bounds exception: the 31st push fails at index 30, grows the
        // array to 40 slots and retries.
        try {
            items[size] = obj;
            size++;
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            grow();
            push(obj);
        }
    }

    private final void grow() {
        Object[] newItems = new Object[items.length + growStep];

        System.arraycopy(items, 0, newItems, 0, size);

        items = newItems;
    }

}
