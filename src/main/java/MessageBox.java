/*
 * Draws text boxes with MIDP Graphics: a white label with a border above the point x, y, and a
 * two-line panel across the bottom of the screen. The panel shows str[page] and str[page+1], and
 * page is a static field shared by every caller. wrapText cuts a string into 9-character pieces
 * that drawPanel can show two at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {

	int  x, y;

	public Image font;
	
	public static int page=0;
	
	//给label加边框
	public final void drawLabel(String s,Graphics g1) {
		g1.setColor(0xffffff);
		g1.fillRect(x, y-Game.font.getHeight()-4, Game.font.stringWidth(s)+4, Game.font.getHeight()+4);
		g1.setColor(0x000000);
		g1.drawRect(x, y-Game.font.getHeight()-4, Game.font.stringWidth(s)+4, Game.font.getHeight()+4);
		g1.drawString(s, x+3, y-Game.font.getHeight()-2, 0);
	}
	
	
	//画对话框
	public static void drawPanel(String[] str,Graphics g1) {
		
		g1.setColor(0xffffff);
		g1.fillRect(0, Game.height-(Game.fontHeight<<1)-4, Game.width,(Game.fontHeight<<1)+4);
		
		g1.setColor(0x00000);
		g1.drawRect(0, Game.height-(Game.fontHeight<<1)-4, Game.width,(Game.fontHeight<<1)+4);
		
		g1.setColor(0x0000ff);
		g1.drawRect(2, Game.height-(Game.fontHeight<<1)-2, Game.width-4, Game.fontHeight<<1);
		
		g1.setColor(0x00000);
		// With an odd count, the second line is skipped when page is the last index.
		if(str.length%2==0){
			g1.drawString(str[page], 8, Game.height-(Game.fontHeight<<1)-2, 0);
			g1.drawString(str[page+1], 8, Game.height-Game.fontHeight-2, 0);
		}else{
			g1.drawString(str[page], 8, Game.height-(Game.fontHeight<<1)-2, 0);
			if(page!=str.length-1){
				g1.drawString(str[page+1], 8, Game.height-Game.fontHeight-2, 0);
			}
		}
	
	}
	//字符串按每9个字符分割放入数组里面
	public static String[] wrapText(String s,int width) {
		int len=s.length();
	
		int c_num;
		// For example, 20 characters give 20/9+1 = 3 pieces: 0..9, 9..18 and 18..20.
		if(len%9==0){
			c_num=len/9;
		}else{
			c_num=len/9+1;
		}
		String[] tpString=new String[c_num];
		for(int i=0;i<tpString.length;i++){
			if(len%9!=0&&i==tpString.length-1){
				tpString[i]=s.substring(i*9,len);
			}else{
				tpString[i] =s.substring(i*9,(i+1)*9);
			}		
		}
		return tpString;
	}
}
