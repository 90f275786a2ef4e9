/*
 * Holds the Samsung billing operation mode as a copyable module parameter. The public init factory
 * rejects a null mode, while copy duplicates the mode into a new object.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSSamsungBillingParams implements MRGSModuleParams {

    /**
     * Each mode carries a fixed string name alongside the enum constant.
     */
    public enum OperationMode {

        TEST_FAILURE("testFailure"),
        PRODUCTION("production"),
        TEST("test");

        public final String modeName;

        OperationMode(String modeName) {
            this.modeName = modeName;
        }
    }

    private final OperationMode operationMode;

    /**
     * Package-private and unchecked, so only init enforces the non-null rule.
     */
    MRGSSamsungBillingParams(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    @NonNull
    public static MRGSSamsungBillingParams init(@NonNull OperationMode operationMode) {
        Preconditions.checkNotNull(operationMode, "Samsung operationMode cannot be null");
        return new MRGSSamsungBillingParams(operationMode);
    }

    @NonNull
    public OperationMode getOperationMode() {
        return operationMode;
    }

    @Override
    public String toString() {
        return "MRGSSamsungBillingParams{" +
                "operationMode=" + operationMode +
                '}';
    }

    @NonNull
    @Override
    public MRGSSamsungBillingParams copy() {
        return new MRGSSamsungBillingParams(this);
    }

    /**
     * Copy constructor used by copy; it shares the same enum constant, which is immutable.
     */
    MRGSSamsungBillingParams(@NonNull MRGSSamsungBillingParams object) {
        this.operationMode = object.operationMode;
    }
}
