import java.util.Random;

import javax.microedition.lcdui.Image;

/// <summary>
    /// 底层封装图形、随机数、资源加载及调试输出
    /// </summary>
    public final class GraphicsUtil
    {
        private static boolean debug = true;
        private static Random random = new Random();

        /// <summary>生成随机整数</summary>
        public static int randomInt(int max)
        {
            int raw = random.nextInt();
            int higherIndex = (raw >>> 16) & 0x0000FFFF;
            // This takes the high 16 bits (0..65535) and divides by 65535/max + 1. For max=5 the
            // divisor is 13108, and 65535 maps to 4, so the result is always below max. A max of 0
            // throws.
            return higherIndex / (0xFFFF / max + 1);
        }

       /// <summary>加载 PNG 图片</summary>
       public static final Image loadImage(String name)
        {
            Image image = null;
            try
            {
                // The name is taken relative to the jar root, and ".png" is appended. For example,
                // "a/b" becomes "/a/b.png".
                image = Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
            }
            catch (Exception e)
            {
                if (debug)
                    e.printStackTrace();
            }
            return image;
        }

        /// <summary>设置绘图裁剪区域</summary>
        public static final void setClip(int x, int y, int w, int h)
        {
            Game.graphics.setClip(x, y, w, h);
        }

        public static final void drawImage(Image image, int x, int y, int anchor)
        {
            try
            {
                // The image is drawn at x, y using the given anchor.
                Game.graphics.drawImage(image, x, y, anchor);
            }
            catch (Exception e)
            {
                if (debug)
                    e.printStackTrace();
            }
        }

        public static final void drawRegion(Image image, int srcX, int srcY, int srcW, int srcH, int transform, int destX, int destY, int anchor)
        {
            try
            {
                // The region is drawn with the given transform and anchor.
                Game.graphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, destX, destY, anchor);
            }
            catch (Exception e)
            {
                if (debug)
                    e.printStackTrace();
            }
        }

        /// <summary>设置绘制颜色</summary>
        public static final void setColor(int rgb)
        {
            Game.graphics.setColor(rgb);
        }

        /// <summary>填充矩形</summary>
        public static final void fillRect(int x, int y, int w, int h)
        {
            // The fill starts at x, y.
            Game.graphics.fillRect(x, y, w, h);
        }

    }
