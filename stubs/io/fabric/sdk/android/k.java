// Stand-in for the crash-reporting SDK's logger interface (io.fabric.sdk.android.k), which the
// first commit's logger io.fabric.sdk.android.b implements: a threshold check and one method per
// level, with and without a throwable.
package io.fabric.sdk.android;

public interface k {
    boolean a(int level);

    void a(String tag, String msg, Throwable throwable);

    void b(String tag, String msg, Throwable throwable);

    void c(String tag, String msg, Throwable throwable);

    void a(String tag, String message);

    void d(String tag, String message);

    void e(String tag, String message);

    void b(String tag, String message);

    void c(String tag, String message);

    void a(int level, String tag, String message);
}
