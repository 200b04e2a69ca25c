package androidx.databinding;

/**
 * The app's binding component (the data binding compiler's output, written here since the build
 * runs no such compiler): the app declares no instance binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
