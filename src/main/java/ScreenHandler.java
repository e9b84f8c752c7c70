import javax.microedition.lcdui.Canvas;

/**
 * Abstract game screen.
 */
public interface ScreenHandler {
    /**
     * Change state.
     *
     * @param id state id
     */
    public void onState(int id);

    /**
     * Draw this screen.
     *
     * @param dc canvas to draw on
     */
    public void onPaint(Canvas dc);

    /**
     * Update this screen.
     */
    public void onUpdate();

    /**
     * Key was pressed.
     *
     * @param code the key code
     */
    public void onKey(int code);

    /**
     * Pointer was pressed.
     *
     * @param x point on axis.
     * @param y point on axis.
     */
    public void onPointer(int x, int y);

    /**
     * Read a record from a buffer.
     *
     * @param buffer data to read from
     * @param tag record tag
     * @return count of bytes read
     */
    public int readChunk( byte[] buffer, int tag );
}
