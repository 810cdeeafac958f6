/*
 * Base ViewModel that reports failures through one LiveData of FailureData, which screens observe.
 * Subclasses call one of the public setters, and each builds a new FailureData and emits it.
 * Non-fatal errors are always tagged Generic.
 */
package mobi.almerex.driver.util;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public abstract class BaseViewModel extends ViewModel {
    protected MutableLiveData<FailureData> failureData = new MutableLiveData<>();

    public MutableLiveData<FailureData> getFailureData() {
        return failureData;
    }

    /**
     * Uses LiveData.setValue, so callers must be on the main thread.
     */
    private void setFailureData(Integer message_resource_ID, boolean isFatal, FailureData.Operation operation) {
        failureData.setValue(new FailureData(message_resource_ID, isFatal, operation));
    }

    public void setFailureData(Integer message_resource_ID) {
        setFailureData(message_resource_ID, false, FailureData.Operation.Generic);
    }

    public void setFailureDataFatal(Integer message_resource_ID, FailureData.Operation operation) {
        setFailureData(message_resource_ID, true, operation);
    }

    public void setFailureDataFatal(Integer message_resource_ID) {
        setFailureData(message_resource_ID, true, FailureData.Operation.Generic);
    }
}
