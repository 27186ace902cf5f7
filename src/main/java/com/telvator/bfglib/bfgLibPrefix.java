package com.telvator.bfglib;

/**  
  * These constants are used to retain accurate version information within the library.  */
public class bfgLibPrefix
{
	/**
	 * Places major in the top byte, then minor, revision and build; each part is masked to its low
	 * 8 bits, so a value of 256 becomes 0.
	 */
	private static int BFGLIB_VERSION_MAKER(int major, int minor, int revision, int build)
	{
		// For example, 5,5,0,0 gives 5<<24 plus 5<<16, that is 83886080 + 327680 = 84213760, or
		// 0x05050000. Comparing the ints orders versions correctly only while major stays below
		// 128, since a higher major sets the sign bit and makes the result negative.
		return ((((major) & 0xff) << 24) | (((minor) & 0xff) << 16) | (((revision) & 0xff) << 8) | ((build) & 0xff));
	}

	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_5_5_0_0.  */
	public static int BFGLIB_VERSION_5_5_0_0 = BFGLIB_VERSION_MAKER(5,5,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_5_4_0_0.  */
	public static int BFGLIB_VERSION_5_4_0_0 = BFGLIB_VERSION_MAKER(5,4,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_5_3_0_0.  */
	public static int BFGLIB_VERSION_5_3_0_0 = BFGLIB_VERSION_MAKER(5,3,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_5_2_1_0.  */
	public static int BFGLIB_VERSION_5_2_1_0 = BFGLIB_VERSION_MAKER(5,2,1,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_5_2_0_0.  */
	public static int BFGLIB_VERSION_5_2_0_0 = BFGLIB_VERSION_MAKER(5,2,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_5_1_0_1.  */
	public static int BFGLIB_VERSION_5_1_0_1 = BFGLIB_VERSION_MAKER(5,1,0,1);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_5_1_0_0.  */
	public static int BFGLIB_VERSION_5_1_0_0 = BFGLIB_VERSION_MAKER(5,1,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_5_0_0_0.  */
	public static int BFGLIB_VERSION_5_0_0_0 = BFGLIB_VERSION_MAKER(5,0,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_4_1_0_0.  */
	public static int BFGLIB_VERSION_4_1_0_0 = BFGLIB_VERSION_MAKER(4,1,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_4_0_0_0.  */
	public static int BFGLIB_VERSION_4_0_0_0 = BFGLIB_VERSION_MAKER(4,0,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_3_1_0_0.  */
	public static int BFGLIB_VERSION_3_1_0_0 = BFGLIB_VERSION_MAKER(3,1,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_3_0_0_0.  */
	public static int BFGLIB_VERSION_3_0_0_0 = BFGLIB_VERSION_MAKER(3,0,0,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_2_1_0_1.  */
	public static int BFGLIB_VERSION_2_1_0_1 = BFGLIB_VERSION_MAKER(2,1,0,1);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_2_2_1_0.  */
	public static int BFGLIB_VERSION_2_2_1_0 = BFGLIB_VERSION_MAKER(2,2,1,0);
        
	/**  
	  * Version bfgLibPrefix.BFGLIB_VERSION_CURRENT.  */
	public static int BFGLIB_VERSION_CURRENT = bfgLibPrefix.BFGLIB_VERSION_5_5_0_0;
}
