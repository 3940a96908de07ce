/*
 * Implements several two-argument fold steps over context elements, with opcode choosing the step
 * at construction. Each case casts the accumulator (first) and the current element (second) to the
 * types that step expects, so a mismatched opcode and argument pair throws ClassCastException. The
 * steps join element text, merge an element into a context, count elements, pick out thread-bound
 * elements and swap thread-local values.
 */
package unnamed;

public final class ContextFolder implements TwoArgFunction {
    public final int opcode;

    public ContextFolder(int i) {
        this.opcode = i;
    }

    @Override // unnamed.TwoArgFunction
    public final Object invoke(Object first, Object second) {
        int op = this.opcode;
        Object selected = null;
        switch (op) {
            case 0:
                String joined = (String) first;
                ContextElement element = (ContextElement) second;
                // Builds a comma-separated list: the first element gives "A", and the next turns
                // it into "A, B".
                if (joined.length() == 0) {
                    return element.toString();
                }
                return joined + ", " + element;
            case 1:
                ExecutionContext accumulated = (ExecutionContext) first;
                ContextElement added = (ContextElement) second;
                ExecutionContext empty = EmptyContext.EMPTY;
                // Drops any element with the same key, so the added one replaces it rather than
                // appearing twice.
                ExecutionContext remaining = accumulated.withoutKey(added.getKey());
                ExecutionContext result = added;
                if (remaining != empty) {
                    // An interceptor, if present, becomes the first argument of the outer pair;
                    // e.g. accumulated {A, I} plus B gives pair(I, pair(B, A)).
                    InterceptorKey interceptorKey = InterceptorKey.INSTANCE;
                    ContextInterceptor interceptor = (ContextInterceptor) remaining.getElement(interceptorKey);
                    if (interceptor == null) {
                        result = new ContextPair(added, remaining);
                    } else {
                        ExecutionContext rest = remaining.withoutKey(interceptorKey);
                        if (rest == empty) {
                            result = new ContextPair(interceptor, result);
                        } else {
                            result = new ContextPair(interceptor, new ContextPair(added, rest));
                        }
                    }
                }
                return result;
            case 2:
                Boolean flag = (Boolean) first;
                flag.booleanValue();
                ContextElement unusedElement = (ContextElement) second;
                return flag;
            case 3:
                ExecutionContext left = (ExecutionContext) first;
                ContextElement right = (ContextElement) second;
                return left.plus(right);
            case 4:
                ExecutionContext leftContext = (ExecutionContext) first;
                ContextElement rightElement = (ContextElement) second;
                return leftContext.plus(rightElement);
            case 5:
                int count = ((Integer) first).intValue();
                ContextElement skipped = (ContextElement) second;
                // Counts elements; the element itself is not consulted.
                return Integer.valueOf(count + 1);
            case 6:
                ContextElement candidate = (ContextElement) second;
                // Yields the sole thread-bound element when there is exactly one, otherwise a
                // count. Starting from 0, the first match replaces 0 with the element; a second
                // match finds a non-Integer, treats it as 1 and yields 2; a third yields 3.
                if (candidate instanceof ThreadBoundElement) {
                    int threadCount = (first instanceof Integer ? (Integer) first : null) != null ? ((Number) first).intValue() : 1;
                    first = threadCount == 0 ? candidate : Integer.valueOf(threadCount + 1);
                }
                return first;
            case 7:
                ThreadBoundElement existing = (ThreadBoundElement) first;
                ContextElement next = (ContextElement) second;
                // Keeps the first thread-bound element found; later elements never replace it.
                if (existing != null) {
                    selected = existing;
                } else if (next instanceof ThreadBoundElement) {
                    selected = (ThreadBoundElement) next;
                }
                return selected;
            default:
                ThreadValueState state = (ThreadValueState) first;
                ContextElement stateElement = (ContextElement) second;
                if (stateElement instanceof ThreadBoundElement) {
                    ThreadBoundElement threadElement = (ThreadBoundElement) stateElement;
                    ExecutionContext stateContext = state.context;
                    ThreadLocal threadLocal = threadElement.threadLocal;
                    // Installs the element's value in its ThreadLocal and records the prior value
                    // and the element at the same index, so they can be restored in order later;
                    // values and elements must have room for every thread-bound element folded.
                    Object previous = threadLocal.get();
                    threadLocal.set(threadElement.value);
                    Object[] values = state.values;
                    int index = state.index;
                    values[index] = previous;
                    state.index = index + 1;
                    state.elements[index] = threadElement;
                }
                return state;
        }
    }
}
