/*
 * Holds device-level helpers. One returns a device identifier that is kept in memory and in
 * SharedPreferenceUtil so it stays the same across calls and launches. Others convert between dp
 * and pixels using the display density, and read the default display's pixel size. One reports
 * whether the CPU lists the "armeabi-v7a" ABI. The rest print density values for debugging.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Arrays;

public class DeviceUtil {

	/**
	 * Cached for the life of the process after the first getUDID call.
	 */
	private static String UDID;

	public static String getUDID(Context context) 
	{
		if (UDID != null) 
		{
			return UDID;
		}

		// Stored under the "udid" key; an empty string means none has been saved.
		UDID = SharedPreferenceUtil.getString("udid", "");

		if (UDID == null || UDID.length() <= 0) 
		{
			// A new ID is made only when none is stored, and it is saved at once so later launches
			// read the same value.
			UDID = new DeviceUuidFactory(context).getDeviceUuid().toString();
			SharedPreferenceUtil.putValue("udid", UDID);
			SharedPreferenceUtil.save();
		}
		return UDID;
	}

	public static int convertDpToPixel(float dp, Context context){
	    // The scale is densityDpi / 160; at 480 dpi, 10 dp gives 30 px, and the int cast truncates
	    // 10.5 to 10.
	    return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	public static float convertPixelsToDp(float px, Context context){
	    // Inverse of convertDpToPixel, kept as a float so no precision is lost; 30 px at 480 dpi
	    // gives 10 dp.
	    return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}
	
	public static int getScreenWidth(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		return metrics.widthPixels;
	}
	
	public static int getScreenHeight(Context context)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		
		return metrics.heightPixels;
	}

    public static boolean checkABISupported(){
        // Stays false unless one of the device's ABIs matches an entry in expectedABI, ignoring
        // case.
        boolean isSupported = false;
        String[] expectedABI = new String[]{
                "armeabi-v7a"
        };
        System.out.println("Supported CPU arch: "+ System.getProperty("os.arch"));
        // API 21 and later list all ABIs in SUPPORTED_ABIS; older releases expose only CPU_ABI and
        // CPU_ABI2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Note : If you add any architecture support in library then register it here.
            System.out.println("SUPPORTED_ABIS : " + Arrays.toString(Build.SUPPORTED_ABIS));
            for (String neededABI : expectedABI) {
                for (String soFileABI : Build.SUPPORTED_ABIS)
                    if (neededABI.equalsIgnoreCase(soFileABI))
                    {
                        isSupported = true;
                        // Leaves only the inner loop; the outer loop goes on over expectedABI, but
                        // the flag cannot turn false again.
                        break;
                    }
            }
        } else {
            System.out.println("CPU_ABI : "+ Build.CPU_ABI + ", CPU_ABI2 : "+Build.CPU_ABI2);
            for(String ABI : expectedABI){
                if(ABI.equalsIgnoreCase(Build.CPU_ABI) || ABI.equalsIgnoreCase(Build.CPU_ABI2)) {
                    isSupported = true;
                    break;
                }
            }
        }
        return isSupported;
    }

    public static void getDPIofDevice(Context context){
        // densityDpi is dots per inch, e.g. 480, and density is that divided by 160, e.g. 3.0;
        // this method only prints them.
        int density = context.getResources().getDisplayMetrics().densityDpi;
        float density2 = context.getResources().getDisplayMetrics().density;

        System.out.println("DPI: "+density+", Density: "+density2);
    }

}
