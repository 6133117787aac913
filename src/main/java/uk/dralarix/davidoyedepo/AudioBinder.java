package uk.dralarix.davidoyedepo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the audio services: it gives the bound client its service.
 */
public class AudioBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
