// Stand-in for androidx.viewbinding (no registry here serves it): only what
// databinding/ActivityShopBinding uses.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: holds the views of one inflated layout. */
public interface ViewBinding {
    /** The layout's own top-level view. */
    @NonNull
    View getRoot();
}
