package unnamed;

import fendario.drivers.DeviceDriver;
import fendario.drivers.FullscreenDriver;

public class DriverFactory
{
	public static DeviceDriver driver = null;
    
    /**
     * Picks a driver once and caches it. Each vendor class is probed first, so a missing API
     * throws and falls through to the next choice, ending with FullscreenDriver.
     */
    public static DeviceDriver getDriver() 
    {
    	if(driver != null) return driver;
    	
    	// Get driver associated to the phone
    	try 
    	{
        	// Check whether the Nokia UI API exists
        	Class.forName("com.nokia.mid.ui.DirectGraphics");
            driver = (DeviceDriver)Class.forName("fendario.drivers.NokiaDriver").newInstance();
    	} 
    	catch (Exception e) 
    	{
        	try 
			{
            	// Check whether the Siemens API exists
            	Class.forName("com.siemens.mp.ui.Image");
            	driver = (DeviceDriver)Class.forName("fendario.drivers.SiemensDriver").newInstance();
        	} 
			catch (Exception ee) 
			{
            	// Any other device
               	driver = new FullscreenDriver();
        	}
    	}
    	return driver;
    }
}
