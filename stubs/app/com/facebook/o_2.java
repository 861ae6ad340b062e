// Stand-in for the Facebook SDK's sign-in callback (a sign-in service, not rebuilt):
// a() cancelled, b() failed, c() signed in.
package com.facebook;

public interface o_2<T> {
    void a();

    void b(q_2 error);

    void c(T result);
}
