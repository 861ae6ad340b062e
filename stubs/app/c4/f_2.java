// Stand-in for the outside runtime's base class of c4.g_2; it holds nothing.
package c4;

class f_2 {
}
