package cn.nj.suberbtechoa.widget.banner.listener;

/**
 * Told which banner picture was tapped (0 for the first).
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
