// Stand-in for the Kotlin runtime's base class of c4.SequencesKt___SequencesKt, which is not public there;
// it holds nothing.
package c4;

class SequencesKt___SequencesJvmKt {
}
