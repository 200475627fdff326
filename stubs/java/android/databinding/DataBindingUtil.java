// Stand-in for android.databinding.DataBindingUtil of the data-binding runtime (not served by any
// reachable registry). Inflates a layout and binds it through the project's DataBinderMapper,
// which picks the generated binding class from the root view's "layout/<name>_0" tag.
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DataBindingUtil {
    /**
     * This stub has no setDefaultComponent, so the default component is always null here. The
     * library lets an app set one.
     */
    private static DataBindingComponent sDefaultComponent = null;

    private DataBindingUtil() {
    }

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, sDefaultComponent);
    }

    /**
     * Inflates layoutId and returns its binding. When the view is attached to parent, the binding is
     * made for the view the inflation added there.
     */
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
            boolean attachToParent, DataBindingComponent bindingComponent) {
        boolean useChildren = parent != null && attachToParent;
        int startChildren = useChildren ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (!useChildren) {
            return bind(bindingComponent, view, layoutId);
        }
        int added = parent.getChildCount() - startChildren;
        if (added == 1) {
            return bind(bindingComponent, parent.getChildAt(startChildren), layoutId);
        }
        View[] roots = new View[added];
        for (int i = 0; i < added; i++) {
            roots[i] = parent.getChildAt(startChildren + i);
        }
        @SuppressWarnings("unchecked")
        T binding = (T) Mapper.getDataBinder(bindingComponent, roots, layoutId);
        return binding;
    }

    public static <T extends ViewDataBinding> T bind(View root) {
        return bind(root, sDefaultComponent);
    }

    /**
     * Returns the binding of an already bound root, else binds it by the layout its tag names.
     * Throws IllegalArgumentException for a view that is no bindable layout's root.
     */
    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T bind(View root, DataBindingComponent bindingComponent) {
        T binding = (T) ViewDataBinding.getBinding(root);
        if (binding != null) {
            return binding;
        }
        Object tag = root.getTag();
        if (!(tag instanceof String)) {
            throw new IllegalArgumentException("View is not a binding layout");
        }
        int layoutId = Mapper.getLayoutId((String) tag);
        if (layoutId == 0) {
            throw new IllegalArgumentException("View is not a binding layout. Tag: " + tag);
        }
        return (T) Mapper.getDataBinder(bindingComponent, root, layoutId);
    }

    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        return (T) Mapper.getDataBinder(bindingComponent, root, layoutId);
    }

    /**
     * Reaches the project's DataBinderMapper by name: it names every generated binding class, so it
     * compiles only once all of them do, while this runtime must compile before.
     */
    private static final class Mapper {
        private static final Object MAPPER;
        private static final Method GET_LAYOUT_ID;
        private static final Method GET_BINDER;
        private static final Method GET_BINDER_OF_ROOTS;

        static {
            // A failed lookup throws from class initialization. The first use then gives
            // ExceptionInInitializerError, and every later use gives NoClassDefFoundError.
            try {
                Class<?> mapperClass = Class.forName("android.databinding.DataBinderMapper");
                java.lang.reflect.Constructor<?> constructor = mapperClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                MAPPER = constructor.newInstance();
                GET_LAYOUT_ID = mapperClass.getDeclaredMethod("getLayoutId", String.class);
                GET_BINDER = mapperClass.getDeclaredMethod("getDataBinder", DataBindingComponent.class, View.class, int.class);
                GET_BINDER_OF_ROOTS = mapperClass.getDeclaredMethod("getDataBinder", DataBindingComponent.class, View[].class, int.class);
                GET_LAYOUT_ID.setAccessible(true);
                GET_BINDER.setAccessible(true);
                GET_BINDER_OF_ROOTS.setAccessible(true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("android.databinding.DataBinderMapper is not in the build", e);
            }
        }

        static int getLayoutId(String tag) {
            return (Integer) call(GET_LAYOUT_ID, tag);
        }

        static ViewDataBinding getDataBinder(DataBindingComponent component, View root, int layoutId) {
            return (ViewDataBinding) call(GET_BINDER, component, root, layoutId);
        }

        static ViewDataBinding getDataBinder(DataBindingComponent component, View[] roots, int layoutId) {
            return (ViewDataBinding) call(GET_BINDER_OF_ROOTS, component, roots, layoutId);
        }

        private static Object call(Method method, Object... args) {
            try {
                return method.invoke(MAPPER, args);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw new IllegalStateException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
