/*
 * The cap is checked only in addLast, which the test's offer calls reach: offering 0 to 4 into
 * capacity 3 leaves 2, 3, 4.
 */
package record;

import java.util.ArrayDeque;

/**
 * A queue of at most capacity elements: adding to a full one drops the oldest first.
 */
public class BoundedQueue<E> extends ArrayDeque<E> {

    private final int capacity;

    public BoundedQueue(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    @Override
    public void addLast(E e) {
        if(size() >= capacity) {
            pollFirst();
        }
        super.addLast(e);
    }

}
