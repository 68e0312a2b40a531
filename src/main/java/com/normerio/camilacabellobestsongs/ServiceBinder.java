/*
 * Gives bound clients a weak handle on the service; they call serviceRef.get() and must handle
 * null once the service has been collected.
 */
package com.normerio.camilacabellobestsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients of a local service. It holds the service weakly, so a client
 * that outlives the service does not keep it in memory.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service)
    {
        serviceRef = new WeakReference<S>(service);
    }
}
