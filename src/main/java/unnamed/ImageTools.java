/*
 * Loads images through the device driver that DriverFactory picks and caches on first use. It
 * resizes images with clipped drawImage copies in two fixed-point passes, one column at a time and
 * then one row at a time, and never reads pixel arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTools
{
    public static final Image loadImage(String path)
    {
        return DriverFactory.getDriver().loadImage(path);
    }
    
    public static Image scaleImage(Image original, int newWidth, int newHeight, boolean clip)
    {
        int originalWidth = original.getWidth();
        int originalHeight = original.getHeight();
        // The work image is tall enough for both sizes. The original is drawn against its bottom
        // edge (offset adj), so in the row pass each destination row copies from a row at or below
        // itself, and going top to bottom that row has not been overwritten yet.
        int height = java.lang.Math.max(originalHeight,newHeight);
        Image scaled = Image.createImage(newWidth,height);
        
        //Scale horizontally, one column at a time.
        int scaleX = (newWidth > originalWidth) ? (( originalWidth<<12) / newWidth) : ((((originalWidth+1)<<12) - 1) / newWidth);
        
        Graphics g = scaled.getGraphics();
        int adj = height-originalHeight;
        for(int index = 0; index < newWidth; index ++)
        {
			// scaleX is source width per destination column in 12-bit fixed point. For 10 to 20
			// pixels it is 2048, so column 5 takes source column 2.
			int onePixel = ((index * scaleX) >> 12);            
            g.setClip(index, 0, 1, height);
            g.drawImage(original, index - onePixel, adj, Graphics.TOP | Graphics.LEFT);
        }
        
        //Scale vertically, one row at a time.
        int scaleY = (newHeight > originalHeight) ? ((originalHeight<<12) / newHeight) : ((((originalHeight+1)<<12) - 1) / newHeight);

        for(int index = 0; index < newHeight; index ++)
        {
            int onePixel = adj + ((index * scaleY) >> 12);
            g.setClip(0, index, newWidth, 1);
            g.drawImage(scaled,0,index - onePixel, Graphics.TOP | Graphics.LEFT);
        }
        
        //Finally, clip the image.
        if(clip && (scaled.getWidth() != newWidth || scaled.getHeight() != newHeight))
        {
	        // Width already equals newWidth, so this copy only trims the extra rows left over when
	        // the image was shrunk vertically.
	        Image newScaled = Image.createImage(newWidth,newHeight);
    	    Graphics g2 = newScaled.getGraphics();
        	g2.drawImage(scaled, 0, 0, Graphics.LEFT | Graphics.TOP);
            scaled = newScaled;
        }
        
        return scaled;
    }
}
