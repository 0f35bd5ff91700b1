/*
 * Holds the JamaicaVM environment tab's user-visible strings as public static String fields.
 * Eclipse's NLS fills them once, when the class is initialised, from a properties bundle whose
 * keys match the field names.
 */
package com.norrerel.jamaica.eclipse.launcher.dialog;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized strings of the JamaicaVM environment tab.
 */
public class DialogMessages extends NLS {

	/**
	 * NLS resolves this base name to dialogMessages.properties in this package, and prefers a
	 * locale-specific variant of that file when one exists.
	 */
	private static final String BUNDLE_NAME = "com.norrerel.jamaica.eclipse.launcher.dialog.dialogMessages"; //$NON-NLS-1$

	private DialogMessages() {
		// Do not instantiate
	}

	/**
	 * Each field name must equal a key in the bundle. A field with no matching key gets a text
	 * reporting the missing message instead of null, and a key with no field is only reported as
	 * unused.
	 */
	public static String JamaicaEnvironmentTab_Warning_Variables_will_be_overwritten;
	public static String JamaicaEnvironmentTab_analyse;
	public static String JamaicaEnvironmentTab_analyse_error;
	public static String JamaicaEnvironmentTab_environment_tab_get_name;
	public static String JamaicaEnvironmentTab_finaliter_pri_error;
	public static String JamaicaEnvironmentTab_finalizer_pri;
	public static String JamaicaEnvironmentTab_group_memory;
	public static String JamaicaEnvironmentTab_group_other;
	public static String JamaicaEnvironmentTab_group_rtsj;
	public static String JamaicaEnvironmentTab_group_threads;
	public static String JamaicaEnvironmentTab_heap_size;
	public static String JamaicaEnvironmentTab_immortal_memory;
	public static String JamaicaEnvironmentTab_inc_heap_size;
	public static String JamaicaEnvironmentTab_java_stack_size;
	public static String JamaicaEnvironmentTab_lazy;
	public static String JamaicaEnvironmentTab_max_heap_size;
	public static String JamaicaEnvironmentTab_max_num_threads;
	public static String JamaicaEnvironmentTab_max_num_threads_error;
	public static String JamaicaEnvironmentTab_memory_group_description;
	public static String JamaicaEnvironmentTab_native_stack_size;
	public static String JamaicaEnvironmentTab_num_jni_threads;
	public static String JamaicaEnvironmentTab_num_jni_threads_error;
	public static String JamaicaEnvironmentTab_num_threads;
	public static String JamaicaEnvironmentTab_num_threads_error;
	public static String JamaicaEnvironmentTab_other_group_description;
	public static String JamaicaEnvironmentTab_primap;
	public static String JamaicaEnvironmentTab_profilefilename;
	public static String JamaicaEnvironmentTab_reserved_memory;
	public static String JamaicaEnvironmentTab_reserved_memory_error;
	public static String JamaicaEnvironmentTab_rtsj_group_description;
	public static String JamaicaEnvironmentTab_scheduling;
	public static String JamaicaEnvironmentTab_scheduling_fifo;
	public static String JamaicaEnvironmentTab_scheduling_other;
	public static String JamaicaEnvironmentTab_scheduling_roundrobin;
	public static String JamaicaEnvironmentTab_scoped_memory;
	public static String JamaicaEnvironmentTab_scoped_memory_error;
	public static String JamaicaEnvironmentTab_strict_rtsj;
	public static String JamaicaEnvironmentTab_thread_group_description;

	static {
		// This runs on first use of the class, so every field is set before any tab code reads
		// one. It fills the public static fields by reflection, which is why they are neither
		// final nor initialised where they are declared.
		NLS.initializeMessages(BUNDLE_NAME, DialogMessages.class);
	}
}
