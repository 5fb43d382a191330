// Stand-in for an outside type the app names io.reactivex.i, used only as a return type in
// ForegroundTracker.RequestCallback, which nothing implements. Nothing tells what it is, so it is
// empty.
package io.reactivex;

public interface i {
}
