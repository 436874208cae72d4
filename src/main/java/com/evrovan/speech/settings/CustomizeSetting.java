/*
 * Process-wide static settings: a location, written by the SemMananger constructor and read by
 * OnlineSemClient on each request, and a maximum audio time that defaults to 30.
 */
package com.evrovan.speech.settings;

public class CustomizeSetting
{

    private static int maxAudioTime = 30;
	private static double longitude = 116.33;
	private static double latitude = 39.99;
    public static double getLatitude()
    {
		return latitude;
	}
    public static double getLongitude()
    {
		return longitude;
	}
    public static int getMaxAudioTime()
    {
        return maxAudioTime;
    }
    public static void setLatitude(double lat){
    	latitude = lat;
    }
    public static void setLongitude(double logi){
    	longitude = logi;
    }
    public static void setMaxAudioTime(int time)
    {
        maxAudioTime = time;
    }
    

}
