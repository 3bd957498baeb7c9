// Part of the stand-in for the rating-prompt library a.a.a: the prompt's options; g_3 is the
// string resource of the prompt's text.
package a.a.a;

public final class b {
    public int g_3;
}
