/*
 * Static helpers that prepare the Robolectric process before a screen runs. The first maps binding
 * intents to service instances the test built. The second swaps the JVM-wide default ProxySelector
 * so every URL is sent to one address. The third clears the LocalBroadcastManager singleton. Every
 * helper changes process-wide state, so a caller that routes HTTP must put back the returned
 * selector itself.
 */
package com.mivorio.dev842139.app994010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** What the system does for the app in the tests: the services the screens bind, HTTP routing. */
final class TestHost {
    private TestHost() {}

    /** Hands the screens these services when they bind the player and the cache service. */
    static void bindServices(Application app, AudioService audio, AudioCacheService cache) {
        // The action and class must match what the screen passes to bindService, because the
        // shadow keys the binding on this intent; the binder comes from onBind of the caller's
        // instance, so the screen talks to that same object.
        Intent start = new Intent("com.mivorio.dev842139.app994010.audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.onBind(start));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
    }

    /**
     * Sends every HTTP request to the local server (the shipped addresses are example.com
     * placeholders); returns the proxy setting to restore afterwards.
     */
    static ProxySelector routeHttpTo(final InetSocketAddress server) {
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, gets the same HTTP proxy, so requests made through
                // the default selector reach server instead of the named host.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server));
            }

            // A failed connection is ignored: with a single proxy there is nothing else to fall
            // back to.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        return saved;
    }

    /** LocalBroadcastManager is a process-wide singleton: drops receivers left by earlier tests. */
    static void resetLocalBroadcasts() {
        // Nulling the cached instance makes the next getInstance build a new manager with no
        // receivers; the name must match the library's field or the reflective set throws.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
