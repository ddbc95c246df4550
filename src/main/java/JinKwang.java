/*
 * MIDlet entry point that builds one GameCore canvas and keeps itself in a static singleton before
 * forwarding lifecycle calls. startApp notifies the canvas and then makes it current on the
 * Display, and pauseApp forwards hideNotify to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JinKwang extends MIDlet {
    private Display display;
    private GameCore canvas;
    private static JinKwang instance = null;

    /**
     * 싱글톤 인스턴스 가져오기
     */
    public static JinKwang getInstance() {
        return instance;
    }

    public JinKwang() {
        instance = this;
        canvas = new GameCore(this);
        this.display = Display.getDisplay(this);
    }

    public void startApp() {
        this.canvas.showNotify();
        this.display.setCurrent(this.canvas);
    }

    public void pauseApp() {
        this.canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
