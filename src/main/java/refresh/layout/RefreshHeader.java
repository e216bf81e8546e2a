package refresh.layout;

import app.transfer.listener.RefreshStateListener;

import android.view.View;

import com.scwang.smart.refresh.layout.constant.SpinnerStyle;

/**
 * 刷新头部接口
 */
public interface RefreshHeader extends RefreshStateListener {

    /**
     * 获取刷新头部视图
     */
    View getView();

    /**
     * 获取刷新头部变换效果
     */
    SpinnerStyle getSpinnerStyle();

    /**
     * 从布局生成之后，布局显示之前 用于开始初始化操作
     */
    void onInitialized(RefreshLayout refreshLayout, int height, int maxDragHeight);

    /**
     * Header拖动回调
     * @param percent 当前的刷新高度百分比，相对RefreshContent
     * @param offset 当前的刷新高度，相对RefreshContent
     * @param height Header当前的高度
     */
    void onMoving(float percent, int offset, int height);

    /**
     * 当用户松手后，回弹定位过程中
     * @param percent 回弹比率，偏移量和最大距离的比率，1.0与value同时为当前最大Header高度
     * @param value 刷新高度百分比，相对RefreshContent
     * @param boundedDragOffset 刷新高度，相对RefreshContent
     * @param extendHeight Header最大拉伸高度（maxDragHeight-headerHeight）
     */
    void onReleasing(boolean isDragging, float percent, int value, int boundedDragOffset, int extendHeight);

    /**
     * 开始动画时被触发
     * @param layout RefreshContent
     * @param headHeight 刷新高度
     * @param extendHeight Header最大拉伸高度（maxDragHeight-headerHeight）
     */
    void onStartAnimator(RefreshContent layout, int headHeight, int extendHeight);

    /**
     * 松开手指进入刷新时被触发
     * @param layout RefreshContent
     * @param headHeight Header高度
     * @param extendHeight 扩展高度
     */
    void onReleased(RefreshContent layout, int headHeight, int extendHeight);

    /**
     * 整个刷新动作完成时被触发
     * @param layout RefreshContent
     * @param success 数据是否成功刷新或加载
     * @return 完成动作延迟 （回调开始结束动画，返回值决定整个动画时长）
     */
    int onFinish(RefreshContent layout, boolean success);

    /**
     * 设置 主题颜色
     * @param colors 主题颜色
     */
    void setPrimaryColors(int... colors);

    /**
     * 是否支持水平拖动
     */
    boolean isSupportHorizontalDrag();
}
