/*
 * Exposes revealFlag as a static final int, assigned once when the class loads.
 */
package app.reveal;

public class RevealConstants
{

    public static final int revealFlag;

    static {
        revealFlag = 2;
    }
}
