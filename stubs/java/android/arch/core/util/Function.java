// Stand-in for android.arch.core.util.Function of the architecture components (not served by any
// reachable registry): the mapping that Transformations.map applies.
package android.arch.core.util;

public interface Function<I, O> {
    O apply(I input);
}
