/*
 * Callback contract for changes to boxes, the images inside each box, and headers, addressed by
 * index. Box changes come in two forms: one with the box's string id and one with the index only.
 */
package unnamed;

public interface BoxEventListener {

    void onNotifyBoxChanged(int boxIndex, String boxId);

    void onRemoveHeaderListenerRequest(String boxId);

    void onImageAddedAnimationRequest(int headerIndex);

    void onNotifyBoxInserted(int boxIndex);

    void onNotifyBoxRemoved(int boxIndex);

    /**
     * Pairs with onNotifyBoxRemoved, giving listeners a call before the removal happens.
     */
    void onNotifyBeforeBoxRemoved(int boxIndex);

    void onBoxAnimationRequest(int boxIndex);

    void onNotifyBoxChanged(int boxIndex);

    void onNotifyImageInserted(int boxIndex, int imageIndex);

    void onNotifyImageRemoved(int boxIndex, int imageIndex);

    void onNotifyHeaderChanged(int headerIndex);

    void onNotifyHeaderRemoved(int headerIndex);

    void onNotifyHeaderInserted(int headerIndex);
}
