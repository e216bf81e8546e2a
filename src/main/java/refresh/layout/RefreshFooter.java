package refresh.layout;

/**
 * 刷新底部接口
 */
public interface RefreshFooter extends RefreshHeader {

    /**
     * 设置是否加载到底
     */
    boolean setNoMoreData(boolean noMoreData);

}
