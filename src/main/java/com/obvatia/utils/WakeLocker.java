/*
 * Shares one partial wake lock between acquire, release and acquireThenReleaseAt; it is created
 * lazily on first use and keeps the CPU running while held.
 */
package com.obvatia.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a single static, reference-counted wake lock: each acquire is undone by its own release,
 * or by its timeout.
 */
public class WakeLocker {
    private static PowerManager.WakeLock wakeLock;
    private static PowerManager powerManager;
    
    public static void acquire(Context context){
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null)
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "ObvatiaWakeLock");
        wakeLock.acquire();
    }
    
    /**
     * An acquire method must run first, because wakeLock stays null until then. The isHeld check
     * skips the release when the lock is not held.
     */
    public static void release(){
    	if(wakeLock.isHeld()) {
    		wakeLock.release();
    	}        
    }
    
    public static void acquireThenReleaseAt(Context context, long millis) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (wakeLock == null)
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "ObvatiaWakeLock");
        wakeLock.acquire(millis);
    }
}
