/*
 * Finds the app-specific storage directories on the device and decides which sit on removable
 * storage, for use as download locations. ListDownloadFolders checks by reflection whether
 * getExternalFilesDirs and isExternalStorageRemovable exist, then classifies each returned
 * directory. It caches the paths in downloadableFolders and the verdicts in pathIsExternal, which
 * IsExternal reads, so IsExternal answers false until a scan has run. SetDownloadRepository
 * separately picks one repository path, preferring a directory outside primary storage, and
 * creates that folder on its first call. All state is static.
 */
package com.sydato.downloadersupport;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;

public class DownloaderSupport {

    private static final String TAG = "ICDLUNITYJAVA";
    
    private static String[] downloadableFolders;
    private static HashMap<String, Boolean> pathIsExternal = new HashMap<String, Boolean>();
    
    private static boolean CHECKED_DISK_API;
    private static boolean CHECKED_NETWORK_API;
    private static boolean DOWNLOAD_REPO_SET; 
    private static boolean HAS_DISK_API;
    private static boolean HAS_EXTERNAL_API;
    private static boolean HAS_NETWORK_API;
    
    private static String downloadRepo;
    private static File repoFolder;
    private static File tempDirectory;
    
    private static final long MEGA_BYTE = 1048576;
    
    public DownloaderSupport()
    {
        Log.i(TAG, "[Java] downloader support class init");
    }
    
    public static boolean IsExternal(String path)
    {
	    	// True only when this exact path string was recorded as external; unknown paths,
	    	// including ones that differ by a trailing slash, give false.
	    	if(pathIsExternal.containsKey(path)) return pathIsExternal.get(path) != null && pathIsExternal.get(path) == true;
	    	return false;
    }
    
    public static String[] ListDownloadFolders(Context c)
	{
		if(c == null) return null;
		// A non-empty earlier result is returned without rescanning, and pathIsExternal keeps the
		// verdicts from that scan; a null or empty result triggers a fresh scan.
		if(downloadableFolders != null && downloadableFolders.length > 0) 
		{
			return downloadableFolders;
		}
		// Reset so a rescan does not mix its verdicts with stale ones.
		pathIsExternal = new HashMap<String, Boolean>();
		downloadableFolders = null;
	        if(!CHECKED_DISK_API)
	        {
		        	// probe the storage APIs available on this device
		        	try {
		              // Existence is only probed here; the method is later called directly, not
		              // through the Method object.
		              Context.class.getMethod("getExternalFilesDirs", String.class);
		              HAS_DISK_API = true;
		            } catch (NoSuchMethodException e) {
		              Log.i(TAG, "No 'getExternalFilesDirs' method on this device, find another way");
		              HAS_DISK_API = false;
		            }
		        	try {
		        			Environment.class.getMethod("isExternalStorageRemovable", File.class);
		        			HAS_EXTERNAL_API = true;
		        	} catch (NoSuchMethodException e)
		        	{
		                Log.i(TAG, "No 'isExternalStorageRemovable' method on this device, cannot confirm SD card mode");
		              HAS_EXTERNAL_API = false;
		        	}
		        	if(HAS_DISK_API)
		        	{
			        	try {
								File[] downloadLocs = c.getExternalFilesDirs(null);
								for (File externalDir : downloadLocs) 
				            {
								    	// getExternalFilesDirs returns null for a volume that is
								    	// currently unavailable, so null entries are logged rather
								    	// than dereferenced.
								    	Log.i(TAG, externalDir != null ? "  - Listing external dirs of " + downloadLocs.length + ": - " + externalDir.getPath()
								    			: "  - Listing external dirs of " + downloadLocs.length + ": - "+ "null repo"
								    			);
								}
								Log.i(TAG, " - Processing paths...");
								if(HAS_EXTERNAL_API)
								{
				        		    for (File externalDir : downloadLocs) 
						            {
								       if(externalDir != null)
								       {
								            // The platform call decides when available; the else
								            // branch below falls back to matching path strings.
								            boolean isExternal = Environment.isExternalStorageRemovable(externalDir);
								            Log.i(TAG, "   - " + externalDir.getPath() + " is " + (isExternal ? "external" : "internal"));
								            pathIsExternal.put(externalDir.getPath(), isExternal);	
								        } 
								        else
								        {
								        	        Log.i(TAG, "   - ignoring null rep [HAS_EXTERNAL_API = true]");
								        }
						        }
								}
								else
								{
						        			final String primaryExternalDir = c.getExternalFilesDir(null).getPath();
						        		final String SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE");
						        		final String EXTERNAL_SD_CARD = System.getenv("EXTERNAL_SDCARD_STORAGE");
						        		String[] externalPaths = new String[] { SECONDARY_STORAGE, EXTERNAL_SD_CARD };
						        		// Paths inside the primary app directory or containing
						        		// "storage/emulated/0/" are forced to internal, whatever
						        		// the environment variables matched.
						        		String[] internalPaths = new String[] { primaryExternalDir, "storage/emulated/0/" };
						        		
						        		for (File externalDir: downloadLocs)
						        		{
					        			    if(externalDir != null)
					        			    {
							        			boolean check = false;
							        			// Example: with SECONDARY_STORAGE
							        			// "/storage/sdcard1", the dir
							        			// "/storage/sdcard1/Android/data/p/files" matches
							        			// and hits no exclusion, so it is external. The
							        			// primary dir contains itself, so it is internal.
							        			for(int i = 0; i< externalPaths.length; i++)
							        			{
							        				if(externalPaths[i] != null) check |= externalDir.getPath().contains(externalPaths[i]);
							        			}
							        			for(int i = 0; i < internalPaths.length; i++)
							        			{
							        				check &= !externalDir.getPath().contains(internalPaths[i]);
							        			}
							        			Log.i(TAG, "   - " + externalDir.getPath() + " is " + ( check ? "external" : "internal"));
							        			pathIsExternal.put(externalDir.getPath(), check);
						        			}
					        			    else
					        			    {
					        			    	Log.i(TAG, "   - ignoring null rep [HAS_EXTERNAL_API = false]");
					        			    }
					        		}
							}
							// Taken from the map keys, so the order is unspecified and null
							// directories are absent. If an exception occurs before this line,
							// downloadableFolders stays null.
							downloadableFolders = pathIsExternal.keySet().toArray(new String[pathIsExternal.keySet().size()]);
				        	} catch(Exception e)
						{
						  Log.i(TAG, "Unable to do SD card check, check stack: ");
						  e.printStackTrace();
						}
		        	}
	        }
	        // Null when the disk API is missing or the scan failed.
	        return downloadableFolders;
	}
	

