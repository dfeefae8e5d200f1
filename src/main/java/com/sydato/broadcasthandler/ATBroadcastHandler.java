/*
 * Bridges Android broadcasts to callers that poll static getters. InitBroadcastHandler builds a
 * receiver, Activate registers it for the running-info action, and each delivered intent becomes a
 * JSON string stored under its event name. SendIntent and SendMachineInfoRequest broadcast through
 * the same stored context, so a request sent while the receiver is registered comes back to it as
 * an echo. All state is static and shared, so the class serves one receiver at a time. Results are
 * read back through JSONResponse, LastIntentAction and LastJSONResponseString.
 */
package com.sydato.broadcasthandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ATBroadcastHandler {
	
	public static final String TAG = "ATBCHANDLER";
	
	private static Context appContext;
	private static BroadcastReceiver mReceiver;
	/**
	 * Until the first intent arrives, LastIntentAction returns "" and LastJSONResponseString
	 * returns "{}".
	 */
	private static String lastEvent = "";
	private static String lastResponse = "{}";
	
	/**
	 * Holds one JSON string per event name; each new intent for the same event overwrites the
	 * previous entry.
	 */
	private static Map<String, String> actionResponses;

    public static final String ACTION_ANPLUS_RUNNING_SETTING = "com.anplus.running.ctrl";
    public static final String ACTION_ANPLUS_RUNNING_INFO = "com.anplus.running.info";
	public static final String ANPLUS_KEY_RUNNING_CTRL = "anplus_string_running_ctrl_json";
	public static final String ANPLUS_KEY_RUNNING_INFO = "anplus_string_running_info_json";
	public static final String MACHINE_INFO_REQUEST = "com.anplus.machine.info.get";
	public static final String MACHINE_INFO_RESPONSE = "com.anplus.machine.info.response";
	
	/**
	 * Must run before Activate, Shutdown, SendIntent or JSONResponse, which use appContext,
	 * mReceiver and actionResponses unchecked. Calling it again clears stored responses and
	 * unregisters the previous receiver before replacing it.
	 */
	public static void InitBroadcastHandler(Context appCtx) {
		Shutdown();
		actionResponses = new HashMap<String, String>();
		appContext = appCtx;
		Log.i(TAG, "[Java] broadcaster init");
		// Captured once per init, so every timestamp is milliseconds since this init, not
		// wall-clock time.
		final long initTime = System.currentTimeMillis();
		mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
        		long millis = System.currentTimeMillis() - initTime;
        		String json = "{}";
        		lastEvent = intent.getAction();                
                // machine info requests and responses are marked by an extra rather than by the action
                if(intent.hasExtra(MACHINE_INFO_REQUEST))
                {
                		lastEvent = MACHINE_INFO_REQUEST;
                }
                else if(intent.hasExtra(MACHINE_INFO_RESPONSE))
                {
                	lastEvent = MACHINE_INFO_RESPONSE;
                }
        		switch(lastEvent)
        		{
        			case MACHINE_INFO_RESPONSE:
        			{
        				Log.i(TAG, "[Java] got a machine response");
        				// The response JSON travels as the value of the extra whose key is
        				// MACHINE_INFO_RESPONSE.
        				json = intent.getStringExtra(ATBroadcastHandler.MACHINE_INFO_RESPONSE);
        				lastResponse = json;
        				Log.i(TAG, json);
        				break;
        			}
        			case MACHINE_INFO_REQUEST:
        			{
        				Log.i(TAG, "[Java] broadcaster machine.info.get echo - ignoring");
        				// Our own request carries an empty extra value, so its echo is recorded as
        				// "{}" plus a timestamp.
        				json = "{}";
        				lastResponse = json;
        				break;
        			}
        			case ACTION_ANPLUS_RUNNING_INFO: {
        				json = intent.getStringExtra(ATBroadcastHandler.ANPLUS_KEY_RUNNING_INFO);
        				lastResponse = json;
        				break;        			}
        			default: {
        				json = "{}";
        				lastResponse = json;
        				break;
        			}
        		}
        		// Example: 1500 ms after init, a response extra of {"a":1} is stored as that
        		// object with a "timestamp" field of 1500. If the text cannot be parsed, the stack
        		// trace is printed and lastResponse keeps the unparsed text.
        		try
        		{
	        			JSONObject jObject  = new JSONObject(lastResponse);
	        			jObject.put("timestamp", millis);
	        			lastResponse = jObject.toString();	
        		} catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        		// Stored after timestamping, so JSONResponse and LastJSONResponseString return the
        		// same text for the latest event.
        		actionResponses.put(lastEvent, lastResponse);
            }
        };
	}
	
	public static void Activate() {
		Log.i(TAG, "[Java] receiver registered");
		IntentFilter filter = new IntentFilter();
		// Only this action is in the filter, so machine-info messages must arrive under it and are
		// told apart by their extras.
		filter.addAction(ACTION_ANPLUS_RUNNING_INFO);
		appContext.registerReceiver(mReceiver, filter);
	}
	
	public static void Shutdown() {
        // mReceiver is not cleared, so a repeat call unregisters again. Android then throws
        // IllegalArgumentException for a receiver that is not registered, and that exception is
        // only printed.
        if (mReceiver != null) 
        {
        		try 
        		{
        			appContext.unregisterReceiver(mReceiver);
        		} catch(IllegalArgumentException e)
        		{
        			e.printStackTrace();
        		}
        }
	}
		
	public static void SendMachineInfoRequest() {
		// Uses the filtered action, so an active receiver also gets this broadcast and records it
		// under MACHINE_INFO_REQUEST.
		SendIntent(ACTION_ANPLUS_RUNNING_INFO, MACHINE_INFO_REQUEST);
	}
	
	public static void SendIntent(String action, String extra) {
		Log.i(TAG, "[Java] sending command: " + action + " with extra " + extra);
		Intent i = new Intent(action);
		// Only the key's presence matters, so the value is empty; a null extra sends the bare
		// action.
		if(extra != null) i.putExtra(extra, "");
		appContext.sendBroadcast(i);
    }
	
	public static String JSONResponse(String action) {
		// Unseen events give "{}", matching what the receiver records for unknown actions.
		if(actionResponses.containsKey(action)) return actionResponses.get(action);
		return "{}";
	}
	
	public static String LastIntentAction() {
		return lastEvent;
	}
	
	public static String LastJSONResponseString() {
		return lastResponse;
	}
	
	public static void logger() {
		Log.i(TAG, "[Java] static logger");
	}
	
	public void Logger() {
		Log.i(TAG, "[Java] instance logger");
	}
	
}
