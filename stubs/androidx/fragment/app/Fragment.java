// Stand-in for androidx.fragment.app.Fragment: the framework Fragment, so the host Activity's
// FragmentManager (getFragmentManager(), <fragment> tags) gives it its lifecycle.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
