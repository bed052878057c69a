package cn.nj.suberbtechoa.widget.pulltorefresh;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The header and/or footer of a PullToRefreshBase, as handed out by getLoadingLayoutProxy, so a
 * caller can change them all at once.
 */
public class LoadingLayoutProxy {

    private final LinkedHashSet<LoadingLayout> mLoadingLayouts = new LinkedHashSet<LoadingLayout>();

    void addLayout(LoadingLayout layout) {
        if (layout != null) {
            mLoadingLayouts.add(layout);
        }
    }

    public Collection<LoadingLayout> getLayouts() {
        return mLoadingLayouts;
    }
}
