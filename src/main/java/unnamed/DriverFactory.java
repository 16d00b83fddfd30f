package unnamed;

import fendario.drivers.DD;
import fendario.drivers.ED;

public class DriverFactory
{
	public static DD driver = null;
    
    public static DD getDriver() 
    {
    	if(driver != null) return driver;
    	
    	// Get driver associated to the phone
    	try 
    	{
        	// Check whether the Nokia UI API exists
        	Class.forName("com.nokia.mid.ui.DirectGraphics");
            driver = (DD)Class.forName("fendario.drivers.ND").newInstance();
    	} 
    	catch (Exception e) 
    	{
        	try 
			{
            	// Check whether the Siemens API exists
            	Class.forName("com.siemens.mp.ui.Image");
            	driver = (DD)Class.forName("fendario.drivers.SD").newInstance();
        	} 
			catch (Exception ee) 
			{
            	// Any other device
               	driver = new ED();
        	}
    	}
    	return driver;
    }
}
