package android.databinding;

/**
 * The component handed to every generated binding. None of this project's binding adapters is an
 * instance method, so the component carries no adapter getters.
 */
public interface DataBindingComponent {
}
