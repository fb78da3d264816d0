package com.lanlerex.motobrake;

/**
 * Command keywords written over MLDP. Callers append space-separated arguments, as in "ldBrkP 0 "
 * plus a hex pattern.
 */
public class MBCommands {

	// System Commands
	public static final String SYS_INFO = "sysinfo"; 		// system information
	public static final String CHECK_KEY = "checkKey";  	// check key
	public static final String HELP = "help";				// display help on screen

	// Unit Settings Commands
	public static final String BT = "bt";					// bluetooth setting
	public static final String DEBUG = "dbg";				// setting debug level
	public static final String SEN_LEVEL = "senLevel";		// sensor level setting
	public static final String OUT_BRIGHT = "outBright";	// out bright setting
	public static final String BRK_FLASH = "brkFlash";		// brake flash setting
	
	// LED Setting Commands
	public static final String TAIL = "tail";				// tail setting
	public static final String STROBE = "strobe";			// strobe setting
	public static final String LOAD_ACC_PATT = "ldAccP";	// change acc ptn  
	public static final String LOAD_BRK_PATT = "ldBrkP";	// change brake ptn  
	public static final String LOAD_TAIL_PATT = "ldTailP";	// change tail ptn
	public static final String ACC_SET = "accSet";			// acc LEDs setting
	public static final String BRK_SET = "brkSet";			// brk LEDs setting
	public static final String TL_SET = "tlSet";			// tail LEDs setting
	
	/**
	 * All members are static constants, so an instance carries no state.
	 */
	public MBCommands() {
		
	}
}
