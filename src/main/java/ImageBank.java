/*
 * Loads PNG images on demand, either sliced from one packed resource through an offset table or
 * read from separate numbered files, and wraps a Graphics and its DirectGraphics for drawing.
 * Images are decoded lazily when first measured or drawn, and stay in the public array until
 * released. The packed buffer survives between loads only while caching is on. setGraphics must
 * run before any drawing or colour call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageBank {
    public Image[] images;
    
    private Graphics graphics;
    private DirectGraphics directGraphics;
    private boolean cacheEnabled;
    private byte[] imageData;
    /**
     * Holds count + 1 entries; image k spans bytes frameOffsets[k] up to frameOffsets[k + 1] of
     * imageData, so the last entry is the packed data's total length.
     */
    private int[] frameOffsets;
    
    public ImageBank(short size) {
        this.images = new Image[size];
        this.loadOffsets();
    }
    
    // image.dat starts with a count followed by count + 1 byte offsets into the packed PNG data
    private void loadOffsets() {
        try {
            DataInputStream dis;
            // If the resource is absent, frameOffsets stays null and every image falls back to its
            // own PNG file.
            if ((dis = SaveStore.openResource("/image.dat")) != null) {
                int i = dis.readInt() + 1;
                this.frameOffsets = new int[i];
                for (int j = 0; j < i; j++)
                    this.frameOffsets[j] = dis.readInt();
                dis.close();
            }
        } catch (Exception ignored) {}
    }
    
    public final void loadImage(int index) {
        // Uses /<index>.png when there is no table, the index has no slice, or its slice is empty;
        // offsets {0, 120, 120} give image 0 120 packed bytes while image 1 loads from /1.png.
        if (frameOffsets == null || index >= frameOffsets.length - 1 || frameOffsets[index + 1] - frameOffsets[index] <= 0)
            try {
                images[index] = Image.createImage("/" + index + ".png");
            } catch (Exception ignored) {}
        else {
            loadImageData();
            images[index] = Image.createImage(imageData, frameOffsets[index], frameOffsets[index + 1] - frameOffsets[index]);
            // Without caching the buffer is freed after each decode, so the next packed image
            // rereads the whole resource.
            if (!cacheEnabled) imageData = null;
        }
    }
    
    private Image getImage(int index) {
        if (images[index] == null) loadImage(index);
        return images[index];
    }
    
    public final int getImageWidth(int index) {
        return getImage(index).getWidth();
    }
    
    public final int getImageHeight(int index) {
        return getImage(index).getHeight();
    }
    
    public final void releaseImage(int index) {
        images[index] = null;
    }
    
    public final void releaseAll() {
        for (int i = 0; i < images.length; i++) images[i] = null;
    }
    
    public final void setGraphics(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
    }
    
    public final void drawImage(int index, int x, int y) {
        graphics.drawImage(getImage(index), x, y, 0);
    }
    
    public final void drawImageClipped(int index, int clipX, int clipY, int clipW, int clipH, int x, int y) {
        setClip(clipX, clipY, clipW, clipH);
        drawImage(index, clipX + x, clipY + y);
    }
    
    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }
    
    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }
    
    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }
    
    public final void resetClip() {
        // Widens the clip to a fixed 1000 by 1000 area from the current origin instead of
        // restoring an earlier clip.
        graphics.setClip(0, 0, 1000, 1000);
    }
    
    public final void setColorRgb(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }
    
    public final void setColor(int color) {
        graphics.setColor(color);
    }
    
    public final void setArgbColor(int color) {
        directGraphics.setARGBColor(color);
    }
    
    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
    
    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }
    
    /**
     * Draws part of an image into a clip with x and y relative to the clip corner; transform 1
     * mirrors horizontally, 2 vertically, and other nonzero values only set the clip.
     */
    public final void drawImageRegion(int index, int clipX, int clipY, int clipW, int clipH, int x, int y, int transform) {
        setClip(clipX, clipY, clipW, clipH);
        
        if (transform == 0) {
            drawImage(index, clipX + x, clipY + y);
            return;
        }
        
        // w and h are the room left from the image's offset to the clip's right and bottom edges.
        int w = clipW - x;
        int h = clipH - y;
        
        if (w < 0 || h < 0) return;
        
        int imgW = getImageWidth(index);
        int imgH = getImageHeight(index);
        
        if (-x > imgW || -y > imgH) return;
        
        // Negative offsets crop leading pixels: clipX 10, clipW 50, x -5, imgW 40 give w 55, srcX
        // 5, srcW 35, and case 1 draws at 10 - 40 + 55 = 25, ending at the clip's right edge 60.
        int srcX = x < 0 ? -x : 0;
        int srcY = y < 0 ? -y : 0;
        int srcW = x < 0 || imgW < w ? imgW - srcX : w;
        int srcH = y < 0 || imgH < h ? imgH - srcY : h;
        
        switch (transform) {
            default:
                break;
            case 1: {
                int drawX = (x < 0 || imgW < w ? clipX - imgW + w : clipX);
                int drawY = (y < 0 ? clipY : clipY + y);
                graphics.drawRegion(getImage(index), srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR, drawX, drawY, 0);
                break;
            }
            case 2: {
                int drawX = (x < 0 ? clipX : clipX + x);
                int drawY = (y < 0 || imgH < h ? clipY - imgH + h : clipY);
                graphics.drawRegion(getImage(index), srcX, srcY, srcW, srcH, Sprite.TRANS_MIRROR_ROT180, drawX, drawY, 0);
                break;
            }
        }
    }
    
    public final void drawImageFlipped(int index, int x, int y, int flip) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // The caller's clip is saved, opened for the flipped draw, then restored; flip values
        // outside 0 to 2 draw nothing.
        resetClip();
        
        switch (flip) {
            default:
                break;
            case 0:
                drawImage(index, x, y);
                break;
            case 1:
                directGraphics.drawImage(getImage(index), x, y, 0, DirectGraphics.FLIP_HORIZONTAL);
                break;
            case 2:
                directGraphics.drawImage(getImage(index), x, y, 0, DirectGraphics.FLIP_VERTICAL);
                break;
        }
        
        setClip(clipX, clipY, clipW, clipH);
    }
    
    public final void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
        if (cacheEnabled) loadImageData();
        else this.imageData = null;
    }
    
    private void loadImageData() {
        if (imageData == null) {
            DataInputStream dis = null;
            try {
                // Rereads the offset table before the bytes, then sizes the buffer from its last
                // entry.
                if ((dis = SaveStore.openResource("/image.dat")) != null) {
                    int i = dis.readInt() + 1;
                    frameOffsets = new int[i];
                    for (int j = 0; j < i; j++)
                        frameOffsets[j] = dis.readInt();
                    imageData = new byte[frameOffsets[i - 1]];
                    dis.read(imageData);
                }
            } catch (Exception ignored) {}
            // Closing has its own try so it is attempted even after a read failure.
            try {
                dis.close();
            } catch (Exception ignored) {}
        }
    }
}
