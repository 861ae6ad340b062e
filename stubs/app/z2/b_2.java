// Stand-in for Google Play services' task completion listener (a sign-in service, not rebuilt).
package z2;

public interface b_2<T> {
    void a(d_2<T> task);
}
