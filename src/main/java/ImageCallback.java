/**
 * Lifecycle, visibility, update and key hooks, plus painting through an ImageBank instance.
 */
public interface ImageCallback {
    void enter();
    
    void leave();
    
    void hide();
    
    void show();
    
    void update();
    
    void keyReleased(int keyCode);
    
    void keyPressed(int keyCode);
    
    void paint(ImageBank bank);
}
