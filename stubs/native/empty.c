/* Stand-in for the native data engine libraries cnkbase, cnkio, cnkmisc and cnksp: empty
 * shared objects, so that they load and register; the work is done by the Java engine reached
 * through libcnkjava (cnkshim.c). */
int cnk_stub_placeholder = 0;