    public static void SetDownloadRepository(Context c, String appPath)
    {
    	    Method externalDirsMethod = null;
    	    Method externalIsRemovableMethod = null;
    	    // The primary external files directory plus appPath is the fallback if no other
    	    // directory qualifies.
    	    String initialPath = c.getExternalFilesDir(null).getPath();
    	    downloadRepo = joinPath(initialPath, appPath);
        Log.i(TAG, "Default file path (internal disk, external folder): " + downloadRepo);
        try {
          externalDirsMethod = Context.class.getMethod("getExternalFilesDirs", String.class);
        } catch (NoSuchMethodException e) {
          Log.i(TAG, "No External files method on this device, find another way");
        }
    	    try {
    	    		externalIsRemovableMethod = Environment.class.getMethod("isExternalStorageRemovable", File.class);
    	    } catch (NoSuchMethodException e)
    	    {
              Log.i(TAG, "No 'isExternal' method on this device, cannot confirm SD card mode");
    	    }
    	    if(externalDirsMethod != null)
    	    {
	    	    	try {
	    	    		final String SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE");
	    	    		final String EXTERNAL_SD_CARD = System.getenv("EXTERNAL_SDCARD_STORAGE");
	    	    		String[] externalPaths = new String[] { SECONDARY_STORAGE, EXTERNAL_SD_CARD };
	    	    		// This captures the default downloadRepo, so the primary app path is
	    	    		// excluded from selection.
	    	    		String[] internalPaths = new String[] { downloadRepo, "storage/emulated/0/" };
			    	    	// Every directory that passes overwrites downloadRepo, so the last
			    	    	// passing one wins. Example:
			    	    	// [/storage/emulated/0/Android/data/p/files,
			    	    	// /storage/sdcard1/Android/data/p/files] selects
			    	    	// /storage/sdcard1/Android/data/p/files/appPath. An exception ends the
			    	    	// loop and keeps the choice made so far.
			    	    	for (File externalDir : c.getExternalFilesDirs(null))
				        {
				    			Log.i(TAG, " - External paths: " + externalDir.getPath());
				    			// Starting at true makes the environment-variable matches
				    			// irrelevant; only the exclusions in internalPaths decide.
				    			boolean check = true;
				    			for(int i = 0; i< externalPaths.length; i++)
				    			{
				    				if(externalPaths[i] != null) check |= externalDir.getPath().contains(externalPaths[i]);
				    			}
				    			for(int i = 0; i < internalPaths.length; i++)
				    			{
				    				check &= !externalDir.getPath().contains(internalPaths[i]);
				    			}
				    			if(check)
				    			{
					    			// The reflection probe only gates this log message; selection
					    			// does not depend on it.
					    			if(externalIsRemovableMethod != null) Log.i(TAG, "Using: " + externalDir.getPath() + "\nIt is " + (Environment.isExternalStorageRemovable(externalDir) ? "external" : "internal"));
					    			downloadRepo = joinPath(externalDir.getPath(), appPath);
				    			}
			        	}
	    	    } catch(Exception e)
	    	    {
	    	      Log.i(TAG, "Unable to do SD card check, check stack: ");
	    	      e.printStackTrace();
	    	    }
    	    }
    	    
    	    Log.i(TAG, "Final Download path prioritizing external: " + downloadRepo);

    	    // Only the first call creates the folder and sets DOWNLOAD_REPO_SET. Later calls
    	    // update downloadRepo but keep repoFolder and the flag from that first call.
    	    if(repoFolder == null)
    	    {
    	    	repoFolder = new File(downloadRepo);
    	    	try {
	    	    	if (!repoFolder.exists()) {
	                // If we fail to make our directory, it's a problem.
	                if (!repoFolder.mkdir()) {
	                    throw new IOException("Unable to create temp folder at " + repoFolder.getPath());
	                }
	            }
	    	    	DOWNLOAD_REPO_SET = true;
    	    	} catch (Exception e)
    	    	{
    	    		DOWNLOAD_REPO_SET = false;
    	    		e.printStackTrace();
    	    	}
    	    }
    }
    
    private static String joinPath(String start, String end) {
        // Example: start "/a/files" and end "maps" give "/a/files/maps".
        File endFile = new File(new File(start), end);
        return endFile.getPath();
    }
    
    public static void logger() {
		Log.i(TAG, "[Java] static logger");
	}
	
}
