/*
 * Keeps a stack of Move nodes over Connection2 events; each pushed Move is built from the event
 * plus, unless the stack is empty, the current top Move. peekEvent reads the top's move and
 * topMatches asks its hasFlag.
 */
package unnamed;

public final class   UndoHistory {
    public ObjectStack stack = new ObjectStack();

    public final void push( Connection2 event) {
        stack.push(topNode() == null ? new Move(event) : new Move(event, topNode()));
    }

    private final Move topNode() {
        if (stack.isEmpty()) {
            return null;
        }

        return (Move) stack.peek();
    }

    public final Connection2 peekEvent() {
        Move node;

        if ( (node = topNode()) == null) {
            return null;
        }
        return node.move;
    }

    public final void pop() {
        stack.pop();
    }

    public final int size() {
        return stack.size;
    }

    public final boolean topMatches( Square square )
    {
     Move node;

     if ( ( node = topNode()) == null ) return false;

     return node.hasFlag(square);
    }


}
