package com.hp.ov.portal.util;

/**
 * Defines a class for obtaining a snapshot of memory usage.
 * To report a change in memory usage used the reportDifference
 * method. e.g.
 * 
 *   void someMethod() {
 *      final MemoryUsage initialMemory = new MemoryUsage("myMethodName", "on entry");
 *      ...
 *      final MemoryUsage endMemory = new MemoryUsage("myMethodName", "on exit");
 *      
 *      MemoryUsage.reportDifference(Logging.VERBOSE, "myModule", initialMemory, endMemory);
 *   }
 *   
 *
 * This can be used to identify if a particular piece a functionality is
 * literally eating all available memory.
 */
public final class MemoryUsage  {

    /** the module identifier making use of memory */
    private String module;
    
    /** the prompt making use of memory, perhaps an on entry/exit prompt */
    private String prompt;
    
    /** the total amount of memory */
    private long totalMem;
    
    /** the amount of free memory */
    private long freeMem;
    
    /** Timestamp the snapshot is taken (in millis since 1/1/1970) */
    private long timestamp;
    
	/** Defines the constructor for the class.
	 *  The constructor will record the current state of memory usage.
	 * @param module
     * @param prompt 
	 */
	public MemoryUsage(String module, String prompt) {
	    init(module, prompt);
	}
	
	/** initialise an existing instance */
	private void init(String module, String prompt) {
	    this.module = module;
	    this.prompt = prompt;
	    Runtime runtime=Runtime.getRuntime();
	    // Both figures are bytes; total is the heap the JVM has reserved now, not the most it may
	    // grow to.
	    totalMem=runtime.totalMemory();
	    freeMem=runtime.freeMemory();
	    timestamp=System.currentTimeMillis();
	}
	
	/** the usage snap shot timestamp in millis, comparing two timestamps will
	 * help identify over zealous memory consumption over time
	 */
	public long getTimestamp() {
	    return timestamp;
	}
	
	/** the usage snap shot total memory, may increase over time
	 */
	public long getTotal() {
	    return totalMem;
	}
	
	/** the usage snapshot total memory free, may decrease over time
	 */
	public long getFree() {
	    return freeMem;
	}
	
	/** the usage snapshot memory used, may increase over time
	 *  compute as total memory minus the total free memory
	 */
	public long getUsed() {
	    // E.g. total 200 and free 50 give 150 used.
	    return totalMem-freeMem;
	}
	
	/** the usage snapshot memory percentage in use, may increase over time
	 *  compute as 100*(total memory minus the total free memory) / total memory
	 */
	public double getPercentageInUse() {
	    double result = totalMem-freeMem;
	    // The product is taken in double, so no long overflow; total 200 and free 50 give 75.0.
	    result = (100*result)/totalMem;
	    return result;
	}
	
	public String getPrompt(boolean withTimestamp) {
	    // load up the prompt and timestamp
	    if(withTimestamp) {
	        // Formatted as prompt[timestamp], e.g. "on entry[1000]".
	        return prompt + "[" +timestamp+ "]";
	    } else {
	        return prompt;
	    }
	}
	
	public String getModule() {
	    return module;
	}
	
	/** provide a string prompt using the module and timestamp
	 */
	public String toString() {
	    StringBuffer sb = new StringBuffer();
	    sb.append(getModule());
	    sb.append(" - ");
	    sb.append(getPrompt(true));
	    sb.append(": total=");
	    sb.append(getTotal());
	    sb.append(" used=");
	    sb.append(getUsed());
	    return sb.toString();
	}
	
	/** report the memory usage to the logger using minimal 
	 * string concatenation
	 */
	public void logUsage(final int level) {
	    final StringBuffer sb = new StringBuffer();
		sb.append(getPrompt(true));
		sb.append(":");
		sb.append(" total=");
		sb.append(getTotal());
		sb.append(" used=");
		sb.append(getUsed());
        sb.append(" free="); 
        sb.append(getFree());
        sb.append(" percentInUse=");
        sb.append(getPercentageInUse());
        sb.append("%");
        Logging.println(level, module+".memoryUsage", sb.toString());
	}
	
	/** report the difference in memory usage between two points
	 * @param reportLevel - using one of the Logging constants
	 * @param module - identified the module performing the memory
	 * usage measurements
	 * @param initialMemory - usage snap shot on entry to the point
	 * of interest
	 * @param endMemory - usage snap shot on exit from the point
	 * of interest
	 */
	public static void reportDifference(final int reportLevel, final String module,
	        final MemoryUsage initialMemory, final MemoryUsage  endMemory) {
        // The message is built only when the level is enabled, so disabled reporting does no
        // string work.
        if (Logging.atLevel(reportLevel)) {
            final StringBuffer debugMsg = new StringBuffer();
            debugMsg.append("    initialMemory: ");
            debugMsg.append( initialMemory.toString() );
            debugMsg.append("\n    endMemory: ");
            debugMsg.append( endMemory.toString() );
            debugMsg.append("\n    change: ");

            // Only used memory is compared; a negative change means usage fell, e.g. after a
            // garbage collection between snapshots. Growth in total heap is not reported.
            final long usedMemoryChange = endMemory.getUsed() - initialMemory.getUsed();
            debugMsg.append(usedMemoryChange);
            
            Logging.println(reportLevel, module, debugMsg.toString());
        }
	}
}
