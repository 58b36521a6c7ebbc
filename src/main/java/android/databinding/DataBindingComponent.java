package android.databinding;

/**
 * Stands in for the DataBindingComponent the data binding compiler generates for the app: the
 * app's layouts use no instance binding adapters, so it has no members.
 */
public interface DataBindingComponent {
}
