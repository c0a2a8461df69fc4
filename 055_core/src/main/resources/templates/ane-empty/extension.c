/* The native side of the extension: the runtime calls the initializer and finalizer that
   extension.xml names when it loads and unloads the extension. */
void ExtensionInitializer(void **extData, void **contextInitializer, void **contextFinalizer) {
	*extData = 0;
	*contextInitializer = 0;
	*contextFinalizer = 0;
}

void ExtensionFinalizer(void *extData) {
}
