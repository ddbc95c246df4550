/**
 * 对象状态类 - 保存游戏对象的若干整数状态
 * 
 * 功能说明：
 * - 三个整数字段和一个长度为4的整数数组
 */
final class ObjectState {

    int[] values;
    int typeId;
    int timer;

    int flags;


    /**
     * Allocates the four-slot values array; the other fields start at zero.
     */
    ObjectState(GameWorld world) {
        this.values = new int[4];
    }
}
