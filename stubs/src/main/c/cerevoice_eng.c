/*
 * Stand-in for the speech engine's native library (stubs/): built into libcerevoice_eng.so so that
 * the parts' System.load really loads a library. The stand-in engine itself is the Java package
 * com.cereproc.cerevoice_eng, which speaks with espeak-ng.
 */
int cerevoice_eng_stand_in(void)
{
    return 1;
}
