/**
 * Text layout state: current and pending text (both empty), 110 per-character widths, line metrics
 * and start point.
 */
final class TextBuffer {
    String text = "";
    String pendingText = "";
    int length;
    int[] charWidths = new int[110];
    int lineCount;
    int lineHeight;
    boolean wrapped;
    int startX;
    int startY;

    TextBuffer(Renderer2 renderer) {
    }
}
