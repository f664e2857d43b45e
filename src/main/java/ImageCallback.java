public interface ImageCallback {
    void pause();
    
    void resume();
    
    void hide();
    
    void show();
    
    void update();
    
    void setState(int state);
    
    void setIndex(int index);
    
    void setRenderer(ImageBank bank);
}
