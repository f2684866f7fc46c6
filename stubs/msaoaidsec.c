// Stand-in for libmsaoaidsec, the native part of the MSA device-identifier SDK, so that
// System.loadLibrary("msaoaidsec") finds a library. It holds nothing.
