/*
 * Process-wide record of how far the applicationRun event got. Each stage has a one-way flag set
 * by the code that reaches it and read later to build the integration report.
 */
package games.my.mrgs.internal.diagnostics;

/**
 * Marks how far the SDK's own start went, for the integration check report.
 */
public final class SelfDiagnostics {

    /**
     * A single shared instance, so every writer and the report read the same flags.
     */
    public static final Core core = new Core();

    private SelfDiagnostics() {
    }

    /**
     * The stages of the applicationRun event: the session start, the wait for the device data, the
     * request put into the sending buffer.
     */
    public static final class Core {
        /**
         * Volatile so that a flag set on one thread is seen by a reader on another. Each flag
         * starts false, and nothing here sets it back to false.
         */
        private volatile boolean applicationRunCalled;
        private volatile boolean applicationRunWithDeviceIdCalled;
        private volatile boolean applicationRunRequestCalled;

        private Core() {
        }

        /**
         * Can be called any number of times. The flags are independent, so calling the setters out
         * of stage order is not rejected.
         */
        public void onApplicationRunCalled() {
            applicationRunCalled = true;
        }

        public void onApplicationRunWithDeviceIdCalled() {
            applicationRunWithDeviceIdCalled = true;
        }

        public void onApplicationRunRequestCalled() {
            applicationRunRequestCalled = true;
        }

        public boolean isApplicationRunCalled() {
            return applicationRunCalled;
        }

        public boolean isApplicationRunWithDeviceIdCalled() {
            return applicationRunWithDeviceIdCalled;
        }

        public boolean isApplicationRunRequestCalled() {
            return applicationRunRequestCalled;
        }
    }
}
