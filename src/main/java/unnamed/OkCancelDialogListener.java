package unnamed;

/**
 * 一个点击对话框ok,cancel按钮的监听
 *
 */

public interface OkCancelDialogListener {
    /**
     *
     * @param dialogId 用于识别是哪一个对话框
     * @param which 点击的按钮
     */
    void onDialogOkCancelResult(int dialogId, int which);

}
