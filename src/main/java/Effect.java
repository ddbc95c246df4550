/// <summary>
/// 特效状态
/// </summary>
public final class Effect
{
    /**
     * True while the effect is running; start sets it and resets the counters below.
     */
    boolean active; //True表示开启, False表示结束。
    int 
            startX, startY,frame,duration,speed;
    public final void start(boolean enable, int startX, int startY, int dir, int duration, int speed)
    {
		active=true;//开启
		if(active)
		{
			this.startX=startX;
			this.startY=startY;
			// Restarting at zero means each start plays from the first frame.
			frame=0;
			this.duration=duration;
			this.speed=speed;
		}
		}
}
