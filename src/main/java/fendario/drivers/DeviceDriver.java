/*
 * Abstracts the handset services the game uses: vibration, image loading, backlight control and
 * binding the game instance.
 */
package fendario.drivers;

import javax.microedition.lcdui.Image;

import unnamed.GameBase;

public interface DeviceDriver
{
	public void vibrate(int frequency, long duration);
	public Image loadImage(String filename);
	public void setGame(GameBase gb);
	public void setLights(int rgb, int percent);		
}
