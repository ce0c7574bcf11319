import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: shows image 0 at the top left and the current level's texts wrapped under it.
 * run() is the tick in which the keys are counted.
 */
class GameScreen extends GameCanvas implements Runnable {

    public volatile boolean running = false;

    public void onStart() {
        textFont = Font.getDefaultFont();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < currentTexts.length; i++)
            sb.append(currentTexts[i] + "\n");
        wrapText(sb.toString(), getWidth());
    }

    public void run() {
        while (running) {
            updateKeys();
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        Image image = loadImage(0);
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.setFont(textFont);
        for (int i = 0; i < wrappedLines.size(); i++)
            g.drawString((String) wrappedLines.elementAt(i), 0,
                    image.getHeight() + i * textFont.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
}
