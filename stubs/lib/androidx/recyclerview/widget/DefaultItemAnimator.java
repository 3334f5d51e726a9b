// Stand-in for androidx.recyclerview.widget.DefaultItemAnimator (AndroidX recyclerview, not served
// by any registry): the item animator a RecyclerView is given; this stand-in shows changes at once,
// without animation.
package androidx.recyclerview.widget;

public class DefaultItemAnimator extends RecyclerView.ItemAnimator {
}
