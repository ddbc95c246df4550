/**
 * 选择状态类 - 保存列表选择和滚动的状态
 */
final class SelectionState {
    boolean enabled;
    int itemCount;
    int selected;
    int scrollTop;

    int visibleCount;

    /**
     * Sets nothing, so every field starts at false or zero.
     */
    SelectionState(Renderer2 renderer) {
    }
}
