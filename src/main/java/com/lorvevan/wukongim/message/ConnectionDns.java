/*
 * Resolves a host to addresses on one Android network, waiting at most 5 seconds. The lookup is
 * tied to a ConnectionAttempt, so cancelling the attempt aborts it. Literal address strings skip
 * DNS. Android Q and later use DnsResolver with a CancellationSignal, and older versions run a
 * blocking lookup on a small daemon pool. Before any successful return, it checks that the active
 * network still equals the one used.
 */
package com.lorvevan.wukongim.message;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import com.lorvevan.wukongim.WKIMApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class ConnectionDns {
    /**
     * At most two daemon lookup threads and no queue. A SynchronousQueue hands work straight to a
     * thread, so a third concurrent submit is rejected with RejectedExecutionException. Idle
     * threads exit after 30 seconds.
     */
    private static final ThreadPoolExecutor LEGACY = new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "WKConnection-DNS"); thread.setDaemon(true); return thread;
    });

    static Network network() {
        ConnectivityManager manager = (ConnectivityManager) WKIMApplication.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetwork();
    }

    static void requireNetwork(Network expected) throws IOException {
        // Objects.equals treats two nulls as equal, so a null expected network passes only while
        // no network is active.
        if (!Objects.equals(expected, network())) throw new IOException("network_changed");
    }

    static InetAddress[] resolve(String host, Network network, ConnectionAttempt attempt) throws Exception {
        if (host.matches("[0-9.]+") || host.indexOf(':') >= 0) {
            InetAddress[] literal = {InetAddress.getByName(host)};
            requireNetwork(network); return literal;
        }
        CountDownLatch done = new CountDownLatch(1); AtomicReference<InetAddress[]> result = new AtomicReference<>();
        // Registered first so that cancelling the attempt releases the await below at once instead
        // of after the full timeout.
        attempt.own(done::countDown);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CancellationSignal signal = new CancellationSignal(); attempt.own(signal::cancel);
            DnsResolver.getInstance().query(network, host, 0, Runnable::run, signal, new DnsResolver.Callback<List<InetAddress>>() {
                // A nonzero rcode leaves result null, which becomes dns_failed below.
                public void onAnswer(List<InetAddress> answer, int error) { if (error == 0) result.set(answer.toArray(new InetAddress[0])); done.countDown(); }
                public void onError(DnsResolver.DnsException error) { done.countDown(); }
            });
        } else {
            // A null network falls back to the process default resolver. Exceptions are swallowed,
            // so a failed lookup also shows up as a null result.
            Future<?> future = LEGACY.submit(() -> { try { result.set(network == null ? InetAddress.getAllByName(host) : network.getAllByName(host)); } catch (Exception ignored) {} finally { done.countDown(); } });
            attempt.own(() -> future.cancel(true));
        }
        boolean finished = done.await(5, TimeUnit.SECONDS);
        // Checked before the timeout, so an ended attempt reports InterruptedException even if the
        // latch also timed out.
        if (!attempt.active()) throw new InterruptedException("attempt_cancelled");
        if (!finished) throw new IOException("dns_timeout");
        InetAddress[] addresses = result.get();
        if (addresses == null || addresses.length == 0) throw new IOException("dns_failed");
        requireNetwork(network); return addresses;
    }
}
