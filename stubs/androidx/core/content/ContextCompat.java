// Stand-in for androidx.core.content.ContextCompat: system services looked up by class.
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {

    private ContextCompat() {
    }

    /**
     * The system service of the given class, or null when the context has none.
     */
    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
